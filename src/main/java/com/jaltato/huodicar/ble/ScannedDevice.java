/*
 * Pairs a discovered BluetoothDevice with its signal strength, as public mutable fields defaulting
 * to null and 0.
 */
package com.jaltato.huodicar.ble;

import android.bluetooth.BluetoothDevice;

/**
 * @item 设备类
 */

public class ScannedDevice {

	public BluetoothDevice device = null;
	public int rssi = 0;

	public ScannedDevice() {

	}

	public ScannedDevice(BluetoothDevice mode, int rssi) {
		this.device = mode;
		this.rssi = rssi;

	}
}
