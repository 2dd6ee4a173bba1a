/*
 * Abstract serializable base for JT808 message beans that keeps fields shared by every message:
 * split-packet numbering, a subcontract flag, a phone number and connection ids. Subclasses supply
 * the id, serial and SMS accessors and the message id, turn themselves into bytes with encode and
 * rebuild from a payload with decode.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.Serializable;

public abstract class BaseBean implements Serializable {
    private static final long serialVersionUID = -1254314580618120065L;

    public static final boolean enabled = true;

    /**
     * Index of this part and total part count when a message is split; both start at zero.
     */
    private int packageNumber;
    private int sumPackage;

    /**
     * False until setSubcontract changes it.
     */
    protected boolean isSubcontract = false;

    protected int tcpId = 0;
    protected int transportId = 0;

    public int getPackageNumber() {
        return packageNumber;
    }

    /**
     * Every instance starts with the same fixed number until setPhoneNum replaces it.
     */
    private String phoneNum = "13900000000";

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }


    public int getSumPackage() {
        return sumPackage;
    }

    public void setPackageNumber(int packageNumber) {
        this.packageNumber = packageNumber;
    }

    public void setSumPackage(int sumPackage) {
        this.sumPackage = sumPackage;
    }

    protected String smsPhonenumber;
    protected int serialNumber;

    public abstract int getTcpId();

    public abstract void setTcpId(int tcpId);

    public abstract String getSmsPhonenumber();

    public abstract void setSmsPhonenumber(String smsPhonenumber);

    public abstract int getTransportId();

    public abstract void setTransportId(int transportId);

    public abstract int getSerialNumber();

    public abstract void setSerialNumber(int serialNumber);

    public boolean isSubcontract() {
        return isSubcontract;
    }

    public void setSubcontract(boolean subcontract) {
        isSubcontract = subcontract;
    }

    public abstract byte[] encode();

    public abstract int getMessageId();

    /**
     * Returns a plain Object, so callers must cast the result to the type they expect.
     */
    public abstract Object decode(byte[] payload);

}
