/*
 * Defines a fence by a radius and an array of Coordinate points, applied to the terminals listed
 * in terminalIds.
 */
package com.jaltato.huodicar.bean;

public class FenceConfig {

    private String[] terminalIds;
    private double radius;
    private Coordinate[] points;

    /**
     * Stores both arrays as given, and the getters return them as they are, so callers share one
     * array; a null array stays null.
     */
    public FenceConfig(String[] terminalIds, double radius, Coordinate[] points) {
        this.terminalIds = terminalIds;
        this.radius = radius;
        this.points = points;
    }

    public String[] getTerminalIds() {
        return terminalIds;
    }

    public Coordinate[] getPoints() {
        return points;
    }

    public double getRadius() {
        return radius;
    }

    public void setTerminalIds(String[] terminalIds) {
        this.terminalIds = terminalIds;
    }

    public void setPoints(Coordinate[] points) {
        this.points = points;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
