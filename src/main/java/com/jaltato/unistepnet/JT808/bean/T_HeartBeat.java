/*
 * Terminal heartbeat message with ID 0x0002. It holds only the routing values kept in BaseBean
 * fields: the TCP id is set by the constructor, and the serial number, SMS phone number and
 * transport id are set later through the setters.
 */
package com.jaltato.unistepnet.JT808.bean;

/**
 * @Description: 终端心跳
 */
public class T_HeartBeat extends BaseBean {

	public T_HeartBeat(int tcpId) {
		setTcpId(tcpId);
	}
	@Override
	public int getMessageId() {
		return 0x0002;
	}

	@Override
	public byte[] encode() {
		// Returns null rather than a byte array, so callers get no body bytes for this message.
		return null;
	}

	@Override
	public Object decode(byte[] data) {
		return null;
	}

	@Override
	public int getSerialNumber() {
		return this.serialNumber;
	}

	@Override
	public String getSmsPhonenumber() {
		return this.smsPhonenumber;
	}

	@Override
	public int getTcpId() {
		return this.tcpId;
	}

	@Override
	public int getTransportId() {
		return this.transportId;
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
	public void setTcpId(int id) {
		this.tcpId = id;
	}

	@Override
	public void setTransportId(int transportId) {
		this.transportId = transportId;
	}

}
