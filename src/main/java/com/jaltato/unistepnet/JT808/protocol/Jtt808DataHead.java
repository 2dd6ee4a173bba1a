/*
 * Parses and builds a binary message header made of a message ID, a 16-bit properties word, a
 * 6-byte BCD phone number, a serial number and, only for split messages, a package count and a
 * package number. The properties word packs the body length in bits 0–9, an encryption flag in bit
 * 10 and a split flag in bit 13. The byte-array constructor decodes these fields. The field
 * constructor and getData go through encode, which rebuilds the cached bytes from the current
 * fields.
 */
package com.jaltato.unistepnet.JT808.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import com.jaltato.unistepnet.JT808.common.ByteUtil;

public class Jtt808DataHead {
	private int msgId;// 消息ID
	private int msgLength;// 消息体属性 0~9
	private boolean isSubcontract;// 消息体属性 13 是否分包
	private boolean isRsa;// 消息体属性 10 是否加密
	private String phoneNum;// 终端手机号
	private int sumPackage;// 消息包总数
	private int packageNumber;// 包序号
	private int serialNumber;// 消息流水号
	private byte[] data;

	public Jtt808DataHead(byte[] data) {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataInputStream dataIn = new DataInputStream(in);
		try {
			msgId = dataIn.readUnsignedShort();
			short info = dataIn.readShort();
			// The short is signed, but the 0x3ff mask keeps only bits 0–9, so the length is
			// 0–1023. For example, 0x2405 gives length 5 and has both the 1024 and 8192 flag bits
			// set.
			msgLength = info & 0x3ff;
			if ((info & 1024) == 0) {
				isRsa = false;
			} else {
				isRsa = true;
			}
			if ((info & 8192) == 0) {
				isSubcontract = false;
			} else {
				isSubcontract = true;
			}
			// The phone number always takes a fixed 6 bytes here, no matter how many digits it
			// holds.
			byte[] bphoneNum = new byte[6];
			dataIn.read(bphoneNum);
			phoneNum = ByteUtil.bcdToString(bphoneNum);
			serialNumber = dataIn.readUnsignedShort();
			// The two package fields are present only for split messages, so a header is 12 bytes,
			// or 16 when split. Otherwise they stay 0.
			if (isSubcontract) {
				sumPackage = dataIn.readUnsignedShort();
				packageNumber = dataIn.readUnsignedShort();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
				dataIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Jtt808DataHead(int msgId, int msgLength, boolean isSubcontract, boolean isRsa, String phoneNum, int sumPackage, int packageNumber,
			int serialNumber) {
		super();
		this.msgId = msgId;
		this.msgLength = msgLength;
		this.isSubcontract = isSubcontract;
		this.isRsa = isRsa;
		this.phoneNum = phoneNum;
		this.sumPackage = sumPackage;
		this.packageNumber = packageNumber;
		this.serialNumber = serialNumber;
		// Encoding here fills data, so toString shows the bytes straight after construction.
		encode();
	}

	private byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);
		try {
			dataOut.writeShort(msgId);
			// The flags are added rather than OR-ed, so msgLength must fit in 10 bits or it spills
			// into the flag bits. With length 5 and both flags, the word is 5+1024+8192=9221.
			int mask = msgLength;
			if (isRsa) {
				mask += 1024;
			}
			if (isSubcontract) {
				mask += 8192;
			}
			dataOut.writeShort(mask);
			dataOut.write(ByteUtil.stringToBcd(phoneNum));
			dataOut.writeShort(serialNumber);
			if (isSubcontract) {
				dataOut.writeShort(sumPackage);
				dataOut.writeShort(packageNumber);
			}
			dataOut.flush();
			data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				dataOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If writing fails, the previous data is returned, or null if nothing was encoded before.
		return data;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setSubcontract(boolean isSubcontract) {
		this.isSubcontract = isSubcontract;
	}

	/**
	 * Encoding again on every call lets setter changes show up in the returned bytes.
	 */
	public byte[] getData() {
		encode();
		return data;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgLength(int msgLength) {
		this.msgLength = msgLength;
	}

	public void setRsa(boolean isRsa) {
		this.isRsa = isRsa;
	}

	public int getMsgLength() {
		return msgLength;
	}

	public void setSumPackage(int sumPackage) {
		this.sumPackage = sumPackage;
	}

	public void setPackageNumber(int packageNumber) {
		this.packageNumber = packageNumber;
	}

	public boolean isSubcontract() {
		return isSubcontract;
	}

	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isRsa() {
		return isRsa;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public int getSumPackage() {
		return sumPackage;
	}

	public int getPackageNumber() {
		return packageNumber;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String toString() {
		// For a parsed header data is never assigned, so it stays null and is left out until
		// getData is called.
		return "JTT808DataHead [msgId=" + msgId + ", msgLength=" + msgLength + ", isSubcontract=" + isSubcontract + ", isRsa=" + isRsa + ", "
				+ (phoneNum != null ? "phoneNum=" + phoneNum + ", " : "") + "sumPackage=" + sumPackage + ", packageNumber=" + packageNumber
				+ ", serialNumber=" + serialNumber + ", " + (data != null ? "data=" + Arrays.toString(data) : "") + "]";
	}

}
