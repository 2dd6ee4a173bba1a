/*
 * Builds the body of a question-answer message with ID 770 (0x0302) from a question ID and an
 * answer ID, for the shared BaseBean framing to carry. encode is the only method that produces
 * bytes; the rest are plain accessors over the inherited routing fields and the two payload
 * fields.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 提问应答
 *
 */

public class T_AskQuestionAns extends BaseBean {

	private int questionId;
	private int answerId;
	public T_AskQuestionAns() {
		super();
	}
	@Override
	public byte[] encode() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new  DataOutputStream(bOut);
		byte[] bytes = null;
		try {
			dOut.writeInt(questionId);
			dOut.writeByte(answerId);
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
		return this;
	}

	@Override
	public int getMessageId() {
		return 770;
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
	public int getAnswerId() {
		return answerId;
	}
	public int getQuestionId() {
		return questionId;
	}
	public void setAnswerId(int answerId) {
		this.answerId = answerId;
	}
	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}
	public T_AskQuestionAns(int questionId, int answerId) {
		super();
		this.questionId = questionId;
		this.answerId = answerId;
	}

}
