/*
 * Holds trip figures as mutable fields: start, end and last times, duration, idle and pause time,
 * distance and total distance, altitude, and average, maximum and minimum speed. It also keeps
 * per-day, per-week and per-month totals, each with its own update time. No method derives one
 * field from another, so callers must keep related values such as duration and the start and end
 * times consistent themselves. Every field starts at zero.
 */
package com.jaltato.huodicar.bean;

public class TripStatistics {

    /**
     * Stored as a long but read back through getStartTime as a double.
     */
    private long startTime = 0;
    /**
     * With idleTime, the only field without an explicit initializer; Java still starts both at 0.
     */
    private long duration;
    private double altitude = 0;
    /**
     * Trip speeds are floats while the period maxima below are doubles, so copying a period
     * maximum into setMaxSpeed needs an explicit cast.
     */
    private float avgSpeed = 0;
    private float maxSpeed = 0;
    private float minSpeed = 0;
    /**
     * The code keeps distance and totalDistance apart and never adds one into the other.
     */
    private double distance = 0;
    private double totalDistance = 0;
    private long idleTime;
    private long pauseTime = 0;
    private long lastTime = 0;
    private long endTime = 0;

    /**
     * Day, week and month ride totals with the time each was last computed (CyclingStatistics).
     */
    private float dayDistance = 0;
    /**
     * Period durations and update times are longs; the code sets no unit, so callers must agree on
     * one.
     */
    private long dayDuration = 0;
    private double dayMaxSpeed = 0;
    /**
     * Each period's update time is a separate field that nothing here compares with the current
     * time, so stale totals stay until a caller overwrites them.
     */
    private long dayUpdateTime = 0;
    private float weekDistance = 0;
    private long weekDuration = 0;
    private double weekMaxSpeed = 0;
    private long weekUpdateTime = 0;
    private float monthDistance = 0;
    private long monthDuration = 0;
    private double monthMaxSpeed = 0;
    private long monthUpdateTime = 0;

    public long getIdleTime() {
        return idleTime;
    }

    public TripStatistics() {
    }

    /**
     * Widens the long field to a double, which is exact for values up to 2^53; the setter takes a
     * long, so reading and writing use different types.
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

    /**
     * dayDistance is a float while distance and totalDistance are doubles, so storing a trip
     * distance here needs a cast and keeps only about seven significant digits.
     */
    public float getDayDistance() {
        return dayDistance;
    }

    public void setDayDistance(float dayDistance) {
        this.dayDistance = dayDistance;
    }

    public long getDayDuration() {
        return dayDuration;
    }

    public void setDayDuration(long dayDuration) {
        this.dayDuration = dayDuration;
    }

    public double getDayMaxSpeed() {
        return dayMaxSpeed;
    }

    public void setDayMaxSpeed(double dayMaxSpeed) {
        this.dayMaxSpeed = dayMaxSpeed;
    }

    public long getDayUpdateTime() {
        return dayUpdateTime;
    }

    public void setDayUpdateTime(long dayUpdateTime) {
        this.dayUpdateTime = dayUpdateTime;
    }

    public float getWeekDistance() {
        return weekDistance;
    }

    public void setWeekDistance(float weekDistance) {
        this.weekDistance = weekDistance;
    }

    public long getWeekDuration() {
        return weekDuration;
    }

    public void setWeekDuration(long weekDuration) {
        this.weekDuration = weekDuration;
    }

    public double getWeekMaxSpeed() {
        return weekMaxSpeed;
    }

    public void setWeekMaxSpeed(double weekMaxSpeed) {
        this.weekMaxSpeed = weekMaxSpeed;
    }

    public long getWeekUpdateTime() {
        return weekUpdateTime;
    }

    public void setWeekUpdateTime(long weekUpdateTime) {
        this.weekUpdateTime = weekUpdateTime;
    }

    public float getMonthDistance() {
        return monthDistance;
    }

    public void setMonthDistance(float monthDistance) {
        this.monthDistance = monthDistance;
    }

    public long getMonthDuration() {
        return monthDuration;
    }

    public void setMonthDuration(long monthDuration) {
        this.monthDuration = monthDuration;
    }

    public double getMonthMaxSpeed() {
        return monthMaxSpeed;
    }

    public void setMonthMaxSpeed(double monthMaxSpeed) {
        this.monthMaxSpeed = monthMaxSpeed;
    }

    public long getMonthUpdateTime() {
        return monthUpdateTime;
    }

    public void setMonthUpdateTime(long monthUpdateTime) {
        this.monthUpdateTime = monthUpdateTime;
    }
}
