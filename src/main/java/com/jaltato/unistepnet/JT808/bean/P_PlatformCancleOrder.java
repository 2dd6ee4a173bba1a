/*
 * Encodes and decodes a 4-byte body holding one business id as a big-endian int, for message
 * 0x8B08. The byte[] constructor decodes at once, and decode returns the concrete type so its
 * result needs no cast.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 平台取消指令
 */
public class P_PlatformCancleOrder extends BaseBean {

    /**
     * All 32 bits are kept, so ids above 0x7FFFFFFF read back as negative values but encode to the
     * same bytes.
     */
    private int businessId;

    @Override
    public byte[] encode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // The body is always 4 bytes; for example, 258 becomes 00 00 01 02.
            dos.writeInt(businessId);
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
        // Reached only after an IOException.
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
    public void setSmsPhonenumber(String phoneNumber) {
        this.smsPhonenumber = phoneNumber;
    }

    @Override
    public void setTcpId(int tcpId) {
        this.tcpId = tcpId;
    }

    @Override
    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    public int getBusinessId() {
        return businessId;
    }

    @Override
    public P_PlatformCancleOrder decode(byte[] bytes) {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // A body shorter than 4 bytes throws an EOFException that is caught here and leaves
            // businessId unchanged; bytes after the first 4 are ignored.
            businessId = dis.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bis.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public P_PlatformCancleOrder(byte[] bytes) {
        decode(bytes);
    }

    public P_PlatformCancleOrder() {
    }

    @Override
    public int getMessageId() {
        return 0x8B08;
    }
}
