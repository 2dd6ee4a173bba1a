/*
 * Drives the dashboard's buttons after a full bind against a VehicleBleUnit and checks both sides
 * of each press: the frame that reached the unit and the button state or toast once the unit
 * answers. It covers disarm, start, the refusal to arm while running, stop, arm, and silent arming
 * on and off. It also covers a refused disarm after the unit's owner phone changes, the mileage
 * shared with the statistics screen, and the device reset. The reset only works after the update
 * service has fetched the model's config. press() and sent() look only at frames recorded after a
 * saved count, so earlier traffic such as keep-alives cannot satisfy a check.
 */
package com.jaltato.huodicar.fragments;

import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.app;
import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.jaltato.huodicar.AppStart;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BindingDeviceActivityTest;
import com.jaltato.huodicar.activitys.CyclingStatisticsActivity;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.views.CustomImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import standin.VehicleBleUnit;

/** The dashboard's keys: each press sends its key (03) to the unit and the buttons follow the unit's answer; silent arming (0C); the sensing-pairing offer; its mileage; the device reset. */
public class CarConditionFragment_newTest extends AppTest {

    @Test
    public void keysArmDisarmStartAndStopTheUnitAndTheButtonsFollowItsAnswer() throws Exception {
        VehicleBleUnit unit = new VehicleBleUnit();
        Activity main = BindingDeviceActivityTest.bindAndOpenDashboard(unit);        // the bind starts the update check (the model's config)
        BleCTools ble = app().getBleTools();
        CustomImageView power = main.findViewById(R.id.carImg_power_on_off), lock = main.findViewById(R.id.carImg_lockSwitch);
        // The lock shows armed only after the first status arrives; the sensing dialog raised
        // during the bind is read after that wait.
        await(() -> lock.getMySelected(), 5000);
        assertEquals("感应未设置,无感控车和一键启动需要连接车辆蓝牙:EM-BT2-01,是否进行设置？",          // the unit reports sensing not paired
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());

        press(lock, unit, "aa7d030103");                                           // armed: the press disarms
        await(() -> !lock.getMySelected(), 5000);
        assertFalse(unit.armed);
        assertFalse(lock.getMySelected());
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());

        press(power, unit, "aa7d030104");                                          // start
        await(() -> power.getMySelected(), 5000);
        assertTrue(unit.ignition);
        assertTrue(power.getMySelected());
        // Frame count before the refused arm press, so the check after the stop covers every frame
        // sent from here on.
        int before = unit.frames().size();
        // performClick runs on the test thread, so the refusal toast is already there without a
        // wait.
        lock.performClick();                                                        // no arming while the engine runs
        assertEquals("请先熄火", ShadowToast.getTextOfLatestToast());
        press(power, unit, "aa7d030105");                                          // stop
        await(() -> !power.getMySelected(), 5000);
        assertFalse(unit.ignition);
        assertFalse(lock.getMySelected());
        // No arm key went out during the refused press or the stop, so the lock stayed off because
        // the app never asked for it.
        assertFalse(sent(unit, before).contains("aa7d030102"));

        // Once the engine is off, the same press now sends the arm key and the toast follows the
        // unit's answer.
        press(lock, unit, "aa7d030102");                                           // arm
        await(() -> lock.getMySelected(), 5000);
        assertTrue(unit.armed);
        assertEquals("加锁成功", ShadowToast.getTextOfLatestToast());

        CustomImageView silent = main.findViewById(R.id.carImg_jingyinshefang);     // silent arming: 0C 13 on, 0C 12 off
        press(silent, unit, "aa7d0c010d");
        // The wait needs both the unit's flag and BleCTools' jingyingshefangSwitch, which follows
        // the unit's status with the opposite value: 0 while silent arming is on, 1 when it is
        // off.
        await(() -> unit.silentArming && ble.jingyingshefangSwitch == 0, 5000);
        assertTrue(unit.silentArming);
        assertEquals(0, ble.jingyingshefangSwitch);                                 // as the unit's status now reports
        press(silent, unit, "aa7d0c010c");
        await(() -> !unit.silentArming && ble.jingyingshefangSwitch == 1, 5000);
        assertFalse(unit.silentArming);

        // With a different ownerPhone the unit refuses the key, so the button and BleCTools must
        // keep the armed state and a failure toast is shown.
        unit.ownerPhone = "13800000002";                                            // the unit was bound to another phone meanwhile
        press(lock, unit, "aa7d030103");
        await(() -> "解锁失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("解锁失败", ShadowToast.getTextOfLatestToast());
        assertTrue(unit.armed);
        assertTrue(lock.getMySelected());
        assertEquals(1, ble.lockState);

        TextView mileage = main.findViewById(R.id.mileage);                          // the position reply's total mileage, also on the statistics screen
        // A non-null imageId in the session marks the position reply's arrival; the statistics
        // screen is built only after it so both views read the same total.
        await(() -> app().session.imageId != null, 15000);
        Activity statistics = Robolectric.buildActivity(CyclingStatisticsActivity.class).setup().get();
        // The statistics view shows the dashboard's mileage text followed by one space.
        assertEquals(mileage.getText() + " ", ((TextView) statistics.findViewById(R.id.total_mileage)).getText().toString());

        // The wait lasts until sp_json_type differs from the fallback the read returns when
        // nothing is stored, that is, until the config has been saved.
        AppStart.follow(main, 0);                                                     // the update service the main screen started fetches the model's config,
        await(() -> !"default".equals(app().getSpHelper().getString("sp_json_type", "default")), 15000);
        AppStart.follow(AppStart.click(main, R.id.mine), 500);                        // which allows 设备复位: 09 1A 00
        // Frames are counted from here so only the reset's own frame can pass the check.
        int resetFrom = unit.frames().size();
        main.findViewById(R.id.car_device_reset).performClick();
        // The toast appears on the click itself; the reset frame reaches the unit later, which is
        // why the wait follows.
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        await(() -> sent(unit, resetFrom).contains("aa7d09021a00"), 5000);
        assertTrue(sent(unit, resetFrom).contains("aa7d09021a00"));
    }

    /** Presses the button and waits for the key frame to reach the unit. */
    private static void press(CustomImageView button, VehicleBleUnit unit, String frame) throws InterruptedException {
        // The count is taken before the click so a frame sent earlier cannot satisfy the wait.
        int before = unit.frames().size();
        button.performClick();
        await(() -> sent(unit, before).contains(frame), 5000);
        // The expected frame is the assertion message, so a failure names the key that never
        // arrived.
        assertTrue(frame, sent(unit, before).contains(frame));
    }

    /**
     * Hex strings of the frames the unit received from index from onward, collected into a new
     * list.
     */
    private static List<String> sent(VehicleBleUnit unit, int from) {
        List<byte[]> frames = unit.frames();
        return frames.subList(from, frames.size()).stream().map(BindingDeviceActivityTest::hex).collect(Collectors.toList());
    }
}
