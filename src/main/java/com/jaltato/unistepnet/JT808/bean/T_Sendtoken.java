/*
 * Builds the body of message 0x0102 and reads a reply value, with the two directions using
 * different fields. encode writes only the token, converted by BcdUtil.stringToBytes with the
 * "GBK" charset. decode reads only a two-byte value into pSerialNumber and never touches token.
 * The header values (serialNumber, smsPhonenumber, tcpId, transportId) are inherited from BaseBean
 * and passed through the overridden getters and setters.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class T_Sendtoken extends BaseBean {
    private String token;
    private int pSerialNumber;

    @Override
    public byte[] encode() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buffer);
        try {
            // The token bytes form the whole body, with no length prefix or terminator, so a
            // reader has to take the rest of the body as the token.
            dos.write(BcdUtil.stringToBytes(token,"GBK"));
            dos.flush();
            // On success the array is returned here. If an IOException occurs, it is printed and
            // the method falls through to return null.
            return buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                buffer.close();
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public int getMessageId() {
        return 0x0102;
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

    @Override
    public T_Sendtoken decode(byte[] message) {
        ByteArrayInputStream bais = new ByteArrayInputStream(message);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // Reads the first two bytes as a big-endian unsigned value from 0 to 65535, so bytes
            // 0x01 0x2C give 300. With fewer than two bytes, the exception is caught and printed,
            // and pSerialNumber keeps its previous value.
            pSerialNumber = dis.readUnsignedShort();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bais.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns the same instance it just filled, not a new object, even when reading failed.
        return this;
    }

    public String getToken() {
        return token;
    }

    public int getPSerialNumber() {
        return pSerialNumber;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPSerialNumber(int pSerialNumber) {
        this.pSerialNumber = pSerialNumber;
    }
}
