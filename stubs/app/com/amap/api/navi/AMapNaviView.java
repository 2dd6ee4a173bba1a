// Stand-in for AMap's AMapNaviView (the real SDK does not run under Robolectric): a plain FrameLayout that draws (so subclasses' onDraw runs) and keeps its options, mode and listener; the lifecycle calls are plain.
package com.amap.api.navi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AMapNaviView extends FrameLayout {
    private AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();
    private int naviMode;
    private AMapNaviViewListener viewListener;

    public AMapNaviView(Context context) {
        this(context, (AttributeSet) null);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AMapNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The AMap view renders the map and route; this stub only paints a flat colour.
        setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE0));
        setWillNotDraw(false);
    }

    public AMapNaviView(Context context, AMapNaviViewOptions options) {
        this(context, (AttributeSet) null);
        viewOptions = options;
    }

    public AMapNaviViewOptions getViewOptions() {
        return viewOptions;
    }

    public void setViewOptions(AMapNaviViewOptions options) {
        viewOptions = options;
    }

    /** 0 = car heading up, 1 = north up. */
    public void setNaviMode(int mode) {
        naviMode = mode;
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        viewListener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
