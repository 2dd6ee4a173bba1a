/*
 * Builds and parses the 0x8805 body, which is a one-byte recording reason followed by two 6-byte
 * BCD times, start then end, for 13 bytes in all. To send, fill the fields through the
 * three-argument constructor and call encode. To receive, pass the body to the byte-array
 * constructor, which runs decode on it. The header values kept in BaseBean are read and written
 * only through the overrides below and take no part in the body.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 消息ID: 0x8805
 */
public class P_AudioSearch extends BaseBean
{
    /** 录音原因 */
    private int recordingReason;

    /** 起始时间 BCD[6] */
    private String startTime;

    /** 结束时间 BCD[6] */
    private String endTime;

    public P_AudioSearch()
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
            // writeByte keeps only the low 8 bits, so a reason of 258 goes out as 0x02.
            dos.writeByte(recordingReason);
            // Each time is requested as 6 BCD bytes, matching the two 6-byte reads in decode;
            // start must be written before end.
            byte[] bsTime = BcdUtil.stringToBcd(startTime, 6);
            dos.write(bsTime);
            bsTime = BcdUtil.stringToBcd(endTime, 6);
            dos.write(bsTime);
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
        // Reached only after an IOException, so the caller gets null instead of bytes.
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
            // readByte is signed, so a reason byte of 0x90 comes back as -112 rather than 144.
            recordingReason = disr.readByte();
            byte[] bsTime = new byte[6];
            // read does not throw on a short body; any bytes it cannot fill stay zero before being
            // turned into the time string.
            disr.read(bsTime);
            startTime = BcdUtil.bcdToString(bsTime);

            bsTime = new byte[6];
            disr.read(bsTime);
            endTime = BcdUtil.bcdToString(bsTime);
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
        // After an exception the object is still returned, holding whatever fields were set before
        // the failure; an empty body fails at the first readByte and leaves all three fields
        // unchanged.
        return this;
    }

    /** 获取该类的消息ID */
    @Override
    public int getMessageId()
    {
        return 0x8805;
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

    public P_AudioSearch(byte[] bs)
    {
        this.decode(bs);
    }

    public P_AudioSearch(int recordingReason, String startTime, String endTime)
    {
        this.recordingReason = recordingReason;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
