/*
 * Builds the body of the event report, message ID 769 (0x0301 in the header comment), which holds
 * just one event ID. encode turns that ID into bytes; everything else is accessors for the
 * inherited routing fields and the ID.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 消息ID：0x0301
 * 事件报告
 *
 */

public class T_EventReport extends BaseBean {

	private int eventId;
	public T_EventReport() {
		super();
	}
	@Override
	public byte[] encode() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new  DataOutputStream(bOut);
		byte[] bytes = null;
		try {
			dOut.writeByte(eventId);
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
		return 769;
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
	public int getEventId() {
		return eventId;
	}
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}
	/**
	 * Sets the only payload field, so an instance built this way is ready to encode.
	 */
	public T_EventReport(int eventId) {
		super();
		this.eventId = eventId;
	}

	
}
