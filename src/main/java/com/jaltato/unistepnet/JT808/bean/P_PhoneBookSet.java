package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 电话本设置   数据体
 */
public class P_PhoneBookSet extends BaseBean {

	/**
	 * Written as the leading byte by encode; it is not checked against the list size, so the two
	 * must be kept equal by the caller.
	 */
	private int contactCount;// 联系人个数 BYTE

	private List<Contact> contactList;

	public class Contact {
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
			dos.writeByte(contactCount);
			// Each contact is 31 bytes: 1 mark byte, 20 bytes of number and 10 bytes of name, both
			// GBK and fixed width.
			for (Contact contact : contactList) {
				dos.writeByte(contact.mark);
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
	 * Splits on 0x00 bytes, not on the fixed 20 and 10 byte widths that encode writes.
	 */
	@Override
	public Object decode(byte[] bytes) {
		try {
			contactList = new ArrayList<Contact>();
			// Read as a signed byte, so a count above 127 is negative and the array allocation
			// below throws, leaving an empty list.
			contactCount = bytes[0];
			// Holds one slot per contact, but every zero byte is stored; more zeros than contacts
			// overflows it and the catch ends decoding.
			int[] zeroIndex = new int[contactCount];
			int indexOfZero = 0;
			// 记录 0x00 分隔符的位置，用于拆分号码和联系人
			for (int j = 1; j < bytes.length; j++) {
				if (bytes[j] == 0x00) {
					zeroIndex[indexOfZero] = j;
					indexOfZero++;
				}
			}
			int firstLocation = 1;
			int i = 0;
			while (i < bytes.length) {
				Contact contact = new Contact();
				contact.setMark(bytes[firstLocation]);
				byte bcdBytes[] = new byte[zeroIndex[i] - 2];
				System.arraycopy(bytes, 2, bcdBytes, 0, zeroIndex[i] - 2);
				contact.setPhoneNumber(BcdUtil.bytesToString(bcdBytes, "GBK"));
				firstLocation = zeroIndex[i];
				i++;
				byte gbkBytes[] = new byte[zeroIndex[i] - firstLocation];
				System.arraycopy(bytes, firstLocation, gbkBytes, 0,
						zeroIndex[i] - firstLocation);
				contact.setContactName(BcdUtil.bytesToString(gbkBytes, "GBK"));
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
