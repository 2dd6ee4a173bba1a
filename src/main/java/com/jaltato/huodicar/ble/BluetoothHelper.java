/*
 * Calls hidden BluetoothDevice and BluetoothHeadset methods, found by name through reflection, and
 * manages a headset profile proxy kept in static fields. startSearch starts discovery if none is
 * running, clears both proxies and asks for the HEADSET proxy. mProfileListener stores that proxy
 * later, when the service connects. connectHeadset acts only after the proxy has arrived, and
 * closeProxies releases whatever proxies are held. The bond and pairing helpers each look up one
 * method on the given class and invoke it on the device, returning its Boolean result where there
 * is one.
 */
package com.jaltato.huodicar.ble;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jaltato.huodicar.log.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * @item 用反射原理打开BluetoothDevice.java隐藏的配对方法
 */
public class BluetoothHelper {

	/*************** Proxies ******************/
	static BluetoothA2dp a2dpProxy;
	/**
	 * Set only by mProfileListener after startSearch. It is null before the service connects and
	 * after closeProxies.
	 */
	static BluetoothHeadset headsetProxy;

	public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = btClass.getMethod("removeBond");
		// getMethod finds only public methods. A missing method or a failing call is thrown to the
		// caller, because the method declares throws Exception.
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
		LogUtils.info("xhd", "---createBond---");
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Returns -1 on every path, whether or not connect was invoked. Any discovery in progress is
	 * cancelled before connecting.
	 */
	public static int connectHeadset(Context ct, BluetoothAdapter mBluetoothAdapter, BluetoothDevice device) throws Exception {
		if (mBluetoothAdapter != null) {
			if (headsetProxy != null) {
				if (mBluetoothAdapter.isDiscovering())
					mBluetoothAdapter.cancelDiscovery();
				LogUtils.info("xhd", "---connectBt---" + device.getName());
				// connect is looked up on the runtime class of the proxy, with a single
				// BluetoothDevice parameter.
				Method connect = headsetProxy.getClass().getMethod("connect", BluetoothDevice.class);
				connect.invoke(headsetProxy, device);
			}
		}

		return -1;
	}

	public static boolean cancelPairing(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public static boolean cancelBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	static public void closeProxies(BluetoothAdapter mBluetoothAdapter) {

		LogUtils.info("xhd", "---destroyBT---");
		// Each proxy is closed and cleared on its own, so a second call or a null adapter does
		// nothing more.
		if (mBluetoothAdapter != null && a2dpProxy != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
			a2dpProxy = null;
		}

		if (mBluetoothAdapter != null && headsetProxy != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
			headsetProxy = null;
		}
	}

	public static boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice, String str) throws Exception {
		try {
			// getDeclaredMethod searches only methods declared on btClass itself, not inherited
			// ones. str.getBytes() uses the platform default charset.
			Method removeBondMethod = btClass.getDeclaredMethod("setPin", byte[].class);
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice, new Object[] { str.getBytes() });
			LogUtils.i("returnValue", "" + returnValue.booleanValue());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
		// Lookup and call failures, including a null str, are caught and printed inside the try,
		// so this returns true whatever happened.
		return true;
	}

	public static void setPairingConfirmation(Class<?> btClass, BluetoothDevice device, boolean isConfirm) throws Exception {

		// Unlike setPin, a lookup or invoke failure here propagates to the caller.
		Method setPairingConfirmation = btClass.getDeclaredMethod("setPairingConfirmation", boolean.class);

		setPairingConfirmation.invoke(device, isConfirm);
	};

	static public void logMembers(Class classs) {
		try {
			// getMethods and getFields list public members only, including inherited ones.
			Method[] methods = classs.getMethods();
			for (int i = 0; i < methods.length; i++) {
				LogUtils.i("method name", methods[i].getName() + ";and the i is:" + i);
			}

			Field[] fields = classs.getFields();
			for (int i = 0; i < fields.length; i++) {
				LogUtils.i("Field name", fields[i].getName());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始搜索蓝牙设备并获取耳机 profile 代理
	 */
	public static void startSearch(Context ct, BluetoothAdapter mBluetoothAdapter) {
		if (!mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.startDiscovery();
		}

		LogUtils.info("xhd", "---searchBt---");
		// Both fields are cleared before the new request, so connectHeadset does nothing until
		// onServiceConnected delivers the HEADSET proxy.
		a2dpProxy = null;
		headsetProxy = null;
		mBluetoothAdapter.getProfileProxy(ct, mProfileListener, BluetoothProfile.HEADSET);
	}

	private static BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// Only a HEADSET proxy is stored; a2dpProxy is not assigned here.
			if (profile == BluetoothProfile.HEADSET) {
				headsetProxy = (BluetoothHeadset) proxy;
			}
		}

		// A disconnect leaves headsetProxy as it is.
		public void onServiceDisconnected(int profile) {

		}
	};
}
