// Stands in for the JieLi OTA SDK's connection event callback.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

public abstract class a_2 {
    public a_2() {
    }

    public abstract void onConnection(BluetoothDevice device, int status);
}
