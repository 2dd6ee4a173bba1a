/*
 * Builds the four-byte body of message 0x0B07 from one stored businessId. The BaseBean header
 * values are kept on the object through the overridden accessors and are not part of the encoded
 * bytes.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class T_OrderFinishEnsure extends BaseBean{

    private int businessId;

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public T_OrderFinishEnsure() {
    }

    public T_OrderFinishEnsure(int businessId) {
        this.businessId = businessId;
    }

    @Override
    public byte[] encode() {
        // Stays null if writing throws, so encode then returns null instead of a partial body;
        // with businessId 5 the result is 00 00 00 05.
        byte[] res = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // businessId is a DWORD, big-endian, as in the other order messages.
            dos.writeInt(businessId);
            dos.flush();
            res = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, and on the success path both
                // closes run after toByteArray, so closing cannot lose bytes.
                baos.close();
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    public Object decode(byte[] body) {
        return null;
    }

    @Override
    public int getMessageId() {
        return 0x0B07;
    }

    /**
     * These overrides only read and write the inherited BaseBean fields; they do not change what
     * encode produces.
     */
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
    public void setSerialNumber(int seria) {
        this.serialNumber = seria;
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
}
