// Stands in for the JieLi OTA SDK's OTA manager: the app supplies the BLE link, this sends the firmware file over it.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.a_2;
import com.jieli.jl_bt_ota.model.i.b_2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class o {
    /** Bytes of the MTU taken by the ATT header of a GATT write. */
    private static final int GATT_WRITE_HEADER = 3;

    private a_2 options = new a_2();
    private volatile int mtu;
    private volatile BluetoothDevice device;
    private volatile int connectionState;
    private volatile byte[] receivedData;
    private volatile boolean released;
    private HandlerThread worker;

    public o(Context context) {
    }

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract void errorEventCallback(b_2 error);

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract BluetoothDevice getConnectedDevice();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    /** The options kept by configure. */
    public a_2 h() {
        return options;
    }

    public void configure(a_2 options) {
        this.options = options;
    }

    public void onBtDeviceConnection(BluetoothDevice device, int state) {
        this.device = device;
        this.connectionState = state;
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.mtu = mtu;
        }
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        this.receivedData = data;
    }

    /**
     * Sends on a worker thread with a looper: the app's callbacks post UI work themselves, block
     * with sleeps, and show toasts on the thread they are called on.
     */
    public synchronized void startOTA(final IUpgradeCallback callback) {
        if (worker == null) {
            worker = new HandlerThread("ota");
            worker.start();
        }
        new Handler(worker.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                upgrade(callback);
            }
        });
    }

    /** Stops a running upgrade after the piece being sent, and ends the worker thread. */
    public synchronized void release() {
        released = true;
        if (worker != null) {
            worker.quitSafely();
            worker = null;
        }
    }

    private void upgrade(IUpgradeCallback callback) {
        String path = options.getFilePath();
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || file.length() == 0) {
            fail(callback, "firmware file missing or empty: " + path);
            return;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            fail(callback, "cannot read firmware file: " + e.getMessage());
            return;
        }
        callback.onStartOTA();
        int size = Math.max(1, (mtu > 0 ? mtu : options.getMtu()) - GATT_WRITE_HEADER);
        BluetoothDevice target = getConnectedDevice();
        if (target == null) {
            target = device;
        }
        // Pieces go out one after another from offset 0 without waiting for any reply from the
        // device. Data handed to onReceiveDeviceData is kept but never read, and onNeedReconnect
        // and type-0 progress are never raised. JieLi's manager instead drives the transfer
        // through its command exchange with the device.
        for (int index = 0; index < data.length; index += size) {
            if (released) {
                callback.onCancelOTA();
                return;
            }
            byte[] piece = Arrays.copyOfRange(data, index, Math.min(index + size, data.length));
            if (!sendDataToDevice(target, piece)) {
                fail(callback, "sending firmware failed at byte " + index);
                return;
            }
            callback.onProgress(1, (index + piece.length) * 100f / data.length);
        }
        callback.onStopOTA();
    }

    private void fail(IUpgradeCallback callback, String message) {
        b_2 error = new b_2(message);
        errorEventCallback(error);
        callback.onError(error);
    }
}
