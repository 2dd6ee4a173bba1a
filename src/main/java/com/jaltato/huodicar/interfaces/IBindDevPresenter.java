package com.jaltato.huodicar.interfaces;

public interface IBindDevPresenter {
    void bindingDevice(int terminalType, String terminalNo, String imei);
}
