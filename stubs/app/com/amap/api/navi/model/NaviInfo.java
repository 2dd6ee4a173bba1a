// Stand-in for AMap's NaviInfo (the real SDK does not run under Robolectric): one guidance update: the turn icon type and the distance and time left.
package com.amap.api.navi.model;

import android.graphics.Bitmap;

public class NaviInfo {
    /** AMap's icon type for going straight on. */
    public static final int ICON_STRAIGHT = 9;

    private final int iconType;
    private final int curStepRetainDistance;
    private final int pathRetainTime;

    public NaviInfo(int iconType, int curStepRetainDistance, int pathRetainTime) {
        this.iconType = iconType;
        this.curStepRetainDistance = curStepRetainDistance;
        this.pathRetainTime = pathRetainTime;
    }

    public int getIconType() {
        return iconType;
    }

    /** Metres left in the current step (the whole straight route here). */
    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }

    /** Seconds left to the destination. */
    public int getPathRetainTime() {
        return pathRetainTime;
    }

    /** The plain engine draws no turn picture. */
    public Bitmap getIconBitmap() {
        return null;
    }
}
