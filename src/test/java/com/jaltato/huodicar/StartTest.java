/*
 * Drives the app from SplashActivity twice, first as a new user and then as a logged-in one. The
 * first launch lands on GuideLoginActivity with the privacy dialog, which is accepted, and a
 * second launch must show no new dialog. After logIn, launching SplashActivity again lands on
 * MainActivity, and assertTabShows clicks each bottom tab in turn and checks the fragment in
 * R.id.content_fragment.
 */
package com.jaltato.huodicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jaltato.huodicar.activitys.GuideLoginActivity;
import com.jaltato.huodicar.activitys.MainActivity;
import com.jaltato.huodicar.activitys.SplashActivity;
import com.jaltato.huodicar.fragments.GuideBindingFragment;
import com.jaltato.huodicar.fragments.MineFragment;
import com.jaltato.huodicar.fragments.NavigationFragment;
import com.jaltato.huodicar.fragments.ShoppingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** The start, both routes: a new user lands on the guide screen, a logged-in one on the main screen with its tabs. */
public class StartTest extends AppTest {

    @Test
    public void newUserGetsTheGuideThenAfterLoginTheMainScreenWithItsTabs() throws Exception {
        AppStart.startStandIns(StandIns.DEFAULT_DATA);
        Activity guide = AppStart.launch(SplashActivity.class);
        assertTrue(guide instanceof GuideLoginActivity);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue("privacy dialog on first run", privacy != null && privacy.isShowing());
        // Confirming must close the dialog, and the acceptance must still hold at the relaunch
        // below.
        privacy.findViewById(R.id.dialog_confirm_btn).performClick();
        assertFalse(privacy.isShowing());

        guide = AppStart.launch(SplashActivity.class);
        assertTrue(guide instanceof GuideLoginActivity);
        // This compares identity: had the relaunch shown a privacy dialog, the latest dialog would
        // be a new object, not the accepted one.
        assertTrue("no privacy dialog once accepted", ShadowDialog.getLatestDialog() == privacy);

        // logIn returns the screen the login ends on, which here must be MainActivity.
        assertTrue(AppStart.logIn(guide, "13800000001", "pass1234") instanceof MainActivity);
        // With the login kept, the same launch now skips the guide.
        Activity main = AppStart.launch(SplashActivity.class);
        assertTrue(main instanceof MainActivity);
        assertTabShows(main, R.id.navigation, NavigationFragment.class);
        assertTabShows(main, R.id.locus, ShoppingFragment.class);
        assertTabShows(main, R.id.mine, MineFragment.class);
        // The car_condition tab shows GuideBindingFragment for this user.
        assertTabShows(main, R.id.car_condition, GuideBindingFragment.class);
    }

    /**
     * Each call clicks the tab, lets AppStart.follow handle what the click started, and reads the
     * fragment now in R.id.content_fragment. The exact class is required, and both the fragment
     * and its view must be visible, so a fragment that was added but left hidden fails.
     */
    private static void assertTabShows(Activity main, int tab, Class<? extends Fragment> type) {
        AppStart.follow(AppStart.click(main, tab), 500);
        Fragment shown = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertEquals(type, shown.getClass());
        assertTrue(shown.isVisible() && shown.getView().isShown());
    }
}
