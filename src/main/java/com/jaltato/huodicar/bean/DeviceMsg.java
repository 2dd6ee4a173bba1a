/*
 * Describes one terminal by id, name, number, type and remark, with a public alias field that
 * neither constructor sets.
 */
package com.jaltato.huodicar.bean;

public class DeviceMsg {

    private String terminalId;
    private String terminalName;
    private String terminalNo;
    private String terminalType;
    private String remark;

    /**
     * Public and outside the constructor, the getters and toString; it stays null until something
     * assigns it directly.
     */
    public String alias;

    public DeviceMsg() {
    }

    /**
     * All five values are strings, terminalType included, and the arguments follow the field
     * order.
     */
    public DeviceMsg(String terminalId, String terminalName, String terminalNo, String terminalType, String remark) {
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        this.terminalNo = terminalNo;
        this.terminalType = terminalType;
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    /**
     * Writes terminalNo under the key terminal without quotes and omits remark and alias. For id
     * 7, name A, number 9 and type G it gives DeviceMsg{terminalId='7', terminalName='A',
     * terminal=9, terminalType='G'}.
     */
    @Override
    public String toString() {
        return "DeviceMsg{" +
                "terminalId='" + terminalId + '\'' +
                ", terminalName='" + terminalName + '\'' +
                ", terminal=" + terminalNo +
                ", terminalType='" + terminalType + '\'' +
                '}';
    }
}
