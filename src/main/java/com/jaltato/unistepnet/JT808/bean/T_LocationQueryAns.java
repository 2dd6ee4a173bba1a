/*
 * Location query reply, message ID 0x0201, whose body wraps a T_LocationReport. encode writes the
 * two-byte serial number of the query being answered, then appends the bytes from the report's own
 * encode. Both values come from the two-argument constructor or the setters, and the report must
 * be set before encode runs. Routing values live in BaseBean fields, reached through the
 * overridden getters and setters.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * @Description: 位置信息查询应答<br>输入参数类型为T_LocationReport
 */
public class T_LocationQueryAns extends BaseBean {

	public T_LocationQueryAns() {
	}

	public T_LocationQueryAns(int responseSerialNumber,
                              T_LocationReport locationReport) {
		this.responseSerialNumber = responseSerialNumber;
		this.locationReport = locationReport;
	}

	private T_LocationReport locationReport;
	private int responseSerialNumber;

	@Override
	public int getMessageId() {
		return 0x0201;
	}

	@Override
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		// Stays null if an IOException occurs, and in that case encode returns null.
		byte[] data = null;
		try {
			// writeShort keeps only the low 16 bits, written big-endian: 0x1234 becomes bytes 0x12
			// 0x34, and 70000 wraps to 4464.
			dos.writeShort(responseSerialNumber);
			// The report must be non-null; a null one throws NullPointerException, which the
			// IOException catch below does not handle.
			dos.write(locationReport.encode());
			dos.flush();
			data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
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

	public int getResponseSerialNumber() {
		return responseSerialNumber;
	}

	public void setLocationReport(T_LocationReport locationReport) {
		this.locationReport = locationReport;
	}

	public void setResponseSerialNumber(int responseSerialNumber) {
		this.responseSerialNumber = responseSerialNumber;
	}

}
