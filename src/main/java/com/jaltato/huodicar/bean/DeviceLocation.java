/*
 * Carries one terminal's identity (id, name, imei, type) together with an address and a
 * latitude/longitude pair. Values come in through the seven-argument constructor or through
 * setters after the empty one.
 */
package com.jaltato.huodicar.bean;

public class DeviceLocation {
    private String terminalId;
    private String name;
    private String imei;
    /**
     * An int code stored as given; the code here attaches no meaning to its values.
     */
    private int type;
    private String address;
    private double latitude;
    private double longitude;

    /**
     * Latitude comes before longitude here; swapping the two doubles compiles without error and
     * silently places the device elsewhere.
     */
    public DeviceLocation(String terminalId, String name, String imei, int type, String address, double latitude, double longitude) {
        this.terminalId = terminalId;
        this.name = name;
        this.imei = imei;
        this.type = type;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getImei() {
        return imei;
    }

    public int getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Leaves every string null, type 0 and both coordinates 0.0 until setters fill them.
     */
    public DeviceLocation() {
    }
}
