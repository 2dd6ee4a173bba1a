/*
 * Shows the navigation view and the destination name on a second display. It ties the map view's
 * lifecycle to the presentation's: the view is created in onCreate, resumed on start, paused on
 * stop and destroyed on dismiss. The navigation mode can be set before or after onCreate, because
 * it is kept in mode and applied once the view exists.
 */
package com.jaltato.huodicar.views;

import android.app.Activity;
import android.app.Presentation;
import android.os.Bundle;
import android.view.Display;
import android.widget.TextView;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.services.help.Tip;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.utils.ScreenMirror;

/**
 * What ScreenMirror streams to the car's screen: shown on its virtual display, the running
 * navigation with the destination (ScreenMirror's tip) above it.
 */
public class DisplayPresentation extends Presentation {
    private AMapNaviView naviView;
    // the navigation view's mode: 0 car heading up, 1 north up
    private int mode = 0;

    public DisplayPresentation(Activity activity, Display display) {
        super(activity, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_presentation);
        naviView = findViewById(R.id.presentation_navi_view);
        naviView.onCreate(savedInstanceState);
        // Applies a mode that setMode stored before the view existed.
        naviView.setNaviMode(mode);
        Tip tip = ScreenMirror.getInstance().getTip();
        // Without a tip, the layout's own text stays in place.
        if (tip != null) {
            ((TextView) findViewById(R.id.presentation_tip)).setText(tip.getName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        naviView.onResume();
    }

    @Override
    protected void onStop() {
        naviView.onPause();
        super.onStop();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // dismiss can run before onCreate has built the view, while naviView is still null.
        if (naviView != null) {
            naviView.onDestroy();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (naviView != null) {
            naviView.setNaviMode(mode);
        }
    }
}
