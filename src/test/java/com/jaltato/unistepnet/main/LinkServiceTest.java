/*
 * Drives the JT808 link end to end under Robolectric. A device bind opens link 0 to the
 * Jt808Gateway held by StandIns, and the test watches what that gateway receives. It checks that
 * register comes before authenticate, that link 0's state goes to 1, that a 0x0203 batch of two
 * location reports decodes with position, speed and time, and that a heartbeat arrives no earlier
 * than about 30 s after the bind. It also checks that no frames are bad and that the state drops
 * to 0 when the gateway stops. Each stage is polled with await, which keeps the main looper
 * running while the socket work proceeds on other threads.
 */
package com.jaltato.unistepnet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.activitys.BindingDeviceActivityTest;
import com.jaltato.unistepnet.JT808.bean.T_LocationReplenish;
import com.jaltato.unistepnet.JT808.bean.T_LocationReport;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.Jt808Gateway;
import standin.StandIns;
import standin.VehicleBleUnit;

/**
 * The JT808 link as the app opens it after a bind (BindingDeviceActivity.finish over the LinkService
 * the host created and MainActivity binds): register, token auth, heartbeat, a location batch, link down.
 */
public class LinkServiceTest extends AppTest {

    /**
     * tcpClient is static, so link 0 would otherwise stay open into the next test that uses
     * LinkService.
     */
    @After
    public void stop() throws Exception {
        LinkService.tcpClient.closeSocket(0);
    }

    /**
     * Polls the condition about every 20 ms until the deadline, and fails with the stage name once
     * the time runs out. Each round idles the main looper, so messages posted there (service
     * callbacks, handler timers) run while the test thread waits.
     */
    private static void await(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aBindOpensTheLinkWhichRegistersAuthenticatesBeatsReportsAndGoesDownWithTheGateway() throws Exception {
        // Taken before the bind so the heartbeat check can measure the full interval from the
        // moment the link could open.
        long boundAt = System.currentTimeMillis();
        BindingDeviceActivityTest.bindAndOpenDashboard(new VehicleBleUnit());     // BindingDeviceActivity.finish opens link 0
        Jt808Gateway gateway = StandIns.jt808;
        await("register and auth", 10000, () -> gateway.received().size() >= 2);
        // Both come from phone 1300000001 and in this order: registration first, then
        // authentication with the token.
        assertEquals(List.of("0x0100 1300000001", "0x0102 1300000001"), gateway.received().subList(0, 2));
        assertEquals(1, LinkService.ipInfoMap.get(0).linkState);
        // Binding a second time only hands over the running LinkService instance. bound[0] stays
        // null until the looper idles and onServiceConnected runs.
        Application app = RuntimeEnvironment.getApplication();
        LinkService[] bound = new LinkService[1];
        app.bindService(new Intent(app, LinkService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = ((LinkService.LinkBinder) service).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        LinkService service = bound[0];

        // a batch (0x0203) as LocationReplenisher builds it, the reports' 28 bytes each (nothing in
        // the app fills its queue, so the batch goes to the link as the replenisher hands it on)
        T_LocationReport first = new T_LocationReport();
        // The latitude is stored as degrees × 10^6: 22511229 is 0x01577E7D, so the report carries
        // both 7E and 7D and the gateway can only read it if the link escapes them.
        first.setLatitude(22.511229); // 0x01577E7D: both flag bytes, escaped on the way
        first.setLongitude(114.057865);
        first.setSpeed(12.5f);
        T_LocationReport second = new T_LocationReport();
        second.setLatitude(22.5432);
        second.setLongitude(114.0581);
        // Each toBytes gives one 28-byte report, so the batch body is the 56 bytes of both, in
        // order.
        byte[] a = first.toBytes(), b = second.toBytes();
        byte[] batch = new byte[a.length + b.length];
        System.arraycopy(a, 0, batch, 0, a.length);
        System.arraycopy(b, 0, batch, a.length, b.length);
        service.sendMessage(new T_LocationReplenish(batch));
        // Only reached if the gateway decoded both reports out of the one 0x0203 frame.
        await("locations", 10000, () -> gateway.locations().size() == 2);
        Jt808Gateway.Location got = gateway.locations().get(0);
        assertEquals("1300000001", got.phone);
        assertEquals(22.511229, got.lat, 1e-6);
        assertEquals(114.057865, got.lon, 1e-6);
        assertEquals(12.5, got.speed, 1e-9);
        // The gateway shows the report time as a GMT+8 wall-clock string. Locale.US keeps the
        // digits and format fixed whatever the JVM default is.
        SimpleDateFormat beijing = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        beijing.setTimeZone(TimeZone.getTimeZone("GMT+8")); // JT808 times
        long taken = beijing.parse(got.time).getTime();
        // The report must be stamped with the current time, within 5 s, so a wrong time zone (an
        // 8-hour shift) fails here.
        assertEquals(System.currentTimeMillis(), taken, 5000);
        // The second report comes second, so the batch order is kept.
        assertEquals(114.0581, gateway.locations().get(1).lon, 1e-6);

        // the heartbeat every 30 s once authenticated
        await("heartbeat", 40000, () -> gateway.received().contains("0x0002 1300000001"));
        // With a 30 s interval, 29 s leaves 1 s of slack for timer jitter.
        assertTrue(System.currentTimeMillis() - boundAt >= 29000);
        // No frame of the whole exchange, including the escaped latitude, was counted as bad by
        // the gateway.
        assertEquals(0, gateway.badFrames());

        StandIns.stopJt808();
        // When the gateway stops, the link must notice and set link 0's state back from 1 to 0.
        await("link down", 10000, () -> LinkService.ipInfoMap.get(0).linkState == 0);
    }
}
