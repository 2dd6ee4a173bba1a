/*
 * Drives the account flows through the app's screens against the fleet server started by
 * StandIns.startFleet: a refused login with its 4 s retry gap, registration, password change and
 * forgotten-password reset, and logout with the boot receiver. Each test starts from the screen
 * SplashActivity lands on, kept in guide by the @Before method. The tests move between screens
 * with AppStart's click, follow and await, and read the results from Robolectric's toast shadow
 * and the app's stored login. The private until helper polls the main looper because the app's
 * network work runs on its own threads.
 */
package com.jaltato.huodicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jaltato.huodicar.activitys.GuideLoginActivity;
import com.jaltato.huodicar.activitys.LoginActivity;
import com.jaltato.huodicar.activitys.MainActivity;
import com.jaltato.huodicar.activitys.RegisterActivity;
import com.jaltato.huodicar.activitys.SettingActivity;
import com.jaltato.huodicar.activitys.SplashActivity;
import com.jaltato.huodicar.common.ServerSettings;
import com.jaltato.huodicar.service.BleService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** The account jobs through the screens against the fleet stand-in: failed login, register, password change and reset, logout (and the boot restart). */
public class AccountTest extends AppTest {

    /**
     * The screen SplashActivity lands on with no stored login; every flow in this class starts
     * from it.
     */
    private Activity guide;

    /**
     * Servers first, then the launch, so the app's first requests during SplashActivity reach
     * them.
     */
    @Before
    public void start() throws Exception {
        AppStart.startStandIns(StandIns.DEFAULT_DATA);
        guide = AppStart.launch(SplashActivity.class);
    }

    @Test
    public void wrongPasswordIsRefusedAndALoginWithin4sOfTheLastIsDropped() throws Exception {
        // follow with 0 ms opens the login screen at once, without advancing the looper clock.
        Activity login = AppStart.follow(AppStart.click(guide, R.id.guide_login_btn), 0);
        ((TextView) login.findViewById(R.id.login_account)).setText("13800000001");
        ((TextView) login.findViewById(R.id.login_password)).setText("wrong");
        AppStart.click(login, R.id.login_btn);
        // Taken right after the first click, so the wait further down is measured from this
        // attempt.
        long sent = System.currentTimeMillis();
        // until returns quietly after 10 s, so the assertions that follow are what fail if no
        // toast appears.
        until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        ((TextView) login.findViewById(R.id.login_password)).setText("pass1234");
        // The correct password inside the 4 s window: await gives up after 1000 ms and returns the
        // current screen, so still being on LoginActivity shows no new screen opened.
        assertTrue(AppStart.await(AppStart.click(login, R.id.login_btn), 1000) instanceof LoginActivity);
        // One toast in total means the second click sent nothing and showed nothing.
        assertEquals("the retry within 4 s is dropped", 1, ShadowToast.shownToastCount());

        // Sleeps until 4.1 s after the first attempt, 100 ms past the window: if 1.2 s have
        // passed, it sleeps 2.9 s; if more than 4.1 s have passed, max clamps the sleep to 0.
        Thread.sleep(Math.max(0, sent + 4100 - System.currentTimeMillis()));
        // A third attempt outside the window logs in and reaches MainActivity.
        assertTrue(AppStart.await(AppStart.click(login, R.id.login_btn), 10000) instanceof MainActivity);
    }

    @Test
    public void aNewAccountRegistersAndLogsInButATakenNameIsRefused() throws Exception {
        // A name missing from DEFAULT_DATA registers, and the register screen then closes itself.
        RegisterActivity register = register("13900000009", "secret9");
        until(register::isFinishing);
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());

        // A name that DEFAULT_DATA already holds, with a different password.
        register = register("13800000001", "other");
        until(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open so the user can edit the form.
        assertFalse(register.isFinishing());

        // The new account works through the normal login.
        assertTrue(AppStart.logIn(guide, "13900000009", "secret9") instanceof MainActivity);
    }

    @Test
    public void aChangedPasswordIsStoredAndTheReloginAfter8hUsesIt() throws Exception {
        Activity main = AppStart.logIn(guide, "13800000001", "pass1234");
        // Each screen is opened with follow at 0 ms straight after its button's click.
        Activity settings = AppStart.follow(AppStart.click(main, R.id.setting), 0);
        Activity modify = AppStart.follow(AppStart.click(settings, R.id.modify_password), 0);
        // The modify-password screen fills in the account from the logged-in session.
        assertEquals("13800000001", ((TextView) modify.findViewById(R.id.register_account)).getText().toString());
        ((TextView) modify.findViewById(R.id.register_old_password)).setText("pass1234");
        ((TextView) modify.findViewById(R.id.register_password)).setText("pass9999");
        ((TextView) modify.findViewById(R.id.register_password_confirm)).setText("pass9999");
        AppStart.click(modify, R.id.register_btn);
        until(modify::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // Asks the server directly, so the check does not go through the app's stored password.
        assertFalse("the old password is refused", logsInAtStandIn("13800000001", "pass1234"));

        // Started again in a new process, the app restores the stored login with the new password.
        PhoneApplication app = (PhoneApplication) RuntimeEnvironment.getApplication();
        // Clears the app's static singletons before onCreate runs again, so onCreate rebuilds them
        // as a fresh process would.
        AppStart.newProcess();
        app.onCreate();
        // The stored login's time field serves as a marker: it changes only when the app logs in
        // again.
        String stored = app.getDbHelper().getLoginUser().get("time");
        Activity restarted = AppStart.launch(SplashActivity.class);
        assertTrue(restarted instanceof MainActivity);
        assertEquals("pass9999", app.session.password);
        // Lets any follow-up work from the restarted main screen run for 500 ms before the marker
        // is compared.
        AppStart.await(restarted, 500);
        assertEquals("a session younger than 8 h is not logged in again", stored, app.getDbHelper().getLoginUser().get("time"));

        // Eight hours on, the next main screen logs in again with it (the login stores a new time).
        app.session.timestamp = System.currentTimeMillis() - 9 * 3600 * 1000L;
        assertTrue(AppStart.launch(SplashActivity.class) instanceof MainActivity);
        // Waits for the new login to write a new time; the next line fails if it never does.
        until(() -> !stored.equals(app.getDbHelper().getLoginUser().get("time")));
        assertFalse(stored.equals(app.getDbHelper().getLoginUser().get("time")));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsCodeButNotWithAWrongOne() throws Exception {
        Activity login = AppStart.follow(AppStart.click(guide, R.id.guide_login_btn), 0);
        // The forgotten-password link reuses RegisterActivity, which the next line checks.
        Activity reset = AppStart.follow(AppStart.click(login, R.id.login_forget), 0);
        assertTrue(reset instanceof RegisterActivity);
        // With an empty account field, the code request is refused with a toast and nothing is
        // sent.
        AppStart.click(reset, R.id.register_get_code);
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        ((TextView) reset.findViewById(R.id.register_account)).setText("13800000001");
        AppStart.click(reset, R.id.register_get_code);
        // The code the server generated for the account is read straight from StandIns.fleet once
        // it exists.
        until(() -> StandIns.fleet.smsCode("13800000001") != null);
        String code = StandIns.fleet.smsCode("13800000001");
        ((TextView) reset.findViewById(R.id.register_password)).setText("pass4321");
        ((TextView) reset.findViewById(R.id.register_password_confirm)).setText("pass4321");
        ((TextView) reset.findViewById(R.id.register_code)).setText(code.equals("000000") ? "000001" : "000000");
        AppStart.click(reset, R.id.register_btn);
        until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The assertion repeats the wait's condition because until does not fail on timeout.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());

        ((TextView) reset.findViewById(R.id.register_code)).setText(code);
        // Same form, now with the real code.
        AppStart.click(reset, R.id.register_btn);
        until(reset::isFinishing);
        assertTrue(reset.isFinishing());
        ((TextView) login.findViewById(R.id.login_account)).setText("13800000001");
        ((TextView) login.findViewById(R.id.login_password)).setText("pass4321");
        // The login screen opened earlier is still there under the reset screen, so the new
        // password is typed into it.
        assertTrue(AppStart.await(AppStart.click(login, R.id.login_btn), 10000) instanceof MainActivity);
    }

    @Test
    public void afterLogoutTheNextStartLandsOnTheGuideAndABootStartsNoBleService() throws Exception {
        Activity main = AppStart.logIn(guide, "13800000001", "pass1234");
        // Before logout, a boot broadcast starts BleService.
        assertEquals("a boot after the login starts the BLE service", BleService.class.getName(), bootStartedService(main));
        Activity settings = AppStart.follow(AppStart.click(main, R.id.setting), 0);
        assertTrue(settings instanceof SettingActivity);
        AppStart.click(settings, R.id.un_login);
        // Logging out finishes the settings screen.
        assertTrue(settings.isFinishing());
        // After logout, the same broadcast starts no service.
        assertEquals(null, bootStartedService(settings));
        // With the login gone, the splash screen now lands on the guide screen.
        assertTrue(AppStart.launch(SplashActivity.class) instanceof GuideLoginActivity);
    }

    /** The service the boot receiver starts on BOOT_COMPLETED, or null. */
    private static String bootStartedService(Activity shown) {
        // Starting with follow drains any activity or service already queued, so the service read
        // below can only come from this broadcast.
        AppStart.follow(shown, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The class name of the first service started after the broadcast.
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Opens the register screen from the guide, puts the same password in both fields, submits,
     * and returns the screen so the caller can wait on its outcome.
     */
    private RegisterActivity register(String name, String password) {
        RegisterActivity register = (RegisterActivity) AppStart.follow(AppStart.click(guide, R.id.register_btn), 0);
        ((TextView) register.findViewById(R.id.register_account)).setText(name);
        ((TextView) register.findViewById(R.id.register_password)).setText(password);
        ((TextView) register.findViewById(R.id.register_password_confirm)).setText(password);
        AppStart.click(register, R.id.register_btn);
        return register;
    }

    /**
     * Posts the login JSON to the server directly and is true only if the reply body contains
     * "Success":true; an HTTP error status makes getInputStream throw, so the test fails instead
     * of getting false.
     */
    private static boolean logsInAtStandIn(String name, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(ServerSettings.url("https://www.fleet-platform.example/apis/AppUserApi/Login")).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write(("{\"UserName\":\"" + name + "\",\"Password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"Success\":true");
    }

    /**
     * Polls done every 20 ms for up to 10 s of wall-clock time, idling the main looper each round
     * so that results posted by the app's threads get run; it returns without error on timeout.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }
}
