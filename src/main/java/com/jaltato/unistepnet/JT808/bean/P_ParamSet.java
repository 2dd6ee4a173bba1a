/*
 * Encodes and decodes a body made of parameter items, where each item is a 2-byte id, a 1-byte
 * length and then the value. The id decides the form of the value. Ids listed by isGbkParam carry
 * a GBK string. Ids 0x90 and 0x91 carry bytes that are converted to and from a String through
 * BcdUtil's BCD helpers. Every other id carries a big-endian number of 1, 2 or 4 bytes, held as an
 * Integer. encode walks params in list order, while decode appends to params, so decoding twice
 * into one object accumulates the items of both bodies.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 参数设置/查询   数据体
 */
public class P_ParamSet extends BaseBean {
	private final static String TAG = "P_ParamSet";
	private final static boolean VERBOSE = true;

	/**
	 * Starts out null unless set or decoded; encode iterates it without a null check, and a
	 * NullPointerException there is not caught by its IOException handler.
	 */
	private List<Param> params;

	/**
	 * One item; encode uses paramLength only for numeric ids, because for GBK and BCD ids it
	 * derives the length byte from the converted value.
	 */
	public static class Param {
		public int paramId;
		public int paramLength;
		public Object paramValue;// 这个值可能是gbk字符串，可能是原始数据转换成的字符串，可能是数值（长短整）

		@Override
		public String toString() {
			return "Param{" + "paramId=" + paramId + ", paramLength="
					+ paramLength + ", paramValue=" + paramValue + '}';
		}
	}

	public List<Param> getParams() {
		return params;
	}

	public void setParams(List<Param> params) {
		this.params = params;
	}

	@Override
	public byte[] encode() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			for (Param param : params) {
				// writeShort keeps the low 16 bits big-endian, so id 0x0013 goes out as bytes 00
				// 13.
				dos.writeShort(param.paramId);
				// The length byte counts the value bytes that follow; only its low 8 bits are
				// written, so a value longer than 255 bytes does not fit.
				if (isGbkParam(param.paramId)) {
					// paramValue must be a String for these ids, or the cast throws
					// ClassCastException.
					byte[] value = BcdUtil.stringToBytes((String) param.paramValue,
							"GBK");
					dos.writeByte(value.length);
					dos.write(value);
				} else if (isRawBytesParam(param.paramId)) {
					byte[] value = BcdUtil.stringToBcd((String) param.paramValue);
					dos.writeByte(value.length);
					dos.write(value);
				} else {
					// A numeric item whose length is not 1, 2 or 4 has no value bytes.
					int length = param.paramLength;
					dos.writeByte(length == 1 || length == 2 || length == 4 ? length : 0);
					if (param.paramLength == 1) {
						// paramValue must be a non-null Integer; writeByte keeps only the low 8
						// bits, so 300 is written as 44 (300 - 256).
						dos.writeByte((Integer) param.paramValue);
					} else if (param.paramLength == 2) {
						// Keeps the low 16 bits, so 70000 is written as 4464 (70000 - 65536).
						dos.writeShort((Integer) param.paramValue);
					} else if (param.paramLength == 4) {
						dos.writeInt((Integer) param.paramValue);
					}
				}
			}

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
		// Reached only after an IOException, so callers get null instead of a body.
		return null;
	}

	/**
	 * 参数项不是数值的，则必需是GBK字符串，或者原样字节数据
	 */
	public static boolean isRawBytesParam(int paramId) {
		// Both encode and decode test isGbkParam first, and the two id lists share no value, so
		// the order of the tests does not change which branch an id takes.
		return (paramId == 0x90 || paramId == 0x91);
	}

	/**
	 * 参数项不是数值的，则必需是GBK字符串
	 */
	public static boolean isGbkParam(int paramId) {
		return (paramId == 0x1a || paramId == 0x1c
				|| paramId == 0x40 || paramId == 0x41 || paramId == 0x42
				|| paramId == 0x43 || paramId == 0x44 || paramId == 0x48
				|| paramId == 0x49 || paramId == 0x4a
				|| paramId == 0x10 || paramId == 0x11 || paramId == 0x12
				|| paramId == 0x13 || paramId == 0x14 || paramId == 0x15
				|| paramId == 0x16 || paramId == 0x17
				|| paramId == 0x92 || paramId == 0x93 || paramId == 0x94
				|| paramId == 0x83 || paramId == 0xb1
				|| paramId == 0xb2 || paramId == 0xb3 || paramId == 0xb4);
	}

	@Override
	public P_ParamSet decode(byte[] bytes) {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bis);

		// Creating the list only when it is null is what makes repeated decodes append instead of
		// replace.
		if (params == null)
			params = new ArrayList<Param>();
		try {
			// For a byte-array stream this is the count of unread bytes, so the loop continues
			// until the body is used up.
			int available = dis.available();
			while (available > 0) {
				Param param = new Param();
				int paramId = dis.readUnsignedShort();
				int paramLength = dis.readUnsignedByte();
				param.paramId = paramId;
				param.paramLength = paramLength;

				if (isGbkParam(paramId)) {
					param.paramValue = BcdUtil.readString(dis, paramLength,
							"GBK");
				} else if (isRawBytesParam(paramId)) {
					// read may fill fewer bytes than paramLength when the body is short, and the
					// unfilled tail stays zero.
					byte[] rawBytes = new byte[paramLength];
					dis.read(rawBytes);
					param.paramValue = BcdUtil.bcdToString(rawBytes);
				} else {
					Integer paramValue = null;
					try {
						if (paramLength == 1) {
							paramValue = dis.readUnsignedByte();
						} else if (paramLength == 2) {
							paramValue = dis.readUnsignedShort();
						} else if (paramLength == 4) {
							// readInt is signed, unlike the 1- and 2-byte reads, so the bytes FF
							// FF FF FF decode as -1 rather than 4294967295.
							paramValue = dis.readInt();
						} else {
							// For a length other than 1, 2 or 4 the value stays null and its bytes
							// are skipped.
							dis.skipBytes(paramLength);
						}
						// If a short body throws here, the inner catch still lets the item be
						// added with a null value, and the next available() returns 0, which ends
						// the loop.
						param.paramValue = paramValue;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				params.add(param);
				try {
					available = dis.available();
				} catch (Exception e) {
					available = -1;// 发生异常，为跳出当前循环。
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// An exception from reading an id or a length ends decoding, and items already added
			// stay in params; a single leftover byte is one example.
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
		return 0x8103;
	}

	@Override
	public String toString() {
		return "P_ParamSet{" + "params=" + params + '}';
	}

	public P_ParamSet(byte[] bytes) {
		decode(bytes);
	}

	public P_ParamSet() {
	}
}
