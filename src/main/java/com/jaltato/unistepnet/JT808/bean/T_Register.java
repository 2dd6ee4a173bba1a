/*
 * Holds registration details for a terminal and serializes them into the body of message 0x0100.
 * Any field whose setter is never called keeps its initializer default, so encode always has a
 * value to write. encode writes the fields in a fixed order: two shorts, three GBK strings of
 * given widths, one byte, then the plate. The BaseBean header values are only carried through the
 * overridden accessors and are not written into the body.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class T_Register extends BaseBean {
    private int Provice_ID;

    private int City_ID;

    private String Factory_ID = "12345";

    private String Terminal_Type = "HEBU";

    private String Terminal_ID = "3735387";

    private int CarPlan_Color = 1;

    private String Car_Marke = "测-HB008";

    public void setCarPlanColor(int carPlanColor) {
        this.CarPlan_Color = carPlanColor;
    }

    public void setCarMarke(String carMarke) {
        this.Car_Marke = carMarke;
    }

    public void setCityId(int cityId) {
        this.City_ID = cityId;
    }

    public void setFactoryId(String factoryId) {
        this.Factory_ID = factoryId;
    }

    public void setProviceId(int proviceId) {
        this.Provice_ID = proviceId;
    }

    public void setTerminalId(String terminalId) {
        this.Terminal_ID = terminalId;
    }

    public void setTerminalType(String terminalType) {
        this.Terminal_Type = terminalType;
    }

    @Override
    public byte[] encode() {
        byte[] res = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // writeShort keeps only the low 16 bits, so a province id of 70000 (0x11170) goes out
            // as 0x1170; the same holds for the city id.
            dos.writeShort(Provice_ID);
            dos.writeShort(City_ID);
            // fixed-length GBK fields
            dos.write(BcdUtil.toFixedLengthBytes(Factory_ID,"GBK",5));
            dos.write(BcdUtil.toFixedLengthBytes(Terminal_Type,"GBK",20));
            // If each call returns exactly its requested width of 5, 20 and 7 bytes, the body
            // holds 2+2+5+20+7+1 = 37 bytes before the plate.
            dos.write(BcdUtil.toFixedLengthBytes(Terminal_ID,"GBK",7));
            // writeByte keeps only the low 8 bits, so a colour of 257 is encoded as 01.
            dos.writeByte(CarPlan_Color);
            // The plate is GBK like the other string fields. A null plate throws
            // NullPointerException here, which the IOException catch does not handle.
            dos.write(BcdUtil.stringToBytes(Car_Marke, "GBK"));

            // The plate is the last field and has no length prefix or padding here, so its size is
            // whatever the body holds after the fixed part.
            dos.flush();
            res = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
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
        return 0x0100;
    }

    /**
     * These overrides only read and write the inherited BaseBean fields and do not affect the
     * encoded body.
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

    public int getCarPlanColor() {
        return CarPlan_Color;
    }

    public String getCarMarke() {
        return Car_Marke;
    }

    public int getCityId() {
        return City_ID;
    }

    public String getFactoryId() {
        return Factory_ID;
    }

    public int getProviceId() {
        return Provice_ID;
    }

    public String getTerminalId() {
        return Terminal_ID;
    }

    public String getTerminalType() {
        return Terminal_Type;
    }
}
