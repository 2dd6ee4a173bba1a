/*
 * Holds one JT808-style packet: a Jtt808DataHead header, a body and a checksum, plus loose fields
 * (phone, message id, property, serial number, timestamp) that only their own getters and setters
 * touch. parse fills header, body and checksum from an unescaped frame and returns this same
 * object. encode goes the other way: it frames header and body with 0x7e flags, appends a checksum
 * it computes itself and escapes the result. Methods that go through the header need one to be
 * present already, set by setHeader or parse, or they throw NullPointerException.
 */
package com.jaltato.unistepnet.JT808.protocol;

import android.util.Log;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 808系统数据 包数据
 */
public class ProtocolPacket {
    private static final boolean DEBUG = true;
    private static final  String TAG = "ProtocolPacket";
    private String phone;
    private byte[] body;
    /**
     * Only parse fills this, with a signed readByte, so a wire byte 0xA5 is stored as -91; encode
     * never writes it and computes a fresh checksum instead.
     */
    private int checksum;
    // 消息 ID
    private int messageId;
    private int property;
    private int serialNumber;
    private long timestamp;
    private Jtt808DataHead header;


    /**
     * Writes the message id into the current header, not into the separate messageId field.
     */
    public void setHeaderField(int headerField)
    {
        header.setMsgId(headerField);
    }

    public void setTimestamp(long mTimestamp)
    {
        this.timestamp = mTimestamp;
    }
    /**
     * Reads the header (12 bytes, 16 when split), a body of the length the header reports, then one
     * checksum byte; the input is taken already unescaped and without 0x7e flags. A packet cut
     * short of that (an IOException) gives null.
     */
    public ProtocolPacket parse(byte[] data)
    {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        DataInputStream dataInput = new DataInputStream(byteInput);
        try
        {
            // 消息头 12 字节，分包时（属性第 13 位）16 字节
            byte[] headBytes = new byte[(data[2] & 0x20) == 0 ? 12 : 16];
            dataInput.read(headBytes);
            this.header = new Jtt808DataHead(headBytes);
            // The body length comes from the header just built, so the header must be read first;
            // the new array is stored in the field before it is filled.
            dataInput.read(this.body = new byte[this.header.getMsgLength()]);
            this.checksum = dataInput.readByte();

        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The header may already have been replaced when null is returned.
            return null;
        }
        finally
        {
            try
            {
                byteInput.close();
                dataInput.close();
            }
            catch (IOException closeError)
            {
                closeError.printStackTrace();
            }
        }
        return this;
    }

    public void setHeader(Jtt808DataHead mHeader) {
        this.header = mHeader;
    }

    public void setPhone(String deviceId)
    {
        this.phone = deviceId;
    }

    public byte[] encode()
    {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        // The loop body returns on its first pass, giving either the escaped packet or null.
        while(true)
        {
            try {
                // 起始标志 1 个字节 0x7e
                dataOutput.writeByte(0x7e);
                // 头数据
                if (this.header != null)
                {
                    dataOutput.write(this.header.getData());
                }
                // 包体数据
                if (this.body != null)
                {
                    dataOutput.write(this.body);
                }
                // The flush makes the start flag, header and body visible to toByteArray; checksum
                // starts at index 1, so the leading 0x7e is left out of it.
                dataOutput.flush();
                // 校验码 1字节
                dataOutput.writeByte(BcdUtil.checkSum(byteOutput.toByteArray(), 1));
                // 结束标志 1 个字节 0x7e
                dataOutput.writeByte(0x7e);
                dataOutput.flush();

                byte[] packetBytes = byteOutput.toByteArray();
                // Escaping is handed the range from index 1 to length - 1, which lies between the
                // leading flag and the trailing one.
                byte[] src = BcdUtil.escape(packetBytes, 1, packetBytes.length - 1);
                return src;
            } catch (Exception e)
            {
                e.printStackTrace();
                if(DEBUG) Log.e(TAG, "---getProtocolPacketBytes---eorr = " + e.getMessage());
            }
            finally
            {
                try {
                    byteOutput.close();
                    dataOutput.close();
                }catch (IOException closeError)
                {
                    closeError.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Reads the message id from the header, not from the messageId field.
     */
    public int getHeaderFlag()
    {
        return this.header.getMsgId();
    }

    public void setChecksum(int checksum)
    {
        this.checksum = checksum;
    }

    public void setBody(byte[] body)
    {
        this.body = body;
    }

    public Jtt808DataHead getHeader() {
        return this.header;
    }

    /**
     * Sets the header's serial number; getHeaderCount reads it back.
     */
    public void setHeaderAttr(int headerAttr)
    {
        this.header.setSerialNumber(headerAttr);
    }

    /**
     * messageId, serialNumber and property are separate from the header; setting them changes
     * neither the header nor the bytes encode produces.
     */
    public void setMessageId(int mMessageId) {
        this.messageId = mMessageId;
    }

    public byte[] getBody()
    {
        return this.body;
    }

    public int getChecksum()
    {
        return this.checksum;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getHeaderCount()
    {
        return this.header.getSerialNumber();
    }

    public void setProperty(int property) {
        this.property = property;
    }

    public String getPhone()
    {
        return this.phone;
    }

    public int getMessageId()
    {
        return this.messageId;
    }

    public int getSerialNumber() {
        return this.serialNumber;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public int getProperty() {
        return property;
    }
}
