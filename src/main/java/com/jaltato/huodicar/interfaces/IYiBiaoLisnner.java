package com.jaltato.huodicar.interfaces;

/**
 * Receives raw meter (yibiao) frames from BleCTools.
 */
public interface IYiBiaoLisnner {
    void bt_yibiao_data_rcv(byte[] data);
}
