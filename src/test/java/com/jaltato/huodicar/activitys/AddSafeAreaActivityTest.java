/*
 * Opens AddSafeAreaActivity in modify mode with a stored fence, then feeds the phone a GPS fix
 * away from that centre. It checks that the address field still shows the stored address
 * afterwards.
 */
package com.jaltato.huodicar.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.GattPeripheral;

/** Modifying a safe area as SafeAreaActivity opens it: the stored centre stays while the phone's location comes in. */
public class AddSafeAreaActivityTest extends AppTest {

    @Test
    public void aLocationFixLeavesTheFenceBeingModifiedWhereItIs() {
        GattPeripheral.phoneBluetoothOn();                                          // grants the location permission too
        Context app = RuntimeEnvironment.getApplication();
        // The extras mirror a modify request: fence 7 centred at 22.5431, 114.0579 with radius 50,
        // plus its stored name and address.
        Intent intent = new Intent(app, AddSafeAreaActivity.class).putExtra("action", "modify").putExtra("id", 7)
                .putExtra("lat", 22.5431).putExtra("lng", 114.0579).putExtra("radius", 50.0)
                .putExtra("fenceName", "家").putExtra("address", "家门口");
        AddSafeAreaActivity screen = Robolectric.buildActivity(AddSafeAreaActivity.class, intent).setup().get();

        // A fix well away from the stored centre, so any view that followed it would show
        // something else.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.1326);
        fix.setLongitude(113.2681);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the registered listeners; idling the main looper runs
        // their posted work before the assertion.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The stored address must survive the fix.
        assertEquals("家门口", ((TextView) screen.findViewById(R.id.address_safe_area)).getText().toString());
    }
}
