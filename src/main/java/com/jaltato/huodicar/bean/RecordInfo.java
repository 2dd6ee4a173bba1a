/*
 * Carries one record in either of two shapes. One is a named entry with address, owner, creation
 * time, code and remark; the other is a device entry with device id, code and status. Only code is
 * shared between the shapes, and serial is filled solely by its setter.
 */
package com.jaltato.huodicar.bean;

public class RecordInfo {
    private String name;
    private String address;
    private String owner;
    /**
     * Boxed Long, so it can be null, as it is after the empty or three-argument constructor;
     * unboxing getCreateTime() into a long then throws NullPointerException.
     */
    private Long createTime;
    private String code;
    private String remark;

    private String serial;
    private String deviceId;
    private String status;

    public RecordInfo() {
    }

    /**
     * Leaves serial, deviceId and status null.
     */
    public RecordInfo(String name, String address, String owner, Long createTime, String code, String remark) {
        this.name = name;
        this.address = address;
        this.owner = owner;
        this.createTime = createTime;
        this.code = code;
        this.remark = remark;
    }

    /**
     * Fills deviceId, code and status only; name, address, owner, createTime, remark and serial
     * stay null.
     */
    public RecordInfo(String deviceId, String code, String status) {
        this.deviceId = deviceId;
        this.code = code;
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public String getCode() {
        return code;
    }

    public String getOwner() {
        return owner;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public String getSerial() {
        return serial;
    }

    public String getStatus() {
        return status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
