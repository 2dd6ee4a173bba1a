/*
 * Logs in with a car unit in range and a GPS fix set, and authenticates with the unit through
 * BleCTools. It then opens the shop and navigation tabs and searches for a place. Choosing the
 * first suggestion opens NaviActivity and stores a history row. About 80 s of main-looper time
 * lets the emulated ride finish and the activity close. The command-0F frames the unit got
 * meanwhile are then read: the start, then a first step with distance and time left.
 */
package com.jaltato.huodicar.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.services.help.Tip;
import com.jaltato.huodicar.AppStart;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.utils.MapNaviHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.GattPeripheral;
import standin.StandIns;
import standin.VehicleBleUnit;

/**
 * Navigation as the navigation tab opens it: a searched place, its history row, a riding route
 * over the AMap stand-in driven in emulation, each guidance step sent to the car unit over BLE,
 * and the end of navigation after arrival.
 */
public class NaviActivityTest extends AppTest {

    /**
     * One unit per test instance, shared by the test and by stop().
     */
    private final VehicleBleUnit car = new VehicleBleUnit();

    @After
    public void stop() throws Exception {
        // the finished NaviActivity is not destroyed here, so its engine is let go as onDestroy would
        AMapNavi.getInstance(RuntimeEnvironment.getApplication()).destroy();
        car.goOutOfRange();
    }

    @Test
    public void guidesToASearchedPlaceOverBleAndEndsOnArrival() throws Exception {
        StandIns.startFleet(0, StandIns.DEFAULT_DATA);
        StandIns.startFtp(0, StandIns.DEFAULT_DATA);
        StandIns.pointApp();
        GattPeripheral.phoneBluetoothOn();
        // Set to the phone that logs in below.
        car.ownerPhone = "13800000001";
        car.comeInRange();
        PhoneApplication app = (PhoneApplication) RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5431);
        here.setLongitude(114.0579);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Logging in and then launching again lands on MainActivity, as in StartTest.
        Activity main = AppStart.logIn(AppStart.launch(SplashActivity.class), "13800000001", "pass1234");
        main = AppStart.launch(SplashActivity.class);
        assertTrue(main instanceof MainActivity);
        BleCTools ble = BleCTools.getInstance(app);
        // The connection is made directly through BleCTools, not through the bind screen.
        ble.connectDevice(car.address);
        // Idles the looper in 20 ms steps until authState is 1 or 10 s of real time pass.
        for (long end = System.currentTimeMillis() + 10000; ble.authState != 1 && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // BleCTools writes on its own thread
        assertEquals(1, ble.authState);

        // the shop tab asks for the phone's fix; the navigation tab searches around it
        AppStart.follow(AppStart.click(main, R.id.locus), 500);
        AppStart.follow(AppStart.click(main, R.id.navigation), 500);
        ((TextView) main.findViewById(R.id.search_input)).setText("Central Park");
        // Running the queued work lets the suggestions fill the list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.input_list);
        // The first suggestion is kept to compare with the history row.
        Tip place = (Tip) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        // Frames below this count were sent before navigation began.
        int sent = car.frames().size();
        Activity navi = AppStart.follow(main, 0);
        assertTrue(navi instanceof NaviActivity);
        // The chosen place must be the first row returned, with the same name and a latitude equal
        // to within 1e-9.
        List<Tip> history = DbManager.getInstance(app).queryNaviList(null, true);
        assertEquals(place.getName(), history.get(0).getName());
        assertEquals(place.getPoint().getLatitude(), history.get(0).getPoint().getLatitude(), 1e-9);

        // ~300 m riding at the engine's 5 m/s, then 10 s until navigation closes; the unit gets
        // one frame per 400 ms (BleCTools' writer), so only the first ones are checked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        List<byte[]> navInfo = new ArrayList<>();
        // Frames arrive from the writer thread, so they are collected again every 50 ms, up to 5
        // s, until there are three command-0F frames; each pass clears the list first.
        for (long end = System.currentTimeMillis() + 5000; navInfo.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            navInfo.clear();
            for (byte[] f : car.frames().subList(sent, car.frames().size()))
                if (f[2] == 0x0F) navInfo.add(f);
        }
        assertEquals(80, navInfo.get(0)[4]);                       // navigation started
        byte[] step = navInfo.get(1);
        assertEquals(25, step[4]);                                  // straight on
        // Bytes 5-7 hold a big-endian 24-bit value, so 295 arrives as 00 01 27.
        assertEquals(295, ((step[5] & 0xff) << 16) | ((step[6] & 0xff) << 8) | (step[7] & 0xff));   // metres left
        // Likewise 59 arrives as 00 00 3b.
        assertEquals(59, ((step[8] & 0xff) << 16) | ((step[9] & 0xff) << 8) | (step[10] & 0xff));   // seconds left
        // Arrival closed NaviActivity and left MapNaviHelper no longer running.
        assertTrue(navi.isFinishing());
        assertFalse(MapNaviHelper.getInstance(app).running);
    }
}
