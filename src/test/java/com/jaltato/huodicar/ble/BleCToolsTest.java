package com.jaltato.huodicar.ble;

import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.app;
import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.await;
import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.widget.TextView;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BindingDeviceActivityTest;
import com.jaltato.huodicar.views.CustomImageView;

import org.junit.Test;

import standin.VehicleBleUnit;

/** The link to the unit: found by the scan, connected, authenticated with the user's phone, and its state read into the app. */
public class BleCToolsTest extends AppTest {

    @Test
    public void theLinkAuthenticatesAndReadsTheUnitsStateIntoTheApp() throws Exception {
        VehicleBleUnit unit = new VehicleBleUnit();
        Activity main = BindingDeviceActivityTest.bindAndOpenDashboard(unit);
        PhoneApplication app = app();
        BleCTools ble = app.getBleTools();

        assertEquals("aa7d010701380000000100", hex(unit.frames().get(0)));         // 01: the account's phone in BCD
        assertEquals(1, ble.authState);                                             // B1: owner
        assertEquals(VehicleBleUnit.DEFAULT_TOKEN, app.session.deviceId);
        assertEquals("HB-509Y-V1.2.103", app.getVersion());                         // B4 -> sp_t_version
        assertEquals("hb_509", app.getProductCode());
        await(() -> unit.imei.equals(app.session.imei), 5000);                      // B8 answers to the status type's queries
        assertEquals(unit.imei, app.session.imei);
        assertEquals(unit.iccid, app.session.iccid);
        assertEquals(86, ble.batteryLevel);                                         // B2: battery, engine off, armed
        assertEquals(0, ble.ignitionState);
        assertEquals(1, ble.lockState);
        TextView battery = main.findViewById(R.id.battery_soc);
        CustomImageView power = main.findViewById(R.id.carImg_power_on_off), lock = main.findViewById(R.id.carImg_lockSwitch);
        await(() -> battery.getText().toString().equals("86%"), 5000);
        assertEquals("86%", battery.getText().toString());
        assertFalse(power.getMySelected());
        assertTrue(lock.getMySelected());

        unit.battery = 40;                                                          // the rider starts the car with its key
        unit.ignition = true;
        unit.armed = false;
        await(() -> battery.getText().toString().equals("40%") && power.getMySelected(), 10000);  // the next keep-alive's status
        assertEquals(1, ble.ignitionState);
        assertEquals(0, ble.lockState);
        assertEquals("40%", battery.getText().toString());
        assertTrue(power.getMySelected());
        assertFalse(lock.getMySelected());

        BluetoothGatt first = ble.bluetoothGatt;
        ble.closeConnection(false);                                                 // as the OTA tool drops the link, then connects again
        assertTrue(ble.connectDevice(unit.address));
        assertTrue(shadowOf(first).isClosed());
        await(() -> ble.authState == 1, 10000);
        assertEquals(1, ble.authState);
    }
}
