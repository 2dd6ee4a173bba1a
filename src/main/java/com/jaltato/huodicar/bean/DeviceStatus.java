/*
 * Holds a vehicle's live state, speed, heading and label as public fields, with state codes 1, 2
 * and 3 as static constants.
 */
package com.jaltato.huodicar.bean;

public class DeviceStatus {

    public static int STATE_IDLE = 1;
    public static int STATE_ACTIVE = 2;
    public static int STATE_ALARM = 3;

    public int state = STATE_IDLE;  // 车辆当前状态
    public int speed;               // 车辆当前速度
    public String label;
    public int direction;           // 车辆当前行驶方向

    public DeviceStatus() {
    }

    /**
     * Takes direction before label, unlike the field order.
     */
    public DeviceStatus(int state, int speed, int direction, String label) {
        this.state = state;
        this.speed = speed;
        this.label = label;
        this.direction = direction;
    }
}
