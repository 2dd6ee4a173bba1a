package com.jaltato.huodicar.bean;

/**
 * Plain latitude and longitude pair.
 */
public class Coordinate {

    private double longitude;
    private double latitude;

    /**
     * The constructor takes longitude first, in the order the fields are declared and the fence
     * screens pass them.
     */
    public Coordinate(double longitude, double latitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
