/*
 * Builds the body of the general reply, message ID 1, which echoes the serial number and ID of the
 * message being answered together with a result code. The RESULT_ constants give the codes for
 * result; encode turns the three fields into a 5-byte body, and the remaining members are
 * accessors for them and the inherited routing fields.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 消息ID：0x0001
 * 通用应答
 *
 */

public class T_GeneralResponse extends BaseBean {
	public static final int RESULT_SUCCESS = 0;//成功
	public static final int RESULT_FAILURE = 1;//失败
	public static final int RESULT_MESSAGE_ERROR = 2;//消息有误
	public static final int RESULT_UNSUPPORTED = 3;//不支持
	
	/**
	 * ID of the message being answered; encode keeps only its low 16 bits.
	 */
	private int id;//应答ID
	private int responseSerialMumber;//应答流水号
	private int result;
	
	/**
	 * Arguments come in the order id, serial number, result, which differs from the byte order
	 * encode uses.
	 */
	public T_GeneralResponse(int id, int responseSerialMumber, int result) {
		super();
		this.responseSerialMumber = responseSerialMumber;
		this.id = id;
		this.result = result;
	}
	
	@Override
	public byte[] encode() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new  DataOutputStream(bOut);
		byte[] bytes = null;
		try {
			dOut.writeShort(responseSerialMumber);
			dOut.writeShort(id);
			dOut.writeByte(result);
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
		return 1;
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
	public int getId() {
		return id;
	}
	@Override
	public String toString() {
		return "T_GeneralResponse{" +
				"id=" + id +
				", result=" + result +
				'}';
	}

	public int getResponseSerialMumber() {
		return responseSerialMumber;
	}
	public int getResult() {
		return result;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setResponseSerialMumber(int responseSerialMumber) {
		this.responseSerialMumber = responseSerialMumber;
	}
	public void setResult(int result) {
		this.result = result;
	}
	
}
