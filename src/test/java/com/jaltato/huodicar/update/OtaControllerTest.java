package com.jaltato.huodicar.update;

import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.app;
import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.huodicar.AppStart;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.OTAToolsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import standin.GattPeripheral;
import standin.VehicleBleUnit;

/** Firmware OTA from the OTA tool: the file goes to the unit's OTA characteristic in MTU-sized pieces through the JieLi SDK; a bad file reports the error. */
public class OtaControllerTest extends AppTest {

    private ActivityController<OTAToolsActivity> tool;

    @After
    public void stop() throws Exception {
        // Destroying the activity ends the tool's flag, so later tests do not start with it still
        // set.
        tool.pause().stop().destroy();                                              // the tool's flag ends with it
    }

    @Test
    public void firmwareGoesToTheOtaCharacteristicInMtuPiecesAndABadFileReportsTheError() throws Exception {
        GattPeripheral.phoneBluetoothOn();
        VehicleBleUnit unit = new VehicleBleUnit();
        unit.comeInRange();
        // The tool lists files from an otaupdate folder beside the external cache directory. The
        // file name carries a model and version in the form the tool lists.
        File dir = new File(app().getExternalCacheDir().getParent(), "otaupdate");
        byte[] firmware = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run, so a mismatch in the reassembled
        // data is reproducible.
        new Random(7).nextBytes(firmware);
        dir.mkdirs();
        Files.write(new File(dir, "HB-509Y-V1.2.104.ufw").toPath(), firmware);

        tool = Robolectric.buildActivity(OTAToolsActivity.class).setup();
        ListView devices = tool.get().findViewById(R.id.list_devices);
        await(() -> devices.getAdapter().getCount() > 0, 5000);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // The OTA button is only pressed after notifications on the OTA characteristic are on,
        // because the wait covers connection, notification setup and the MTU request.
        await(() -> app().getBleTools().isOtaNotify(), 10000);                      // connected, OTA notifications on, MTU asked

        AppStart.click(tool.get(), R.id.ota_update);
        ListView files = tool.get().findViewById(R.id.ota_update_file_list);
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        AppStart.click(tool.get(), R.id.up_date_btn);
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView title = progress.findViewById(R.id.dialog_title);
        // The wait polls the dialog title until it shows the update-finished text. The assertion
        // right after repeats the check, so a timeout and a wrong title fail differently.
        await(() -> title.getText().toString().equals("更新完成"), 20000);

        assertEquals("更新完成", title.getText().toString());
        List<byte[]> pieces = unit.written(VehicleBleUnit.OTA_SERVICE);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] piece : pieces) {
            // Each write fits one ATT payload: 256 − 3 = 253 bytes.
            assertTrue(piece.length <= 256 - 3);                                    // MTU 256 less the ATT header
            received.write(piece);
        }
        assertArrayEquals(firmware, received.toByteArray());
        // Ceiling division: (3000 + 252) / 253 = 12, that is 11 full pieces of 253 bytes plus a
        // last one of 217.
        assertEquals((firmware.length + 252) / 253, pieces.size());

        Files.write(new File(dir, "HB-509Y-V1.2.104.ufw").toPath(), new byte[0]);   // a broken download
        AppStart.click(tool.get(), R.id.up_date_btn);                                     // the finished OTA turned notifications off:
        // The first press after a finished OTA only re-enables notifications, so the wait must
        // come between the two presses. Without it, the second press would land during
        // initialisation.
        await(() -> app().getBleTools().isOtaNotify(), 5000);                       // this press turns them on ("初始化中..."),
        AppStart.click(tool.get(), R.id.up_date_btn);                                     // the next one starts
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.txt_progress);
        // The progress text must start with the error prefix and name the empty file.
        await(() -> text.getText().toString().startsWith("升级出错"), 10000);
        assertTrue(text.getText().toString(), text.getText().toString().contains("firmware file missing or empty"));
        // An unchanged write count proves that the empty file was rejected before any piece was
        // sent.
        assertEquals(pieces.size(), unit.written(VehicleBleUnit.OTA_SERVICE).size());
    }
}
