package com.jaltato.huodicar.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.NaviActivity;
import com.jaltato.huodicar.ble.BleCTools;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.GattPeripheral;
import standin.HudPeer;
import standin.StandIns;
import standin.VehicleBleUnit;

/**
 * The HUD screen mirror as NaviActivity's display button opens it: the hotspot sent over BLE, the
 * HUD's address from the unit's B5 answer, the screen size over TCP, "start streaming", then the
 * encoder's NAL units over UDP (the encoder itself has no codec under Robolectric: the units go
 * the way ScreenMirror hands them on, NetControl.udpTools.sendData); a restarted HUD is linked again.
 */
public class NetControlTest extends AppTest {

    private final VehicleBleUnit car = new VehicleBleUnit();
    private ActivityController<NaviActivity> screen;

    @After
    public void stop() throws Exception {
        // The activity is null if the test failed before building it, so the teardown skips it.
        // Destroying the activity releases the mirror and the link.
        if (screen != null)
            screen.pause().stop().destroy();   // releases the mirror and the link
        // NetDfind's ports are static and outlive this test, so they are set back to fixed values
        // for whatever runs next.
        NetDfind.serverPort = 56001;
        NetDfind.udpPort = 49111;
        car.goOutOfRange();
    }

    /**
     * Polls until done is true, checking the condition before the deadline, so a condition that
     * already holds returns at once. Each round advances the paused main looper by 20 ms of
     * virtual time and sleeps 20 ms of real time, so both posted main-thread work and background
     * socket threads make progress. Once the real-time deadline passes, the assertTrue fails with
     * the label.
     */
    private static void await(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void mirrorsToTheHudTheCarUnitNamesAndLinksAgainWhenItRestarts() throws Exception {
        StandIns.startHud(0, 0);
        HudPeer hud = StandIns.hud;
        NetDfind.serverPort = hud.tcpPort();
        NetDfind.udpPort = hud.udpPort();
        PhoneApplication app = (PhoneApplication) RuntimeEnvironment.getApplication();
        GattPeripheral.phoneBluetoothOn();
        car.ownerPhone = "13800000001";
        car.version = "HB-509Y-V12.103";            // a unit with a screen (its version, B4, kept by the app)
        car.comeInRange();
        app.session.userName = "13800000001";
        BleCTools ble = BleCTools.getInstance(app);
        ble.connectDevice(car.address);
        // Authentication alone is not enough. hasScreen must also hold, because the display button
        // is only meaningful for a unit whose version reports a screen.
        await("BLE authentication", 10000, () -> ble.authState == 1 && app.hasScreen());

        screen = Robolectric.buildActivity(NaviActivity.class, new Intent(app, NaviActivity.class).putExtra("isRoute", false));
        NaviActivity navi = screen.setup().get();
        navi.findViewById(R.id.bt_display).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_wifissid)).setText("carhud");
        ((TextView) dialog.findViewById(R.id.edit_wifipsk)).setText("pass1234");
        // The test presses this dialog button after filling in the SSID and key, which sends the
        // hotspot and starts the link. The wait below treats the dialog closing as "start
        // streaming" having been reached.
        dialog.findViewById(R.id.dialog_cancel_btn).performClick();
        await("start streaming", 15000, () -> !dialog.isShowing());
        // These are the width and height the HUD peer received over TCP from the app.
        assertEquals(1280, hud.screenWidth());
        assertEquals(900, hud.screenHeight());
        assertEquals("127.0.0.1", app.getSpHelper().getString("sp_screen_ip", ""));

        // the encoder's output as ScreenMirror hands it on: SPS, a key frame behind it, then P frames
        UDPTools udp = NetControl.getInstance().udpTools;
        // The bytes begin with the 0,0,0,1 start code. The key-frame buffer below copies them to
        // its front and marks the bytes right after them, so the SPS and the key frame travel in
        // one buffer, as the comment above describes.
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xFF, (byte) 0xBB};
        byte[] idr = new byte[sps.length + 40000];
        System.arraycopy(sps, 0, idr, 0, sps.length);
        idr[sps.length + 3] = 1;
        idr[sps.length + 4] = 0x65;
        idr[idr.length - 1] = (byte) 0xFF;
        udp.sendData(sps);
        udp.sendData(idr);
        // Running byte total: 10 + 40010 for the first two buffers, plus 3000, 3700, … 9300 for
        // the ten P frames, which sum to 10 × 3000 + 700 × 45 = 61500. The total is 101520, and
        // dataBytes must match it exactly.
        long bytes = sps.length + idr.length;
        for (int i = 0; i < 10; i++) {
            byte[] p = new byte[3000 + i * 700];
            p[3] = 1;
            p[4] = 0x41;
            p[p.length - 2] = (byte) 0xFF;
            p[p.length - 1] = (byte) 0xBB;
            udp.sendData(p);
            bytes += p.length;
        }
        // Twelve equals the twelve sendData calls (SPS, key frame, ten P frames). Zero sync errors
        // below means every sub-packet was framed as the HUD expects.
        await("video sub-packets", 10000, () -> hud.subPackets() == 12);
        assertEquals(0, hud.syncErrors());
        assertEquals(bytes, hud.dataBytes());
        // A heartbeat must arrive while streaming, and no frame may have been counted as bad.
        await("heartbeat", 5000, () -> hud.heartbeats() > 0);
        assertEquals(0, hud.badFrames());

        // the HUD restarts (on other ports: a freed port may be taken by then): the app links
        // again by itself and streams on
        StandIns.startHud(0, 0);
        HudPeer again = StandIns.hud;
        NetDfind.serverPort = again.tcpPort();
        NetDfind.udpPort = again.udpPort();
        // The new peer receiving the 1280 width shows that the app redid the TCP handshake. One
        // sub-packet for one send shows that UDP streaming resumed.
        await("link again", 10000, () -> again.screenWidth() == 1280);
        udp.sendData(sps);
        await("streaming again", 5000, () -> again.subPackets() == 1);
    }
}
