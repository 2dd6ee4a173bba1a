package com.jaltato.huodicar.interfaces;

public interface IMinePresenter {
    void searchDevice(int pageNo, int pageSize);

    void unBindingDevice(int terminalType, String terminalNo);
}
