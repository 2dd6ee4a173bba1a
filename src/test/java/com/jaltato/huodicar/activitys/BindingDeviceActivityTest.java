/*
 * Tests BindingDeviceActivity and holds the helpers the other activity tests import.
 * openBindScreen, bindAndFollow and bindAndOpenDashboard bring a logged-in user to a bound unit
 * and the dashboard. await pumps the main looper while background threads run, and hex renders
 * frames for comparison. The refusal test writes a data file with one extra binding, so the server
 * names another owner, then swaps in the user's own unit while the same screen stays open. Frame
 * checks read byte 2 as the command byte, so "aa7d06..." is command 06.
 */
package com.jaltato.huodicar.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jaltato.huodicar.AppStart;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.GattPeripheral;
import standin.StandIns;
import standin.VehicleBleUnit;

/** The bind screen scans, connects and authenticates: a unit someone else owns (by the server) is refused, the user's own is bound on the unit and the server. */
public class BindingDeviceActivityTest extends AppTest {
    /**
     * The phone every helper logs in with; the other activity tests check DB rows and unit state
     * against it.
     */
    public static final String USER = "13800000001";

    @Test
    public void aUnitOfSomeoneElseIsRefusedTheUsersOwnIsBoundOnTheUnitAndTheServer() throws Exception {
        // This is a copy of DEFAULT_DATA with one more binding row: user 1002 on terminal
        // 1300000003, which is the foreign unit's token below.
        File data = File.createTempFile("fleet", ".json");                         // 13800000002 (id 1002) owns 1300000003
        data.deleteOnExit();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(StandIns.DEFAULT_DATA).toPath()), "UTF-8"));
        json.getJSONArray("bindings").put(new JSONObject().put("user", 1002).put("terminal", "1300000003").put("name", "x").put("bindTime", "2024-05-03 10:00:00"));
        Files.write(data.toPath(), json.toString().getBytes("UTF-8"));
        // The foreign unit gets its own address and token; own keeps the defaults, which the later
        // DEFAULT_TOKEN and DEFAULT_ADDRESS assertions check.
        VehicleBleUnit foreign = new VehicleBleUnit("02:00:00:00:00:13", "1300000003"), own = new VehicleBleUnit();
        foreign.ownerPhone = "13800000002";

        ActivityController<BindingDeviceActivity> bind = openBindScreen(foreign, data.getPath());
        TextView title = bind.get().findViewById(R.id.new_bind_title);
        bind.get().findViewById(R.id.new_btn_msg_scann).performClick();
        // await returns silently on timeout, so the assertion after it is what fails if the
        // owner's phone never appears.
        await(() -> title.getText().toString().contains("13800000002"), 15000);
        assertTrue(title.getText().toString(), title.getText().toString().contains("13800000002"));  // whom to ask
        assertEquals("13800000002", foreign.ownerPhone);
        // The refusal changed neither the unit's owner nor the server, where the extra row's user
        // is still the only one bound.
        assertEquals(Collections.singletonList("13800000002"), StandIns.fleet.boundUsers("1300000003"));
        // Byte 2 is the command, and every frame the foreign unit got has command 01, so no
        // command-06 bind frame was written to it.
        for (byte[] f : foreign.frames()) assertEquals(1, f[2]);                    // authentications only, no bind frame

        // The screen stays open throughout; it has to drop the lost unit and reach the new one by
        // itself.
        foreign.goOutOfRange();                                                     // the user walks to their own unit
        own.comeInRange();
        TextView button = bind.get().findViewById(R.id.new_btn_msg_scann);
        await(() -> own.isConnected() && button.getText().toString().equals("绑定车辆"), 20000);
        Activity main = bindAndFollow(bind);

        // MainActivity must be opened with index 2.
        assertEquals(2, main.getIntent().getIntExtra("index", -1));
        assertEquals(USER, own.ownerPhone);
        assertEquals(Collections.singletonList(USER), StandIns.fleet.boundUsers(VehicleBleUnit.DEFAULT_TOKEN));
        // Frame 0 is the authentication. Frame 1 reads aa 7d, command 06, length 07, then 01 38 00
        // 00 00 01, which is 13800000001 as BCD digits with a leading 0, and then 01.
        assertEquals("aa7d060701380000000101", hex(own.frames().get(1)));          // after the authentication: bind, BCD phone, type 1
        PhoneApplication app = app();                                                // the device row the bind restored
        // The bind also filled the session: connected, with the unit's token as deviceId and its
        // address as bluetoothMac.
        assertTrue(app.session.connected);
        assertEquals(VehicleBleUnit.DEFAULT_TOKEN, app.session.deviceId);
        assertEquals(VehicleBleUnit.DEFAULT_ADDRESS, app.session.bluetoothMac);
    }

    @Test
    public void withBluetoothOffTheScreenAsksToTurnItOnAndStaysOpenBehindThePrompt() throws Exception {
        // Bluetooth is on for the login and is switched off only after it, just before the bind
        // screen is built.
        StandIns.startFleet(0, StandIns.DEFAULT_DATA);
        StandIns.pointApp();
        GattPeripheral.phoneBluetoothOn();
        AppStart.logIn(AppStart.launch(SplashActivity.class), USER, "pass1234");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<BindingDeviceActivity> bind = Robolectric.buildActivity(BindingDeviceActivity.class).setup();
        // The screen asks through startActivityForResult with ACTION_REQUEST_ENABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(bind.get()).getNextStartedActivityForResult().intent.getAction());
        bind.pause();                                                               // the system's prompt comes up
        // The pause must not finish the screen, or the user would come back from the prompt to a
        // closed screen.
        assertFalse(bind.get().isFinishing());
    }

    /** Logs in and opens the bind screen with the unit in range; returns once the screen offers "绑定车辆" for the unit it connected. */
    static ActivityController<BindingDeviceActivity> openBindScreen(VehicleBleUnit unit, String data) throws Exception {
        // Servers and Bluetooth are set up and the unit is brought into range before the login and
        // before the screen is built, so the first scan can already see it.
        StandIns.startFleet(0, data);
        StandIns.startFtp(0, data);
        StandIns.startJt808(0);
        StandIns.startHud(0, 0);
        StandIns.pointApp();
        GattPeripheral.phoneBluetoothOn();
        unit.comeInRange();
        AppStart.logIn(AppStart.launch(SplashActivity.class), USER, "pass1234");
        ActivityController<BindingDeviceActivity> bind = Robolectric.buildActivity(BindingDeviceActivity.class).setup();
        TextView button = bind.get().findViewById(R.id.new_btn_msg_scann);
        // The wait ends once the button is visible and offers "绑定车辆"; the controller is returned
        // still resumed.
        await(() -> button.getVisibility() == View.VISIBLE && button.getText().toString().equals("绑定车辆"), 15000);
        return bind;
    }

    /**
     * The first-time user's path to the dashboard (log in, bind the unit on the bind screen, MainActivity opens on
     * index 2 and the bind screen closes); returns MainActivity once the link is authenticated as owner, a status came
     * and the model's welcome image, which the bind's update check brings, has been tapped away.
     */
    public static Activity bindAndOpenDashboard(VehicleBleUnit unit) throws Exception {
        Activity main = bindAndFollow(openBindScreen(unit, StandIns.DEFAULT_DATA));
        // authState 1 means the link is authenticated as owner; a headerCount above zero means at
        // least one status has come.
        await(() -> app().getBleTools().authState == 1 && app().getBleTools().headerCount > 0, 15000);
        // peekNextStartedActivity only looks, so the intent stays queued for the follow below.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000);      // the bind's update check shows the model's new welcome image
        Activity logo = AppStart.follow(main, 0);
        assertTrue(logo instanceof LogoActivity);
        logo.findViewById(R.id.logo_image).performClick();                          // which the user taps away
        return main;
    }

    /** Taps "绑定车辆" and, once the screen opens the next one, goes there as the system does (the bind screen closes). */
    static Activity bindAndFollow(ActivityController<BindingDeviceActivity> bind) throws Exception {
        bind.get().findViewById(R.id.new_btn_msg_scann).performClick();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000);
        // The pause comes first, as the system pauses the leaving screen before the next one
        // resumes.
        bind.pause();
        Activity main = AppStart.follow(bind.get(), 0);
        // Stop and destroy come only after MainActivity exists, matching the bind screen closing
        // behind it.
        bind.stop().destroy();
        return main;
    }

    public static PhoneApplication app() {
        // Under Robolectric the application is the app's PhoneApplication, so the cast holds in
        // every test here.
        return (PhoneApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper along with the clock while the app's threads and the stand-ins work, until done or the time is up. */
    public static void await(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is wall-clock time, because the StandIns and the app's own threads run in
        // real time.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 20 ms, running what is due, then sleeps 20 ms of
            // real time for other threads. A 15000 ms wait therefore makes at most about 750
            // passes and returns without failing on timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // b & 0xFF drops the sign, so byte -86 becomes 170 and prints "aa" rather than "ffffffaa".
        for (byte b : bytes) s.append(String.format("%02x", b & 0xFF));
        return s.toString();
    }
}
