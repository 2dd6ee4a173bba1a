// Stands in for the JieLi OTA SDK's OTA configuration (options and firmware file path).
package com.jieli.jl_bt_ota.model;

public class a_2 {
    private int priority;
    private boolean reconnect;
    private boolean deviceAuth;
    private int mtu = 20;
    private boolean changeMtu;
    private int intervalMs;
    private boolean server;
    private String filePath;

    public a_2() {
    }

    /** Connection priority. */
    public void u(int priority) {
        this.priority = priority;
    }

    /** Whether to reconnect. */
    public void A(boolean reconnect) {
        this.reconnect = reconnect;
    }

    /** Whether the device is authenticated first. */
    public void y(boolean deviceAuth) {
        this.deviceAuth = deviceAuth;
    }

    /** MTU. */
    public void s(int mtu) {
        this.mtu = mtu;
    }

    /** Whether the MTU is changed. */
    public void t(boolean changeMtu) {
        this.changeMtu = changeMtu;
    }

    /** Interval in ms. */
    public void o(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    /** Whether this side is the server. */
    public void z(boolean server) {
        this.server = server;
    }

    /** Firmware file path (same field as setFilePath). */
    public void r(String filePath) {
        this.filePath = filePath;
    }

    /** Firmware file path (same field as r). */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMtu() {
        return mtu;
    }
}
