/*
 * Holds one map point as a latitude/longitude pair of doubles, both 0.0 after the empty
 * constructor; the two-argument constructor takes latitude first.
 */
package com.jaltato.huodicar.bean;

/**
 * 地图质点
 */
public class MapPoint {
    private double lat;
    private double lng;

    public MapPoint() {
    }

    public MapPoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }
}
