package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 位置信息汇报 (0x0200) 数据体, also the location part of the 0x0201, 0x0202, 0x0203 and 0x0500
 * bodies.
 */
public class T_LocationReport implements Serializable {
    private int alarmFlag;
    private int status;
    /** 度 */
    private double latitude;
    private double longitude;
    /** 米 */
    private double elevation;
    /** km/h */
    private float speed;
    /** 0-359，正北为 0，顺时针 */
    private float direction;

    public void setAlarmFlag(int alarmFlag) {
        this.alarmFlag = alarmFlag;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    /**
     * 28 bytes: alarm flag DWORD, status DWORD, latitude and longitude DWORD in 1e-6 degrees,
     * elevation WORD in m, speed WORD in 0.1 km/h, direction WORD, then the time of this call as
     * BCD[6].
     */
    public byte[] encode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(alarmFlag);
            dos.writeInt(status);
            dos.writeInt((int) Math.round(latitude * 1000000));
            dos.writeInt((int) Math.round(longitude * 1000000));
            dos.writeShort((int) Math.round(elevation));
            dos.writeShort(Math.round(speed * 10));
            dos.writeShort(Math.round(direction));
            dos.write(BcdUtil.timeToBcd(System.currentTimeMillis()));
            dos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] toBytes() {
        return encode();
    }
}
