/*
 * Builds and parses the body of message 0x8B11, which is nothing but a run of device ids, each a
 * big-endian 4-byte int. encode writes deviceList in order, and decode reads whole 4-byte groups
 * back into deviceList. The same list is shared by the constructor, the setter, encode and decode.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class P_PlatformCheckDevice extends BaseBean {
    private int deviceId;
    /**
     * Ids in wire order; decode creates it only when it is null, so decoding into an instance that
     * already holds a list appends to it.
     */
    private List<Integer> deviceList;

    public P_PlatformCheckDevice() {
    }

    public P_PlatformCheckDevice(byte[] pData) {
        decode(pData);
    }

    public P_PlatformCheckDevice(List<Integer> deviceList) {
        this.deviceList = deviceList;
    }

    @Override
    public byte[] encode() {
        byte[] tResult = null;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);

        try {
            // Each id becomes 4 bytes, so [1, 258] encodes to 00 00 00 01 00 00 01 02, and an
            // empty list gives a zero-length array.
            for (Integer deviceId : deviceList) {
                dOut.writeInt(deviceId);
            }
            dOut.flush();
            // If an IOException is caught, tResult is never set and encode returns null.
            tResult = bOut.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bOut.close();
                dOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tResult;
    }

    @Override
    public Object decode(byte[] tData) {
        ByteArrayInputStream bIn = new ByteArrayInputStream(tData);
        DataInputStream dIn = new DataInputStream(bIn);

        try {
            if (deviceList == null) {
                deviceList = new ArrayList<>();
            }
            // each device id takes 4 bytes
            int length = tData.length / 4;
            for (int i = 0; i < length; i++) {
                // deviceId only ever holds the most recently decoded id.
                deviceId = dIn.readInt();
                deviceList.add(deviceId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bIn.close();
                dIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    @Override
    public int getMessageId() {
        return 0x8B11;
    }

    @Override
    public int getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public String getSmsPhonenumber() {
        return this.smsPhonenumber;
    }

    @Override
    public int getTcpId() {
        return this.tcpId;
    }

    @Override
    public int getTransportId() {
        return this.transportId;
    }

    @Override
    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public void setSmsPhonenumber(String smsPhonenumber) {
        this.smsPhonenumber = smsPhonenumber;
    }

    @Override
    public void setTcpId(int tcpId) {
        this.tcpId = tcpId;
    }

    @Override
    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    public List<Integer> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<Integer> deviceList) {
        this.deviceList = deviceList;
    }
}
