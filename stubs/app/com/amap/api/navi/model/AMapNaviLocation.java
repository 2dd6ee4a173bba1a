// Stand-in for AMap's AMapNaviLocation (the real SDK does not run under Robolectric): the engine's position along the route, sent to onLocationChange.
package com.amap.api.navi.model;

public class AMapNaviLocation {
    private final NaviLatLng coord;
    private final float bearing;
    private final double altitude;

    public AMapNaviLocation(NaviLatLng coord, float bearing, double altitude) {
        this.coord = coord;
        this.bearing = bearing;
        this.altitude = altitude;
    }

    public NaviLatLng getCoord() {
        return coord;
    }

    /** Degrees clockwise from north. */
    public float getBearing() {
        return bearing;
    }

    public double getAltitude() {
        return altitude;
    }
}
