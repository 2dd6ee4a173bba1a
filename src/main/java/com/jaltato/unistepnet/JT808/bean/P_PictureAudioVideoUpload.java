/*
 * Encodes and decodes a 9-byte body: a 1-byte type, a 4-byte file id and a 4-byte start offset,
 * all big-endian through the Data streams. decode fills the same three fields in the same order
 * that encode writes them. The message id is 0x8803.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 图像/音视频  上传指令
 */
public class P_PictureAudioVideoUpload extends BaseBean {

	/**
	 * Only the low 8 bits go on the wire.
	 */
	private int type;// 多媒体类型 BYTE
	private int fileId;// 多媒体 ID DWORD
	private int startOffset;// 起始偏移 DWORD

	@Override
	public byte[] encode() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeByte(type);
			dos.writeInt(fileId);
			dos.writeInt(startOffset);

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
		// Reached only after an IOException.
		return null;
	}

	@Override
	public Object decode(byte[] bytes) {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bis);

		try {
			// readByte is signed, so a type byte 0xFF decodes as -1.
			type = dis.readByte();
			// readInt is signed, so an id above 0x7FFFFFFF decodes as a negative value but encodes
			// back to the same four bytes.
			fileId = dis.readInt();
			startOffset = dis.readInt();
		} catch (Exception e) {
			// A body shorter than 9 bytes stops the reads here, and the fields not yet read keep
			// their earlier values.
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
		return 0x8803;
	}

	public P_PictureAudioVideoUpload(int type, int fileId, int startOffset) {
		this.type = type;
		this.fileId = fileId;
		this.startOffset = startOffset;
	}

	public P_PictureAudioVideoUpload() {
	}
}
