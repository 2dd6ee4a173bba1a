/*
 * Encodes and decodes a contact list body: a count byte, then for each contact a mark byte, a
 * 20-byte GBK number and a 10-byte GBK name, sized by BcdUtil.stringToFixedBytes. encode writes
 * contactCount as stored, not the list size, while decode sets both the count and the list from
 * the bytes. The message id is 0x8401.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 电话本设置   数据体
 */
public class P_PhoneBookSet extends BaseBean {

	/**
	 * Only the low 8 bits are written, so at most 255 contacts can be announced.
	 */
	private int contactCount;// 联系人个数 BYTE

	private List<Contact> contactList;

	/**
	 * Contact is an inner, non-static class, so it must be created through an enclosing instance,
	 * for example book.new Contact(1, number, name).
	 */
	public class Contact implements Serializable {
		private int mark;// 标志
		private String phoneNumber;// 联系号码
		private String contactName;// 联系人 STRING

		public Contact() {
		}

		public String getContactName() {
			return contactName;
		}

		public int getMark() {
			return mark;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public void setContactName(String contactName) {
			this.contactName = contactName;
		}

		public void setMark(int mark) {
			this.mark = mark;
		}

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		@Override
		public String toString() {
			return "Contact{" + "mark=" + mark + ", phoneNumber='"
					+ phoneNumber + '\'' + ", contactName='" + contactName
					+ '\'' + '}';
		}
		public Contact(int mark, String phoneNumber, String contactName) {
			this.mark = mark;
			this.phoneNumber = phoneNumber;
			this.contactName = contactName;
		}
	}

	@Override
	public byte[] encode() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			// The count byte comes from contactCount, not contactList.size(); if they differ,
			// decode reads a different number of contacts than encode wrote.
			dos.writeByte(contactCount);
			// contactList must be set; a null list throws a NullPointerException that the
			// IOException handler does not catch.
			for (Contact contact : contactList) {
				dos.writeByte(contact.mark);
				// Each contact takes 1 + 20 + 10 = 31 bytes, so n contacts give a body of 1 + 31n
				// bytes; for example, 2 contacts give 63 bytes.
				dos.write(BcdUtil.stringToFixedBytes(contact.phoneNumber,
						"GBK", 20));
				dos.write(BcdUtil.stringToFixedBytes(contact.contactName,
						"GBK", 10));
			}
			dos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public P_PhoneBookSet(byte[] bytes) {
		decode(bytes);
	}

	/**
	 * Reads the layout encode writes: the count byte, then per contact the mark byte, 20 bytes of
	 * number and 10 bytes of name, with the 0x00 padding dropped. A short body keeps the contacts
	 * read so far.
	 */
	@Override
	public Object decode(byte[] bytes) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			// Each decode replaces the list rather than appending to it.
			contactList = new ArrayList<Contact>();
			contactCount = dis.readUnsignedByte();
			for (int i = 0; i < contactCount; i++) {
				Contact contact = new Contact();
				// readByte is signed, so a mark byte 0x80 decodes as -128, and encode writes it
				// back as the same byte.
				contact.setMark(dis.readByte());
				contact.setPhoneNumber(BcdUtil.readString(dis, 20, "GBK").trim());
				contact.setContactName(BcdUtil.readString(dis, 10, "GBK").trim());
				contactList.add(contact);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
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

	public int getContactCount() {
		return contactCount;
	}

	@Override
	public String toString() {
		return "P_PhoneBookSet{" + "contactCount=" + contactCount
				+ ", contactList=" + contactList + '}';
	}

	public List<Contact> getContactList() {
		return contactList;
	}

	public void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}

	public void setContactList(List<Contact> contactList) {
		this.contactList = contactList;
	}

	@Override
	public int getMessageId() {
		return 0x8401;
	}
}
