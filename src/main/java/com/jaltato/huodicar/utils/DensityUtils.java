package com.jaltato.huodicar.utils;

import android.content.Context;

public class DensityUtils {

    public static int dp2px(Context context, double dp) {
        return DisplayUtils.dpToPx(context, (float) dp);
    }

    public static int dip2px(Context context, double dp) {
        return dp2px(context, dp);
    }

    /**
     * Screen density in dots per inch (densityDpi, e.g. 480 for xxhdpi), not the scale factor.
     */
    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
