/*
 * Opens LampMainActivity with no login or binding, picks the headlight, and connects to the
 * LampController chosen from the list. A VehicleBleUnit is also in range, so the list must hold
 * exactly one entry. The test then sets brightness, a colour and a run mode. It compares the three
 * frames the controller got and the values it kept.
 */
package com.jaltato.huodicar.activitys;

import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltato.huodicar.AppStart;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.GattPeripheral;
import standin.LampController;
import standin.VehicleBleUnit;

/** The lamp: the lamp screen finds the controller (not the car's unit), connects, and sends brightness, colour and mode frames (FF 11 id key value). */
public class LampActivityTest extends AppTest {

    @Test
    public void theHeadlightControllerGetsBrightnessColourAndModeFrames() throws Exception {
        // Phone Bluetooth is on before either peripheral comes into range.
        GattPeripheral.phoneBluetoothOn();
        LampController lamp = new LampController();
        lamp.comeInRange();
        new VehicleBleUnit().comeInRange();
        Activity menu = Robolectric.buildActivity(LampMainActivity.class).setup().get();
        // Device id 2 appears as the third byte of every frame below.
        Activity page = AppStart.follow(AppStart.click(menu, R.id.lamp_type_dadeng), 0);  // headlight: device id 2
        assertTrue(page instanceof LampActivity);
        ListView devices = page.findViewById(R.id.list_devices);
        // The list fills as the scan finds devices.
        await(() -> devices.getAdapter().getCount() > 0, 5000);
        assertEquals(1, devices.getAdapter().getCount());                           // the car's unit is not offered
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // isConnected is polled until the link is up or 5 s pass.
        await(((LampActivity) page)::isConnected, 5000);
        assertTrue(((LampActivity) page).isConnected());

        AppStart.click(page, R.id.lamp_tab_set);
        SeekBar brightness = page.findViewById(R.id.lamp_seekbar_liangdu);
        brightness.setProgress(60);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called the way
        // the end of a drag would call it.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        ((TextView) page.findViewById(R.id.edi_color_red)).setText("200");
        ((TextView) page.findViewById(R.id.edi_color_green)).setText("16");
        ((TextView) page.findViewById(R.id.edi_color_blue)).setText("255");
        // The colour goes out on this click, using the three fields as typed.
        AppStart.click(page, R.id.grb_color_set);
        ListView modes = page.findViewById(R.id.list_anim);
        modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);                                        // "正向蓝底红点跑动": mode 3
        await(() -> lamp.direction == 3, 5000);                                    // the controller kept the last frame

        List<String> frames = lamp.frames().stream().map(BindingDeviceActivityTest::hex).collect(Collectors.toList());
        // Each frame reads ff 11, id 02, key, value. Key 02 with value 3c is 60; key 01 with
        // values c8 10 ff is 200, 16, 255; key 04 with value 03 is mode 3 from list position 2.
        assertEquals(List.of("ff1102023c", "ff110201c810ff", "ff11020403"), frames);
        assertEquals(60, lamp.brightness);
        // 200 is the red value, the first colour byte c8.
        assertEquals(200, lamp.color);
        assertEquals(3, lamp.direction);                                            // key 4 (the app's run mode)
        assertEquals(2, lamp.lastId);
        assertEquals(Collections.emptyList(), lamp.unknownFrames);
    }
}
