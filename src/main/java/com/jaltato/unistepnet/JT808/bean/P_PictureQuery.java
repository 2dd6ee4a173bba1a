/*
 * Encodes and decodes a 14-byte image search body: a camera id byte and a shoot reason byte, then
 * a start time and an end time written with BcdUtil.timeToBcd. decode reads each time as 6 bytes,
 * turns them into a digit string, parses that with BcdUtil.parseTime and multiplies the result by
 * 1000. The message id is 0x8802.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 图片检索   数据体
 */
public class P_PictureQuery extends BaseBean {
	private int cameraId;
	private int shootReason;
	/**
	 * After decode this holds the parseTime result multiplied by 1000; encode passes the stored
	 * value to timeToBcd unchanged.
	 */
	private long startTime;                             //开始时间
	private long endTime;                               //结束时间
	@Override
	public byte[] encode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeByte keeps only the low 8 bits of cameraId and shootReason.
            dos.writeByte(cameraId);
            dos.writeByte(shootReason);
            // decode reads exactly 6 bytes for each time, so the two timeToBcd outputs must line
            // up with that.
            dos.write(BcdUtil.timeToBcd(startTime));
            dos.write(BcdUtil.timeToBcd(endTime));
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

	public P_PictureQuery(byte[] bytes) {
		decode(bytes);
	}
	/**
	 * Reads the layout encode writes.
	 */
	@Override
	public Object decode(byte[] bytes) {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // readByte is signed, so a camera id byte 0x80 decodes as -128.
            cameraId = dis.readByte();
            shootReason = dis.readByte();
            byte[] timeBytes = new byte[6];
            // read may fill fewer than 6 bytes when the body is short, and the unfilled bytes stay
            // zero.
            dis.read(timeBytes);
            startTime = BcdUtil.parseTime(BcdUtil.bcdToString(timeBytes)) * 1000L;
            // A fresh array is used so that no byte of the start time is carried into the end
            // time.
            timeBytes = new byte[6];
            dis.read(timeBytes);
            endTime = BcdUtil.parseTime(BcdUtil.bcdToString(timeBytes)) * 1000L;
        } catch (Exception e) {
            // An exception leaves the fields not yet assigned at their earlier values.
            e.printStackTrace();
        } finally {
            try {
                bis.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		return this;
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
	public void setSmsPhonenumber(String phoneNumber) {
		this.smsPhonenumber = phoneNumber;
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
	public int getMessageId() {
		return 0x8802;
	}


	public P_PictureQuery() {

	}

    public P_PictureQuery(int cameraId, int shootReason, long startTime, long endTime) {
        this.cameraId = cameraId;
        this.shootReason = shootReason;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
