/*
 * Builds and parses the 0x8400 body: a one-byte id followed by the phone number in GBK. encode
 * asks BcdUtil.toFixedBytes for a 20-byte GBK form of the number. decode takes every byte after
 * the id as the number, so a 21-byte body yields a string made from 20 bytes, with nothing
 * trimmed. Objects for sending come from the two-argument constructor. Objects for receiving come
 * from the byte-array constructor, which runs decode.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class P_Callback extends BaseBean
{
    private int id;

    /** 电话号码 */
    private String phoneNumber;

    public P_Callback()
    {
    }

    /**
     * 把该对象转换为字节数组
     */
    @Override
    public byte[] encode()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            // Only the low 8 bits of id are written, so an id of 300 goes out as 0x2C.
            dos.writeByte(id);
            // The 20-byte width and the GBK charset must stay in step with the GBK decoding in
            // decode.
            byte[] strBytes = BcdUtil.toFixedBytes(phoneNumber, "GBK", 20);
            dos.write(strBytes);
            dos.flush();
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                baos.close();
                dos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Returned only after an IOException.
        return null;
    }

    /**
     * 把字节数组转换成对象
     */
    @Override
    public Object decode(byte[] bs)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(bs);
        DataInputStream disr = new DataInputStream(bais);
        try
        {
            // Signed read: an id byte of 0xC8 becomes -56.
            id = disr.readByte();
            // The length is the whole array minus the id byte, not a fixed 20, so trailing bytes
            // of any length become part of the number. An empty body never gets here: readByte
            // throws EOFException first, which is caught below, and id and phoneNumber keep their
            // earlier values.
            byte[] bsPhoneNumber = new byte[bs.length - 1];
            disr.read(bsPhoneNumber);
            phoneNumber = new String(bsPhoneNumber, "GBK");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bais.close();
                disr.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * 获取该类的消息ID
     */
    @Override
    public int getMessageId()
    {
        return 0x8400;
    }

    @Override
    public int getSerialNumber()
    {
        return serialNumber;
    }

    @Override
    public String getSmsPhonenumber()
    {
        return smsPhonenumber;
    }

    @Override
    public int getTcpId()
    {
        return tcpId;
    }

    @Override
    public int getTransportId()
    {
        return transportId;
    }

    @Override
    public void setSerialNumber(int serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    @Override
    public void setSmsPhonenumber(String smsPhonenumber)
    {
        this.smsPhonenumber = smsPhonenumber;
    }

    @Override
    public void setTcpId(int tcpId)
    {
        this.tcpId = tcpId;
    }

    @Override
    public void setTransportId(int transportId)
    {
        this.transportId = transportId;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public String toString() {
        return "P_Callback{" +
                "id=" + id +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public P_Callback(int id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Runs decode, so the object's state depends entirely on the bytes given; on a decode failure
     * the fields stay at their defaults.
     */
    public P_Callback(byte[] bs) {
        decode(bs);
    }
}
