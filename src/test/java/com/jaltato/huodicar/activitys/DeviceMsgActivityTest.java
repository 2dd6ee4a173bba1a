/*
 * Binds a unit, opens DeviceMsgActivity from the dashboard's car-user image, and checks the unit's
 * version, address and IMEI there. It then adds three sub-users through the add dialog. Each one
 * must reach the DB under USER and the unit's token, and the unit must list them in order.
 * Deleting the middle row must shrink the unit's list, the DB and the ListView together, and bring
 * the add button back.
 */
package com.jaltato.huodicar.activitys;

import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.app;
import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.await;
import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.huodicar.AppStart;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.db.DbManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.VehicleBleUnit;

/** The owner's device page: the unit's info, and sub-users added on the unit (14) and kept in the DB, at most three, and removed (15). */
public class DeviceMsgActivityTest extends AppTest {

    @Test
    public void ownerAddsUpToThreeSubUsersAndRemovesOne() throws Exception {
        VehicleBleUnit unit = new VehicleBleUnit();
        Activity main = BindingDeviceActivityTest.bindAndOpenDashboard(unit);
        // Waits until the session holds the unit's IMEI before the page opens, so the IMEI check
        // below does not race the info query.
        await(() -> unit.imei.equals(app().session.imei), 5000);
        Activity page = AppStart.follow(AppStart.click(main, R.id.carImg_caruser), 0);
        assertTrue(page instanceof DeviceMsgActivity);
        assertEquals(unit.version, text(page, R.id.termier_version));
        assertEquals(VehicleBleUnit.DEFAULT_ADDRESS, text(page, R.id.blt_address));
        assertEquals(unit.imei, text(page, R.id.imei));

        View add = page.findViewById(R.id.iv_add_user);
        List<String> subs = Arrays.asList("13900000001", "13900000002", "13900000003");
        for (String phone : subs) {
            add.performClick();
            // Each click opens a new dialog, and getLatestDialog returns that one.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.dialog_Edit)).setText(phone);
            dialog.findViewById(R.id.dialog_confirm_btn).performClick();
            // Each phone must reach the DB before the next one is added.
            await(() -> DbManager.getInstance(app()).getSubUsers(BindingDeviceActivityTest.USER, unit.token).contains(phone), 5000);
        }
        // The unit keeps the sub-users in the order they were added.
        assertEquals(subs, unit.subUsers);
        assertEquals(subs, DbManager.getInstance(app()).getSubUsers(BindingDeviceActivityTest.USER, unit.token));
        // The first command-14 frame is aa 7d 14, then length 06, then 01 39 00 00 00 01, which is
        // 13900000001 as BCD digits with a leading 0.
        assertEquals("aa7d1406013900000001", hex(unit.frames().stream().filter(f -> f[2] == 0x14).findFirst().get()));
        assertEquals(View.GONE, add.getVisibility());                               // three: no more

        ListView list = page.findViewById(R.id.user_list);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is 13900000002, so removing it leaves the first and the third.
        list.getAdapter().getView(1, null, list).findViewById(R.id.img_del_user).performClick();
        // Both the unit and the list must have dropped the row before the checks run.
        await(() -> unit.subUsers.size() == 2 && list.getAdapter().getCount() == 2, 5000);
        assertEquals(Arrays.asList("13900000001", "13900000003"), unit.subUsers);
        assertEquals(Arrays.asList("13900000001", "13900000003"), DbManager.getInstance(app()).getSubUsers(BindingDeviceActivityTest.USER, unit.token));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, add.getVisibility());
        // The unit recognised every frame the app sent.
        assertEquals(Collections.emptyList(), unit.unknownFrames);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
