/*
 * Sums up one trip: vehicle plate, driver name and phone, company, start and end coordinates,
 * distance and duration. All are set through the ten-argument constructor or through setters.
 */
package com.jaltato.huodicar.bean;

public class TripSummary {

    private String plate;       // 车牌号
    private String driver;      // 司机姓名
    private String phone;       // 司机电话
    private String company;     // 公司

    /**
     * Coordinates are doubles, latitude before longitude for both ends, matching the constructor's
     * argument order.
     */
    private double startLat;    // 纬度
    private double startLng;    // 经度
    private double endLat;      // 最终地点
    private double endLng;      // 终点经度
    private double distance;    // 距离
    /**
     * A double, unlike the long durations in TripStatistics; the code fixes no unit for it or for
     * distance.
     */
    private double duration;    // 时长

    /**
     * Leaves all strings null and every number 0.0 until setters fill them.
     */
    public TripSummary() {
    }


    /**
     * Takes six doubles in a row after the four strings: start latitude, start longitude, end
     * latitude, end longitude, distance, duration. Swapping any two compiles and silently stores
     * the wrong values.
     */
    public TripSummary(String plate, String driver, String phone, String company, double startLat, double startLng, double endLat, double endLng, double distance, double duration) {
        this.plate = plate;
        this.driver = driver;
        this.phone = phone;
        this.company = company;
        this.startLat = startLat;
        this.startLng = startLng;
        this.endLat = endLat;
        this.endLng = endLng;
        this.distance = distance;
        this.duration = duration;
    }

    public double getEndLng() {
        return endLng;
    }

    public double getEndLat() {
        return endLat;
    }

    public String getCompany() {
        return company;
    }

    public String getDriver() {
        return driver;
    }

    public double getDuration() {
        return duration;
    }

    public double getDistance() {
        return distance;
    }

    public String getPlate() {
        return plate;
    }

    public double getStartLng() {
        return startLng;
    }

    public double getStartLat() {
        return startLat;
    }

    public String getPhone() {
        return phone;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
