package com.jaltato.huodicar.bean;

/**
 * Plain latitude and longitude pair.
 */
public class Coordinate {

    private double longitude;
    private double latitude;

    /**
     * The constructor takes latitude first, even though longitude is declared first.
     */
    public Coordinate(double latitude, double longitude) {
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
