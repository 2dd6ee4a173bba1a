package com.jaltato.huodicar.interfaces;

import com.jaltato.huodicar.bean.DeviceMsg;

import java.util.List;

public interface IMineCallback {
    void unBindingDeviceSuccess();

    void unBindingDeviceFail(String msg);

    void searchDeviceFail(String msg);

    void searchDeviceSuccess(List<DeviceMsg> deviceList);
}
