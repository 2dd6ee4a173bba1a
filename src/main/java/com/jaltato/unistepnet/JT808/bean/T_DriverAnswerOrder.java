/*
 * Builds the body of the driver order-acceptance message, ID 2816 (0x0B00 in the header comment),
 * which carries only a business ID. encode writes that ID; the other members read and set the
 * inherited routing fields or the business ID.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 消息ID：0x0B00
 * 司机应答接单
 *
 */

public class T_DriverAnswerOrder extends BaseBean {

	/**
	 * The order the reply refers to; its full 32-bit range fits the four bytes encode writes.
	 */
	private int businessId;
	public T_DriverAnswerOrder() {
		super();
	}
	@Override
	public byte[] encode() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new  DataOutputStream(bOut);
		byte[] bytes = null;
		try {
			dOut.writeInt(businessId);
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
		return 2816;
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
	public int getBusinessId() {
		return businessId;
	}
	public void setBusinessId(int businessId) {
		this.businessId = businessId;
	}
	public T_DriverAnswerOrder(int businessId) {
		super();
		this.businessId = businessId;
	}

}
