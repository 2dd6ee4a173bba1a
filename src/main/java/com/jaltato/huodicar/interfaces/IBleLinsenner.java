package com.jaltato.huodicar.interfaces;

/**
 * Receives the data the lamp device sends over BLE.
 */
public interface IBleLinsenner {
    void BleRvcDate(byte[] bs);
}
