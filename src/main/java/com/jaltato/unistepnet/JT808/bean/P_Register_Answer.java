/*
 * Parses the registration answer, message 0x8100. Its body is a 2-byte unsigned platform serial
 * number, a 1-byte result and, only when the result is 0, GBK text filling the rest of the body.
 * That text is kept in the static token, so every instance sees the value from the last successful
 * answer. encode is not implemented and returns null.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class P_Register_Answer extends BaseBean {
    /**
     * Stays -1 when decoding fails before the result byte, a value no unsigned byte read can
     * produce.
     */
    private int result = -1;
    private int pSerialNumber;
    /**
     * Static, so setToken on any instance or any result-0 answer overwrites it for all instances,
     * and a nonzero result leaves the previous token in place.
     */
    public static String token;

    public P_Register_Answer(byte[] pData) {
        decode(pData);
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

    @Override
    public byte[] encode() {
        //未实现
        return null;
    }

    @Override
    public P_Register_Answer decode(byte[] tData) {
        ByteArrayInputStream bIn = new ByteArrayInputStream(tData);
        DataInputStream dIn = new DataInputStream(bIn);
        try {
            /**平台流水号*/
            pSerialNumber = dIn.readUnsignedShort();  //平台流水号 2byte
            /**返回结果*/
            result = dIn.readUnsignedByte(); //返回结果 1byte
            if (result == 0) {
                // The token is whatever follows the 3-byte header: a 13-byte body gives 10 token
                // bytes, and a 3-byte body gives an empty array.
                byte[] data = new byte[tData.length - 3];
                dIn.read(data);
                token = BcdUtil.bytesToString(data, "GBK");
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
    public String toString() {
        return "P_Register_Answer{" +
                "pSerialNumber=" + pSerialNumber +
                ", token='" + token + '\'' +
                ", result=" + result +
                '}';
    }

    @Override
    public int getMessageId() {
        return 0X8100;
    }

    public int getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }

    public int getPSerialNumber() {
        return pSerialNumber;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setToken(String token) {
        // This assigns the static field through an instance, so it changes the token for every
        // instance.
        this.token = token;
    }

    public void setPSerialNumber(int pSerialNumber) {
        this.pSerialNumber = pSerialNumber;
    }


}
