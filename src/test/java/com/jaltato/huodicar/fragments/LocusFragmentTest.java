package com.jaltato.huodicar.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jaltato.huodicar.AppStart;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.LocusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

/** The message records (LocusActivity type 1, as the dashboard opens them) survive the screen being recreated, as on a rotation. */
public class LocusFragmentTest extends AppTest {

    @Test
    public void theRecordsScreenIsRecreatedWithItsPage() throws Exception {
        AppStart.startStandIns(StandIns.DEFAULT_DATA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocusActivity.class).putExtra("type", 1);
        ActivityController<LocusActivity> screen = Robolectric.buildActivity(LocusActivity.class, intent).setup();

        // recreate runs the full destroy and create cycle, and fragments are restored from the
        // saved state.
        screen.recreate();
        Fragment records = screen.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertEquals(LocusFragment.class, records.getClass());
        // The locus button must still be GONE after the restore, as the type 1 screen shows it.
        assertEquals(View.GONE, records.getView().findViewById(R.id.locus_btn).getVisibility());
    }
}
