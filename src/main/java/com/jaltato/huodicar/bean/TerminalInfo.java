/*
 * Describes one terminal with its id, name, number, status code, online flag and type, along with
 * a FenceConfig, tag strings and an array of DeviceGroup entries. Nested objects and arrays are
 * held by reference, so changes made through a getter's result show in this object.
 */
package com.jaltato.huodicar.bean;

public class TerminalInfo {

    private String terminalId;
    private String terminalName;
    private String terminalNo;

    /**
     * Int code kept as given; the code here gives its values no meaning.
     */
    private int status;
    private boolean online;         // 设备是否在线
    private int type;
    private FenceConfig fence;
    private String[] tags;
    private DeviceGroup[] devices;

    /**
     * Arguments put devices before tags, opposite to the field order; swapping those two arrays
     * does not compile, since their element types differ. The fence and the arrays are not
     * checked, so null is stored as it is.
     */
    public TerminalInfo(String terminalId, String terminalName, String terminalNo, int status, boolean online, int type, FenceConfig fence, DeviceGroup[] devices, String[] tags) {
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        this.terminalNo = terminalNo;
        this.status = status;
        this.online = online;
        this.type = type;
        this.fence = fence;
        this.devices = devices;
        this.tags = tags;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public int getStatus() {
        return status;
    }

    public FenceConfig getFence() {
        return fence;
    }

    public int getType() {
        return type;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public DeviceGroup[] getDevices() {
        return devices;
    }

    public String[] getTags() {
        return tags;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public boolean isOnline() {
        return online;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFence(FenceConfig fence) {
        this.fence = fence;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public void setDevices(DeviceGroup[] devices) {
        this.devices = devices;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
