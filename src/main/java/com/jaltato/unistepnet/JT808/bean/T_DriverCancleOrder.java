/*
 * Builds the body of the driver order-cancellation message, ID 2824 (0x0B08 in the header
 * comment), from a business ID and a cancel reason. encode lays them out in that order; the
 * remaining members expose the inherited routing fields and the two payload fields.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 消息ID：0x0B08
 * 司机取消接单
 *
 */

public class T_DriverCancleOrder extends BaseBean {

	private int businessId;
	/**
	 * Written as a single byte, so only values 0 to 255 survive unchanged.
	 */
	private int cancleReason;
	
	public T_DriverCancleOrder() {
		super();
	}
	@Override
	public byte[] encode() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new  DataOutputStream(bOut);
		byte[] bytes = null;
		try {
			dOut.writeInt(businessId);
			dOut.writeByte(cancleReason);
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
		return  null;
	}

	@Override
	public int getMessageId() {
		return 2824;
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
	public int getCancleReason() {
		return cancleReason;
	}
	public void setBusinessId(int businessId) {
		this.businessId = businessId;
	}
	public void setCancleReason(int cancleReason) {
		this.cancleReason = cancleReason;
	}
	public T_DriverCancleOrder(int businessId, int cancleReason) {
		super();
		this.businessId = businessId;
		this.cancleReason = cancleReason;
	}

}
