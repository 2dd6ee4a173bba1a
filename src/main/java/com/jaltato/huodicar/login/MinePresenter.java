/*
 * Serves two requests through HttpManager: paging through the user's terminals and unbinding one
 * terminal. Each result goes to the matching pair of IMineCallback methods, with search results
 * delivered as a list of DeviceMsg.
 */
package com.jaltato.huodicar.login;

import android.content.Context;

import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.IMineCallback;
import com.jaltato.huodicar.interfaces.IMinePresenter;

import java.util.List;

public class MinePresenter implements IMinePresenter {

    private HttpManager client;
    private IMineCallback callback;

    public MinePresenter(Context context, IMineCallback callback) {
        this.client = HttpManager.getInstance(context);
        this.callback = callback;
    }

    @Override
    public void searchDevice(int pageNo, int pageSize) {
        // pageNo and pageSize pass to searchUserTerminals unchanged; this presenter keeps no
        // paging state, so the caller tracks which page comes next.
        client.searchUserTerminals(pageNo, pageSize, new HttpResultListener.HttpSearchDeviceListener() {
            @Override
            public void fail(String msg) {
                if (callback != null) {
                    callback.searchDeviceFail(msg);
                }
            }

            @Override
            public void success(List<DeviceMsg> datas) {
                if (callback != null) {
                    callback.searchDeviceSuccess(datas);
                }
            }
        });
    }

    @Override
    public void unBindingDevice(int terminalType, String terminalNo) {
        // Unbinding needs only type and number, not the IMEI that binding takes.
        client.unbindDevice(terminalType, terminalNo, new HttpResultListener.HttpUnBindingDeviceListener() {
            @Override
            public void fail(String msg) {
                // Both listeners check callback before each call, so a null callback turns either
                // request into one whose result is ignored.
                if (callback != null) {
                    callback.unBindingDeviceFail(msg);
                }
            }

            @Override
            public void success() {
                if (callback != null) {
                    callback.unBindingDeviceSuccess();
                }
            }
        });
    }
}
