/*
 * Builds the body of message 0x0500. It writes responseSerialNumber as two big-endian bytes and
 * then appends the bytes produced by the held T_LocationReport's own encode. Both fields are
 * private with no setters, so they can only be filled through the two-argument constructor. decode
 * returns null and parses nothing.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 车辆控制应答 0x0500
 */
public class T_VehicleControlAns extends BaseBean {
    /**
     * 应答流水号
     */
    private int responseSerialNumber;
    /**
     * 当前位置信息
     */
    private T_LocationReport locationReport;

    @Override
    public int getMessageId() {
        return 0x0500;
    }

    @Override
    public byte[] encode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeShort writes the low 16 bits big-endian, so 300 becomes 0x01 0x2C and 70000
            // (0x11170) becomes 0x11 0x70.
            dos.writeShort(responseSerialNumber);
            // The location report is encoded fresh on each call. A null locationReport throws
            // NullPointerException, which the IOException catch does not handle.
            dos.write(locationReport.encode());
            dos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public int getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getSmsPhonenumber() {
        return smsPhonenumber;
    }

    @Override
    public int getTcpId() {
        return tcpId;
    }

    @Override
    public int getTransportId() {
        return transportId;
    }

    @Override
    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public void setSmsPhonenumber(String smsNumber) {
        this.smsPhonenumber = smsNumber;
    }

    @Override
    public void setTcpId(int tcpId) {
        this.tcpId = tcpId;
    }

    @Override
    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    /**
     * Leaves locationReport null and responseSerialNumber 0, so encode cannot complete on an
     * instance built this way.
     */
    public T_VehicleControlAns() {
        super();
    }

    /**
     * Keeps a reference to the given report rather than its bytes, so changes made to that report
     * before encode appear in the output.
     */
    public T_VehicleControlAns(int responseSerialNumber, T_LocationReport locationReport) {
        super();
        this.responseSerialNumber = responseSerialNumber;
        this.locationReport = locationReport;
    }

    @Override
    public Object decode(byte[] message) {
        return null;
    }
}
