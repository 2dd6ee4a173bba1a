/*
 * Holds one location sample as a mutable bean: position, speed and direction, alarm and status
 * integers, two time strings, an optional raw byte block, a message id and a serial number. Each
 * field has a plain setter and getter with no validation, so any value, including NaN or a null
 * string, is stored as given. The replenishment task reads the id, alarm, state and the five
 * numeric fields to build report records.
 */
package app.location.model;

import java.util.Arrays;

public class LocationMessage {

    private int messageId;
    private int serialNumber;
    /**
     * Kept as free text; neither time string is parsed or checked for format here, and both
     * default to null.
     */
    private String uploadTime;

    private int alarmFlag; // T_LocationReport.setAlarmFlag(alarmFlag);
    private int state; // T_LocationReport.setStatus(state);

    /**
     * Stored as doubles, but speed and direction are narrowed to float when copied into a report,
     * so a speed of 12.3456789 keeps only about seven significant digits.
     */
    private double latitude; // T_LocationReport.setLatitude(latitude);
    private double longitude; // T_LocationReport.setLongitude(longitude);
    private double elevation; // T_LocationReport.setElevation(elevation);
    private double speed; // T_LocationReport.setSpeed(speed);
    private double direction; // T_LocationReport.setDirection(direction);

    private String time;
    /**
     * Stored by reference: the setter keeps the caller's array and the getter returns that same
     * array, so later edits to it change this message.
     */
    private byte[] additionalInfo;

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setAlarmFlag(int alarmFlag) {
        this.alarmFlag = alarmFlag;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAdditionalInfo(byte[] additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public int getAlarmFlag() {
        return alarmFlag;
    }

    public int getState() {
        return state;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public double getSpeed() {
        return speed;
    }

    public double getDirection() {
        return direction;
    }

    public String getTime() {
        return time;
    }

    public byte[] getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public String toString() {
        return "LocationMessage{" +
                "id=" + messageId +
                ", serialNumber=" + serialNumber +
                ", uploadTime='" + uploadTime + '\'' +
                ", alarmFlag=" + alarmFlag +
                ", state=" + state +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", speed=" + speed +
                ", direction=" + direction +
                ", elevation=" + elevation +
                ", time='" + time + '\'' +
                ", additionalInfo=" + Arrays.toString(additionalInfo) +
                '}';
    }
}
