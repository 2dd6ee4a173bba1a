package com.jaltato.huodicar.bean;

/**
 * Trip statistics. Times are longs and distances are doubles. Speeds are floats and every one
 * starts at 0.
 */
public class TripStatistics {

    /**
     * startTime is stored as a long, but getStartTime returns it widened to double.
     */
    private long startTime = 0;
    /**
     * duration and idleTime have no initializer, so they also start at 0.
     */
    private long duration;
    private double altitude = 0;
    private float avgSpeed = 0;
    private float maxSpeed = 0;
    private float minSpeed = 0;
    /**
     * distance and totalDistance are separate fields. This class never derives one from the other.
     */
    private double distance = 0;
    private double totalDistance = 0;
    private long idleTime;
    private long pauseTime = 0;
    private long lastTime = 0;
    private long endTime = 0;

    public long getIdleTime() {
        return idleTime;
    }

    public TripStatistics() {
    }

    /**
     * The return type is double. A long value above 2^53 loses precision when widened.
     */
    public double getStartTime() {
        return startTime;
    }

    public double getDistance() {
        return distance;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public long getLastTime() {
        return lastTime;
    }

    public long getDuration() {
        return duration;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
    }
}
