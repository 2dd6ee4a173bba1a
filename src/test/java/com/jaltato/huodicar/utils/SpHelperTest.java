/*
 * Checks that the app's SpHelper and the network library's SpHelper share one preference store, so
 * a value put through one is read through the other, and that the overloads without a default
 * still return stored values.
 */
package com.jaltato.huodicar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's two preference helpers are one store: what one name puts, every other name reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpHelperTest {

    @Test
    public void valuesPutUnderOneNameAreReadUnderTheOthers() {
        SpHelper app = new SpHelper(RuntimeEnvironment.getApplication());
        com.jaltato.unistepnet.Utils.SpHelper net =
                new com.jaltato.unistepnet.Utils.SpHelper(RuntimeEnvironment.getApplication());

        app.putInt("sp_beterry_type", 2);
        assertEquals(2, app.getInt("sp_beterry_type", 0));
        // The value written by the app helper is read back unchanged by the library helper.
        assertEquals(2, net.getInt("sp_beterry_type", 0));

        app.put("sp_time_yb_sync", 1);
        app.put("yunbox_name_1", "GPS_0123456789");
        // Values written through the generic put are read back by the typed getters, including
        // getInt without a default.
        assertEquals(1, app.getInt("sp_time_yb_sync"));
        assertEquals("GPS_0123456789", app.getString("yunbox_name_1", "null"));

        app.putString("sp_screen_ip", "10.0.0.2");
        assertEquals("10.0.0.2", net.getString("sp_screen_ip", ""));
        app.putLong("sp_update_app_time", 5L);
        assertEquals(5L, app.getLong("sp_update_app_time"));
        // A missing key returns the supplied default.
        assertTrue(app.getBoolean("absent", true));
    }
}
