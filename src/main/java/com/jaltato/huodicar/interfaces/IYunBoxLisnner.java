package com.jaltato.huodicar.interfaces;

/**
 * Cloud-box messages forwarded by BleCTools: state reports (code 48 or 49 with the state byte)
 * and whole data frames.
 */
public interface IYunBoxLisnner {
    void bt_yunbox_state(int code, int state);

    void bt_yunbox_data_rcv(byte[] bytes);
}
