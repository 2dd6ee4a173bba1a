/*
 * Runs the app in Robolectric as a launcher would and supplies the helpers the tests use to move
 * through its screens. startStandIns starts the servers and the simulated Bluetooth peer; launch
 * hosts the app's services and builds the launcher activity; follow then plays the system's part
 * by opening each activity and starting each service the app queued. await adds real-time waiting
 * for the app's network threads. logIn combines click, follow and await; show prints a screen's
 * texts and saves a screenshot. The services map is static and keyed by Application, because
 * Robolectric gives each test a new Application.
 */
package com.jaltato.huodicar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.activitys.OTAToolsActivity;
import com.jaltato.huodicar.activitys.SplashActivity;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.ble.BleProtocolLamp;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.HttpLink;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.net.NetControl;
import com.jaltato.huodicar.update.UpdateManage;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.utils.ScreenMirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.GattPeripheral;
import standin.StandIns;
import standin.VehicleBleUnit;

/**
 * Starts the app the way a phone's launcher does, in its host (Robolectric): the stand-ins running
 * and the app pointed at them, PhoneApplication created, SplashActivity launched, the main looper
 * run past its 2 s, and the screen it lands on shown (its name and visible texts printed, a
 * screenshot of its window saved). With an account, the user logs in through LoginActivity first
 * and the app is started again.
 *
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *     [-Dstart.account=13800000001:pass1234] [-Dstart.data=stubs/servers/standin/fleet-data.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * The entry run from the command line; the system properties choose the data file, an optional
     * account and the output folder.
     */
    @Test
    public void start() throws Exception {
        // With no start.data property, the same data the tests use.
        startStandIns(System.getProperty("start.data", StandIns.DEFAULT_DATA));
        Activity screen = launch(SplashActivity.class);
        String account = System.getProperty("start.account", "");
        if (!account.isEmpty()) {
            // Splitting with a limit of 2 keeps any further colons in the password:
            // "13800000001:a:b" gives the password "a:b".
            logIn(screen, account.split(":", 2)[0], account.split(":", 2)[1]);
            // The second launch shows the screen that a start after the stored login lands on.
            screen = launch(SplashActivity.class);
        }
        show(screen, new File(System.getProperty("start.out", "target/start")));
    }

    /**
     * A new process for the next test: Robolectric gives each test a new Application but keeps the
     * classes loaded, so the app's singletons and its preference handle would carry the last test's.
     */
    public static void newProcess() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and the reset stops partway.
        for (Class<?> type : new Class<?>[] {DbManager.class, HttpManager.class, HttpLink.class, BleCTools.class,
                UpdateManage.class, MapNaviHelper.class, NetControl.class, ScreenMirror.class, BleProtocolLamp.class, AMapNavi.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null receiver is used because the fields are static.
            instance.set(null, null);
        }
        Field prefs = com.jaltato.unistepnet.Utils.SpHelper.class.getDeclaredField("sharedPrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // The remaining static flags are written back to these starting values, which the next
        // test relies on.
        OTAToolsActivity.running = false;
        BindingDeviceActivity.bindSuccess = false;
        BindingDeviceActivity.bindStep = 0;
        BleCTools.NAME_SUFFIX = null;
        BleCTools.BT_NAME_MARK = BleCTools.NAME_TAG_A;
    }

    /** The stand-ins the app talks to, with the settings that point it at them. */
    public static void startStandIns(String dataFile) throws Exception {
        // Servers start before pointApp, and the Bluetooth side is set up last.
        StandIns.startFleet(0, dataFile);
        StandIns.startFtp(0, dataFile);
        StandIns.startJt808(0);
        StandIns.startHud(0, 0);
        StandIns.pointApp();
        GattPeripheral.phoneBluetoothOn();
        new VehicleBleUnit().comeInRange();
    }

    /** Launches the activity as the launcher does and follows the screens it opens. */
    public static Activity launch(Class<? extends Activity> launcher) {
        // Services are hosted before the activity is built, so binds made while it is set up can
        // be answered.
        hostServices();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume.
        Activity shown = Robolectric.buildActivity(launcher, intent).setup().get();
        // 2500 ms takes the clock past the splash screen's 2 s, plus a margin, before the screens
        // it opened are followed.
        return follow(shown, 2500);
    }

    /** As the system does, the app's services are there to be bound (one instance each, created once). */
    public static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Only once per Application: later launches in the same test reuse the services created
        // here.
        if (services.containsKey(app)) return;
        Map<String, Service> created = new HashMap<>();
        services.put(app, created);
        try {
            // Every service declared in the package's manifest is created once.
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                Intent intent = new Intent(app, type);
                Service service = Robolectric.buildService(type, intent).create().get();
                created.put(info.name, service);
                // Registers the service's onBind result, so a bindService call with this intent
                // gets that binder back.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
            }
        } catch (Exception e) {
            // Any failure in reflection, the package lookup or creation stops the run here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Application to (service class name to instance), used by follow to deliver startService
     * calls.
     */
    private static final Map<Application, Map<String, Service>> services = new HashMap<>();

    /** Runs the main looper for the given time, then opens each screen and starts each service the app asked for, as the system would. */
    public static Activity follow(Activity current, long millis) {
        // idleFor advances the looper clock, so delayed messages within millis run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent with no component names no class to build, so it is dropped.
            if (next.getComponent() == null) continue;
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Each opened screen becomes current, so the last activity started is the one
                // returned.
                current = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Lets the new screen's posted work run, which can queue more activities for the loop
            // to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Service service = services.get(app).get(next.getComponent().getClassName());
            // Only services created by hostServices are started; others are dropped. Each gets
            // flags 0 and startId 1.
            if (service != null) service.onStartCommand(next, 0, 1);
        }
        return current;
    }

    /** Runs the main looper while the app's own threads (network) work, until it opens another screen. */
    public static Activity await(Activity current, long timeoutMillis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        // peek leaves the intent queued so that follow below consumes it; the real sleep gives the
        // app's threads time to run.
        while (System.currentTimeMillis() < end && shadowOf(app).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If time ran out with nothing opened, follow returns current unchanged.
        return follow(current, 0);
    }

    /** The user's part: agrees to the privacy policy, opens the login screen, types and logs in. */
    public static Activity logIn(Activity guide, String user, String password) throws InterruptedException {
        Dialog agreement = ShadowDialog.getLatestDialog();
        // Dismisses the privacy dialog only when it is showing, so the guide's buttons can be
        // clicked.
        if (agreement != null && agreement.isShowing()) agreement.findViewById(R.id.dialog_confirm_btn).performClick();
        Activity login = follow(click(guide, R.id.guide_login_btn), 0);
        ((TextView) login.findViewById(R.id.login_account)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        return await(click(login, R.id.login_btn), 10000);
    }

    /**
     * Returns the same activity so that follow or await can be chained onto the click.
     */
    public static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return activity;
    }

    /** Prints the screen's name and visible texts (and a dialog's over it) and saves its window as a PNG. */
    public static List<String> show(Activity screen, File dir) throws Exception {
        List<String> texts = new ArrayList<>();
        // The decor view is the window's root, so the texts and the screenshot cover the whole
        // window.
        View window = screen.getWindow().getDecorView();
        collect(window, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is added only while it is showing; its texts come after the screen's.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) System.out.println("  " + text);
        // The screenshot is skipped when the folder can neither be found nor created.
        if (dir.isDirectory() || dir.mkdirs()) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // Named after the screen's class, so showing the same screen again overwrites its
            // file.
            File png = new File(dir, screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
        }
        return texts;
    }

    /**
     * Depth-first walk in child order; a view that is not shown is skipped along with its whole
     * subtree, and empty texts are left out, while Buttons count because they are TextViews.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
