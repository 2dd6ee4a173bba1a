/*
 * Builds short command frames for a lamp controller and hands each one to the registered
 * LampActivity for sending. A single shared instance holds the target device id and that activity,
 * and every send method calls lampActivity.sendData directly, so setLampActivity must be called
 * before any of them. Each outgoing frame starts with 0xFF, 0x11 and the device id byte, then a
 * key byte and one or two value bytes. parseData reads incoming frames but only checks the same
 * two leading bytes and reads a length byte.
 */
package com.jaltato.huodicar.ble;

import com.jaltato.huodicar.activitys.LampActivity;
import com.jaltato.huodicar.log.LogUtils;

import java.util.ArrayList;

/**
 * @item BleProtocolLamp
 */
public class BleProtocolLamp {

	private static final String TAG = "BleProtocolLamp";

	private static BleProtocolLamp instance = null;

	/**
	 * Written as 01, which is the value 1; it becomes the third byte of every frame and can be
	 * changed with setDeviceId.
	 */
	private int deviceId = 01;

	public interface BleProtocolLampKey {

		static final int BleProtocolLampKey_Cmd_Color = 0x01;

		static final int BleProtocolLampKey_Cmd_Lamp_light = 0x02;

		static final int BleProtocolLampKey_Cmd_Speech = 0x03;

		static final int BleProtocolLampKey_Cmd_RunMode = 0x04;

		static final int BleProtocolLampKey_Cmd_DengXiao = 0x05;

		static final int BleProtocolLampKey_TYPE_DRIXING_wendeng = 0x01;

		static final int BleProtocolLampKey_TYPE_DADENG = 0x02;

		static final int BleProtocolLampKey_Animation_0 = 0x04;

		static final int BleProtocolLampKey_Animation_1 = 0x05;

		static final int BleProtocolLampKey_Animation_2 = 0x06;

		static final int BleProtocolLampKey_Animation_3 = 0x07;

		static final int BleProtocolLampKey_Animation_4 = 0x08;

		static final int BleProtocolLampKey_Animation_5 = 0x09;

	}

	private ArrayList<byte[]> dataQueue = new ArrayList<byte[]>();

	private int animationDataIndex = 0;

	private BleProtocolLamp() {
		super();
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BleProtocolLamp getInstance() {
		if (instance == null) {
			instance = new BleProtocolLamp();
		}
		return instance;
	}


	private  LampActivity lampActivity;



	/**
	 * sendCommand [ key + value ]
	 */
	public void sendCommand(int key, int value) {
		byte[] data = new byte[5];
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0x11;
		data[2] = (byte) deviceId;
		// Only the low 8 bits of key and value are kept, so a value of 300 (0x12C) goes out as
		// 0x2C.
		data[3] = (byte) (key & 0xff);
		data[4] = (byte) (value & 0xff);
		lampActivity.sendData(data);
	}

	/**
	 * parseData
	 */
	public void parseData(byte[] data) {
		// Frames of three bytes or fewer are rejected here, so index 3, read below, always exists.
		if (data == null || data.length <= 3) {
			LogUtils.info(TAG, "parserdata is erorr null");
			return;
		}
		int type = data[0] & 0xff;
		int header = data[1] & 0xff;

		if (type != 0xff || header != 0x11) {
			LogUtils.info(TAG, "parserdata is head erorr ");
			return;
		}

		int dataLen = data[3] & 0xff;

	}

	/**
	 * sendValue [value]
	 */
	public void sendValue(int value) {
		byte[] data = new byte[5];
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0x11;
		data[2] = (byte) deviceId;
		// The key is always RunMode; the (byte) cast keeps the same low 8 bits that the mask in
		// sendCommand keeps.
		data[3] = (byte) BleProtocolLampKey.BleProtocolLampKey_Cmd_RunMode;
		data[4] = (byte) value;

		lampActivity.sendData(data);
	}

	/**
	 * sendAnimation 
	 */
	public void sendAnimation(int tag) {

		LogUtils.info(TAG, "sendAnimation is type = "+tag+",animationData_index = "+animationDataIndex);

		byte[] data = new byte[6];
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0x11;
		data[2] = (byte) deviceId;
		// Key 0x06 has no named constant in BleProtocolLampKey, and byte 4 is fixed at 0.
		data[3] = (byte) 0x06;
		data[4] = (byte) 0x00;

		// Tags 4 to 9, the values of Animation_0 to Animation_5, map to 1 to 6 in the last byte,
		// so tag 6 sends 3. Any other tag leaves that byte at its default of 0.
		if (tag == 4){
			data[5] = (byte) 1;
		}else 	if (tag == 5){
			data[5] = (byte) 2;
		}else 	if (tag == 6){
			data[5] = (byte) 3;
		}else 	if (tag == 7){
			data[5] = (byte) 4;
		}else 	if (tag == 8){
			data[5] = (byte) 5;
		}else 	if (tag == 9){
			data[5] = (byte) 6;
		}
	
		lampActivity.sendData(data);
		
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * setLampActivity 灯效页面
	 */
	public void setLampActivity(LampActivity lampActivity) {
		this.lampActivity = lampActivity;
	}

}
