/*
 * Builds the body of message 0x0105 in a fixed order: deviceType byte, companyNumber byte,
 * hardwareVersion as BCD, softwareVersion as BCD, then updateResult byte. Values come from the
 * five-argument constructor or from the setters, and all must be set before encode is called.
 * encode cuts both version strings in place, so it changes the object it is called on. decode
 * parses nothing. Header values are inherited from BaseBean.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *终端升级结果通知（0x0105）
 */
public class T_TerminalUpdateAns extends BaseBean {

    private static final String TAG = "T_TerminalUpdateAns";
    private static final boolean ENABLED = true;
    /**
     * 升级类型，BYTE
     */
    private int deviceType;

    /**
     * 制造商 ID，BYTE
     */
    private int companyNumber;

    /**
     * 硬件版本
     */
    private String hardwareVersion;

    /**
     * 软件版本
     */
    private String softwareVersion;

    /**
     * 升级结果，BYTE
     */
    private int updateResult;

    @Override
    public int getMessageId() {
        return 0x0105;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setUpdateResult(int updateResult) {
        this.updateResult = updateResult;
    }

    @Override
    public byte[] encode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeByte keeps only the low 8 bits, so a deviceType of 0x105 is written as 0x05.
            // The same applies to companyNumber and updateResult.
            dos.writeByte(deviceType);
            dos.writeByte(companyNumber);
            // The truncation is assigned back to the field, so "V1.2" becomes "V1" and
            // getHardwareVersion returns the shortened value after encode. A null hardwareVersion
            // throws NullPointerException, which the IOException catch does not handle.
            if(hardwareVersion.length() > 2) {
                hardwareVersion = hardwareVersion.substring(0, 2);
            }
            // The number of bytes written depends on BcdUtil.toBcdBytes for the shortened string.
            dos.write(BcdUtil.toBcdBytes(hardwareVersion));
            // The software version keeps at most three characters, so "1.0.5" becomes "1.0", and
            // this cut is also stored back in the field.
            if(softwareVersion.length() > 3) {
                softwareVersion = softwareVersion.substring(0, 3);
            }
            dos.write(BcdUtil.toBcdBytes(softwareVersion));
            dos.writeByte(updateResult);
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

    public int getCompanyNumber() {
        return companyNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public int getUpdateResult() {
        return updateResult;
    }

    public void setCompanyNumber(int companyNumber) {
        this.companyNumber = companyNumber;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Leaves both version strings null, so setHardwareVersion and setSoftwareVersion have to be
     * called before encode.
     */
    public T_TerminalUpdateAns() {

    }

    public T_TerminalUpdateAns(int deviceType, int companyNumber, String hardwareVersion, String softwareVersion, int updateResult) {
        this.deviceType = deviceType;
        this.companyNumber = companyNumber;
        this.hardwareVersion = hardwareVersion;
        this.softwareVersion = softwareVersion;
        this.updateResult = updateResult;
    }

    /**
     * Ignores message and returns this unchanged.
     */
    @Override
    public Object decode(byte[] message) {
        return this;
    }
}
