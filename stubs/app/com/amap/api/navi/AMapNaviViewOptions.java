// Stand-in for AMap's AMapNaviViewOptions (the real SDK does not run under Robolectric): the navigation view's display switches; the stand-in keeps them.
package com.amap.api.navi;

/**
 * Nothing here reads these values back, so no switch has any effect, unlike the AMap view, which
 * applies them to its display.
 */
public class AMapNaviViewOptions {
    private boolean autoDrawRoute = true;
    private boolean afterRouteAutoGray;
    private boolean autoDisplayOverview;
    private boolean autoNaviViewNightMode;
    private boolean autoLockCar = true;
    private boolean laneInfoShow = true;
    private boolean sensorEnable;
    private boolean settingMenuEnabled = true;
    private boolean layoutVisible = true;
    private boolean trafficLine = true;

    public void setAutoDrawRoute(boolean value) {
        autoDrawRoute = value;
    }

    public void setAfterRouteAutoGray(boolean value) {
        afterRouteAutoGray = value;
    }

    public void setAutoDisplayOverview(boolean value) {
        autoDisplayOverview = value;
    }

    public void setAutoNaviViewNightMode(boolean value) {
        autoNaviViewNightMode = value;
    }

    public void setAutoLockCar(boolean value) {
        autoLockCar = value;
    }

    public void setLaneInfoShow(boolean value) {
        laneInfoShow = value;
    }

    public void setSensorEnable(boolean value) {
        sensorEnable = value;
    }

    public void setSettingMenuEnabled(boolean value) {
        settingMenuEnabled = value;
    }

    public void setLayoutVisible(boolean value) {
        layoutVisible = value;
    }

    public void setTrafficLine(boolean value) {
        trafficLine = value;
    }
}
