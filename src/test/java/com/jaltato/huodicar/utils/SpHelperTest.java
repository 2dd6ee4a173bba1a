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

        app.putInt2("sp_beterry_type", 2);
        assertEquals(2, app.getInt("sp_beterry_type", 0));
        assertEquals(2, app.getIntWithDefault("sp_beterry_type", 0));
        assertEquals(2, net.getInt3("sp_beterry_type", 0));

        app.put("sp_time_yb_sync", 1);
        app.put("yunbox_name_1", "GPS_0123456789");
        assertEquals(1, app.getInt2("sp_time_yb_sync"));
        assertEquals("GPS_0123456789", app.getString2("yunbox_name_1", "null"));

        app.putString("sp_screen_ip", "10.0.0.2");
        assertEquals("10.0.0.2", net.getString3("sp_screen_ip", ""));
        app.putLong2("sp_update_app_time", 5L);
        assertEquals(5L, app.getLong2("sp_update_app_time"));
        assertTrue(app.getBoolean2("absent", true));
    }
}
