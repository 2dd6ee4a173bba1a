/*
 * Supplementary location upload message, ID 0x0203. Its body is the byte array handed to the
 * constructor, stored as given and returned by encode unchanged. The caller therefore supplies the
 * complete body, while routing values sit in BaseBean fields set through the overridden setters.
 */
package com.jaltato.unistepnet.JT808.bean;

/**
 * @Description: 位置补传
 */
public class T_LocationReplenish extends BaseBean {

	private byte[] mBuffer;
	public T_LocationReplenish(byte[] bytes) {
		this.mBuffer=bytes;
	}

	@Override
	public int getMessageId() {
		return 0x0203;
	}

	@Override
	public byte[] encode() {
		// Returns the same array reference the constructor received, so later writes to the
		// caller's array appear in the encoded body.
		return mBuffer;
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
