package com.jaltato.huodicar.interfaces;

public interface ICarConditionPresenter {
    void getDeviceStatus(String[] terminalIds, int userType);
}
