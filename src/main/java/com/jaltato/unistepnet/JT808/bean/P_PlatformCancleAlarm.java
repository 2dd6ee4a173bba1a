/*
 * Represents message 0x8B0B, which has no body. encode returns null, and decode reads nothing and
 * returns this, so only the serial number, SMS number, TCP id and transport id accessors carry
 * data.
 */
package com.jaltato.unistepnet.JT808.bean;

/**
 * 平台取消报警
 */
public class P_PlatformCancleAlarm extends BaseBean {

	@Override
	public byte[] encode() {
		// The body is null, not an empty array.
		return null;
	}

	@Override
	public Object decode(byte[] bytes) {

		// The given bytes are ignored.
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

	public P_PlatformCancleAlarm(){}

	@Override
	public int getMessageId() {
		return 0x8B0B;
	}
}
