/*
 * Binds a unit with the ignition on and ebaType 1, brings a CloudBox into range, and opens
 * YunBoxActivity from the "智能升级" tile. The box is added by typing its id. The add is done once the
 * box info shows and the unit has received the add report. The test then checks the box's auth,
 * the unit's box name, the label and the stored name. The page is closed and a keep-alive is
 * awaited, and reopening must still show the box. Deleting it clears the name and brings the add
 * panel back.
 */
package com.jaltato.huodicar.activitys;

import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.app;
import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import standin.CloudBox;
import standin.VehicleBleUnit;

/** The cloud box: added by its id (the box is found, authenticated with the user and the unit, then named on the unit), then deleted. */
public class YunBoxActivityTest extends AppTest {

    @Test
    public void aCloudBoxIsAddedByItsIdAndDeleted() throws Exception {
        VehicleBleUnit unit = new VehicleBleUnit();
        unit.ignition = true;                                                       // boxes are added with the car on
        unit.ebaType = 1;                                                           // a 4G unit that is no box itself (type 20 hides the tile)
        Activity main = BindingDeviceActivityTest.bindAndOpenDashboard(unit);
        // The box comes into range only once the dashboard is up.
        CloudBox box = new CloudBox();
        box.comeInRange();
        ActivityController<YunBoxActivity> opened = openCloudBoxPage(main);
        Activity page = opened.get();
        page.findViewById(R.id.btn_box_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edi_dialog_msg)).setText(box.id);
        dialog.findViewById(R.id.dialog_confirm_btn).performClick();
        TextView name = page.findViewById(R.id.txt_yunbox_name);
        // page is reassigned later, so the lambda needs this final copy.
        Activity adding = page;
        // aa7d35023001 is command 35, length 02, payload 30 01, which is the add report the wait
        // looks for.
        await(() -> adding.findViewById(R.id.rel_yunbox_info).getVisibility() == View.VISIBLE && sent(unit).contains("aa7d35023001"), 20000);

        assertEquals(BindingDeviceActivityTest.USER, box.authUser);                 // the box's auth: user and unit
        assertEquals(VehicleBleUnit.DEFAULT_TOKEN, box.authToken);
        assertEquals("GPS_1300000003", unit.boxName);                               // named on the unit (30)
        assertEquals("GPS_1300000003", name.getText().toString());
        assertEquals("GPS_1300000003", app().getSpHelper().getString("yunbox_name_" + VehicleBleUnit.DEFAULT_TOKEN, ""));
        assertTrue(sent(unit).contains("aa7d35023001"));                            // the add reported back to the unit

        // Closing the page fully means the later open builds a new YunBoxActivity.
        opened.pause().stop().destroy();                                            // back on the dashboard for a keep-alive,
        int before = unit.frames().size();                                          // the box is still there when the page opens again
        // Only frames after before count, so an earlier keep-alive (aa7d020100: command 02, length
        // 01, value 00) cannot end the wait.
        await(() -> { List<String> s = sent(unit); return s.subList(before, s.size()).contains("aa7d020100"); }, 8000);
        page = openCloudBoxPage(main).get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rel_yunbox_info).getVisibility());
        assertEquals("GPS_1300000003", ((TextView) page.findViewById(R.id.txt_yunbox_name)).getText().toString());
        page.findViewById(R.id.btn_box_del).performClick();
        // The confirm button of the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        // This copy is final for the same reason as adding above.
        Activity shown = page;
        // aa7d35023101 carries 31 01 where the add carried 30 01.
        await(() -> shown.findViewById(R.id.lin_yunbox_add).getVisibility() == View.VISIBLE && sent(unit).contains("aa7d35023101"), 10000);
        // The unit no longer holds a box name after the delete.
        assertEquals(null, unit.boxName);
        assertEquals(View.VISIBLE, page.findViewById(R.id.lin_yunbox_add).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rel_yunbox_info).getVisibility());
        assertEquals("null", app().getSpHelper().getString("yunbox_name_" + VehicleBleUnit.DEFAULT_TOKEN, ""));
        assertTrue(sent(unit).contains("aa7d35023101"));
        // Neither peripheral received a frame it did not recognise.
        assertEquals(0, box.unknownFrames.size() + unit.unknownFrames.size());
    }

    /** The dashboard's "智能升级" tile opens the page (other screens the app opens meanwhile are left aside). */
    private static ActivityController<YunBoxActivity> openCloudBoxPage(Activity main) {
        // Clicks the matching tile, then takes queued intents until YunBoxActivity's and builds
        // the page resumed from it. assertNotNull fails if none was queued.
        GridView grid = main.findViewById(R.id.car_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text_title)).getText().toString().equals("智能升级"))
                grid.performItemClick(null, i, i);
        Intent next;
        do next = shadowOf(app()).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(YunBoxActivity.class.getName()));
        assertNotNull(next);
        return Robolectric.buildActivity(YunBoxActivity.class, next).setup();
    }

    /**
     * Unlike CarSetActivityTest's sent, nothing is filtered here, so the keep-alives the reopen
     * wait looks for are included.
     */
    private static List<String> sent(VehicleBleUnit unit) {
        return unit.frames().stream().map(BindingDeviceActivityTest::hex).collect(Collectors.toList());
    }
}
