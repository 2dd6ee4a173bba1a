/*
 * Stands for message 0x0003, which carries no body fields here. encode and decode both return
 * null, and the class only passes header values through the inherited getters and setters.
 */
package com.jaltato.unistepnet.JT808.bean;

/**
 *
 *终端注销(0x0003)
 */
public class T_UnRegister extends BaseBean{

    @Override
    public int getMessageId() {
        return 0x0003;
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
        // No body bytes are produced, and the result is null rather than an empty array.
        return null;
    }

    @Override
    public Object decode(byte[] message) {
        // Ignores message and returns null, not this.
        return null;
    }
}
