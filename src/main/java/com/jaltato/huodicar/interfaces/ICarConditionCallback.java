package com.jaltato.huodicar.interfaces;

import com.jaltato.huodicar.bean.DeviceLocation;

import java.util.List;

public interface ICarConditionCallback {
    void getDeviceStatusFailed(String msg);

    void getDeviceStatusSuccess(List<DeviceLocation> devStatuses);
}
