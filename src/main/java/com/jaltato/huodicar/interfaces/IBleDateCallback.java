package com.jaltato.huodicar.interfaces;

/**
 * Receives the 15 status bytes read from the BLE EBA characteristic.
 */
public interface IBleDateCallback {
    void ble_rcv_BEA2(byte[] data);
}
