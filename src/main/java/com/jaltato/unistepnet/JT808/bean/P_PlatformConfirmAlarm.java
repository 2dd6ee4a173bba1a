/*
 * Stands for message 0x8B0A, whose body is empty: encode produces no bytes (it returns null) and
 * decode reads nothing and returns this. The routing fields inherited from BaseBean are read and
 * written through the overridden accessors.
 */
package com.jaltato.unistepnet.JT808.bean;

public class P_PlatformConfirmAlarm extends BaseBean {

    @Override
    public int getMessageId() {
        // The id is the only content this message carries, so receivers tell it apart by this
        // value alone.
        return 0x8B0A;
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
        //平台无编码
        return null;
    }

    @Override
    public Object decode(byte[] tData) {
        //解码无逻辑
        return this;
    }
}
