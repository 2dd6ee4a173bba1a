/*
 * Builds the body of the audio/video resource search reply, message ID 2053 (0x0805): a 2-byte
 * reply serial number, a 4-byte packet size, a 4-byte offset, then one 4-byte entry per query
 * result in list order. The four-argument constructor supplies everything encode writes, while the
 * no-argument constructor leaves queryResults null.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 音视频资源搜索应答
 *
 */

public class T_AudioSearchAns extends BaseBean {
	private int audioVideoId;
	private int responseSerialNumber;	//应答流水号
	private int packetSize;				//结果包大小
	private int offset;					//结果包偏移
	private List<Integer> queryResults;	//查询结果
	
	public T_AudioSearchAns() {
		super();
	}
	
	@Override
	public byte[] encode() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new  DataOutputStream(bOut);
		byte[] bytes = null;
		try {
			// writeShort keeps only the low 16 bits of the serial number.
			dOut.writeShort(responseSerialNumber);
			dOut.writeInt(packetSize);
			dOut.writeInt(offset);
			for (Integer queryResult : queryResults) {
				dOut.writeInt(queryResult);
			}
			dOut.flush();
			bytes = bOut.toByteArray();
			return bytes;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally{
			try {
				bOut.close();
				dOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public Object decode(byte[] bytes) {
		return null;
	}

	@Override
	public int getMessageId() {
		return 2053;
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

	public T_AudioSearchAns(int responseSerialNumber, int packetSize,
							int offset, List<Integer> queryResults) {
		super();
		this.responseSerialNumber = responseSerialNumber;
		this.packetSize = packetSize;
		this.offset = offset;
		this.queryResults = queryResults;
	}
}
