/*
 * Fetches the locations of a set of terminals for a user type through HttpManager. It forwards
 * either the error message or the list of DeviceLocation objects to an ICarConditionCallback.
 */
package com.jaltato.huodicar.login;

import android.content.Context;

import com.jaltato.huodicar.bean.DeviceLocation;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.ICarConditionCallback;
import com.jaltato.huodicar.interfaces.ICarConditionPresenter;

import java.util.List;

public class CarConditionPresenter implements ICarConditionPresenter {

    private HttpManager client;
    private ICarConditionCallback callback;

    public CarConditionPresenter(Context context, ICarConditionCallback callback) {
        this.client = HttpManager.getInstance(context);
        this.callback = callback;
    }

    @Override
    public void getDeviceStatus(String[] terminalIds, int userType) {
        // terminalIds and userType pass to the client unchanged; nothing here checks for an empty
        // or null array.
        client.getDeviceStatus(terminalIds, userType, new HttpResultListener.HttpGetDeviceStatus() {
            @Override
            public void fail(String msg) {
                if (callback != null) {
                    callback.getDeviceStatusFailed(msg);
                }
            }

            @Override
            public void success(List<DeviceLocation> devStatuses) {
                // The list is handed over as received, without copying or filtering, so the
                // callback sees exactly what the client produced.
                if (callback != null) {
                    callback.getDeviceStatusSuccess(devStatuses);
                }
            }
        });
    }
}
