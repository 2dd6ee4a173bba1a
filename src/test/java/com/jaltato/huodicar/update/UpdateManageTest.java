package com.jaltato.huodicar.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jaltato.huodicar.AppStart;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.LogoActivity;
import com.jaltato.huodicar.activitys.SettingActivity;
import com.jaltato.huodicar.service.UpdateService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.FleetPlatform;
import standin.StandIns;

/** App, firmware and logo updates from the FTP update server. */
public class UpdateManageTest extends AppTest {

    /**
     * Each round checks the condition, then advances the main looper 20 ms of virtual time and
     * sleeps 20 ms of real time, so FTP threads and posted UI work both progress. The test fails
     * once the real-time deadline passes.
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
    public void updatesTheAppTheFirmwareAndTheLogos() throws Exception {
        // the server's app is 1.0.10: newer than the installed 1.0.2 (though not as a string)
        JSONObject data = FleetPlatform.readData(StandIns.DEFAULT_DATA);
        // As strings, "1.0.10" sorts before "1.0.2". The dialog appears only because 10 > 2 when
        // the last parts are compared as numbers.
        data.getJSONObject("update").put("versionName", "1.0.10").put("apkName", "huodicar-1.0.10.apk");
        File dataFile = File.createTempFile("update-data", ".json");
        dataFile.deleteOnExit();
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The modified data is served from a temp file on a free port, and pointApp directs the
        // app's update address at that server.
        StandIns.startFtp(0, dataFile.getPath());
        StandIns.pointApp();
        PhoneApplication app = (PhoneApplication) RuntimeEnvironment.getApplication();
        String updateDir = app.getExternalCacheDir().getParent() + "/Update/";

        // Settings > online update
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.online_update).performClick();
        await("update dialog", 10000, () -> settings.getSupportFragmentManager().findFragmentByTag("update_dialog") != null);
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("update_dialog");
        // The dialog's view is filled after the fragment is found, so the looper is drained before
        // its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("版本号：1.0.10", ((TextView) dialog.requireDialog().findViewById(R.id.dialog_content)).getText().toString());
        dialog.requireDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        UpdateManage manage = UpdateManage.getInstance(app);
        File apk = new File(updateDir + "huodicar-1.0.10.apk");
        // Both the full 32768-byte length and busy going false are required, so the install intent
        // is only looked for after the download has finished.
        await("APK", 10000, () -> apk.length() == 32768 && !manage.busy);
        // then it goes to the installer through the app's FileProvider
        Intent install = shadowOf(app).getNextStartedActivity();
        while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) install = shadowOf(app).getNextStartedActivity();
        // The APK is exposed through the FileProvider under its update path, not as a file URI.
        assertEquals("content://com.jaltato.huodicar.fileprovider/update/huodicar-1.0.10.apk", String.valueOf(install.getData()));

        // the firmware of the unit's model: folder HB/509 from its version (B4, as the app keeps it)
        app.getSpHelper().putString("sp_t_version", "HB-509Y-V1.2.103");
        List<String> results = new CopyOnWriteArrayList<>();
        manage.checkUpdate((state, version) -> results.add(state + " " + version), 2);
        await("firmware check", 10000, () -> !results.isEmpty());
        // State 1 with the firmware file name means the server offers a newer firmware for this
        // model.
        assertEquals("1 HB-509-Y2.0.1.ufw", results.get(0));
        List<String> states = new CopyOnWriteArrayList<>();
        manage.download((state, message) -> states.add(state + " " + message), 2);
        // Download reports progress through several states. The wait ends on the first report with
        // state 1, whose message must be the local file path.
        await("firmware", 10000, () -> states.stream().anyMatch(s -> s.startsWith("1 ")));
        File firmware = new File(updateDir + "HB-509-Y2.0.1.ufw");
        assertTrue(states.contains("1 " + firmware.getAbsolutePath()));
        // The firmware file must be complete at 8192 bytes.
        assertEquals(8192, firmware.length());

        // the update service (started as the host starts it) fetches the model's logos
        AppStart.hostServices();
        // The service is started directly, after hostServices, in the way the host starts it.
        app.startService(new Intent(app, UpdateService.class));
        AppStart.follow(settings, 0);
        await("logo screen", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent logo = shadowOf(app).getNextStartedActivity();
        assertEquals(LogoActivity.class.getName(), logo.getComponent().getClassName());
        String logoDir = app.getExternalCacheDir().getParent() + "/Logo/";
        assertEquals(logoDir + "welcome_bg.png", logo.getStringExtra("path"));
        // The logo version is saved only after the logo screen has been started, so it has its own
        // wait. Each of the four images must then exist and be non-empty.
        await("logo version", 10000, () -> "2".equals(app.getSpHelper().getString("sp_update_app_logo", "")));
        for (String name : new String[]{"welcome_bg.png", "bind_bg.png", "ic_logo.png", "ic_car.png"})
            assertTrue(name, new File(logoDir + name).length() > 0);
    }
}
