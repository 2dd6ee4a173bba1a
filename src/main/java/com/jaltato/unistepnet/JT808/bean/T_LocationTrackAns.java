/*
 * Location track reply, message ID 0x0202, whose body is exactly the encoding of a wrapped
 * T_LocationReport, with no serial-number prefix, unlike the 0x0201 reply. The report comes from
 * the one-argument constructor or setLocationReport. The no-argument constructor leaves it null,
 * so it must be set before encode.
 */
package com.jaltato.unistepnet.JT808.bean;

/**
 * @Description: 定位数据拆传应答<br>输入参数类型为T_LocationReport
 */
public class T_LocationTrackAns extends BaseBean {

	public T_LocationTrackAns() {
	}

	private T_LocationReport locationReport;

	@Override
	public int getMessageId() {
		return 0x0202;
	}

	@Override
	public byte[] encode() {
		// The returned bytes are whatever T_LocationReport.encode produces; a null report throws
		// NullPointerException here.
		return locationReport.encode();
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

	public T_LocationReport getLocationReport() {
		return locationReport;
	}

	public void setLocationReport(T_LocationReport locationReport) {
		this.locationReport = locationReport;
	}

	/**
	 * Keeps a reference to the report rather than a copy, so later changes to that object reach
	 * encode.
	 */
	public T_LocationTrackAns(T_LocationReport locationReport) {
		this.locationReport = locationReport;
	}
}
