/*
 * Asks HttpManager to bind a terminal by type, number and IMEI, then relays the outcome to an
 * IBaseCallback: failure text to onReqFailed, success to onReqSuccess.
 */
package com.jaltato.huodicar.login;

import android.content.Context;

import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.IBaseCallback;
import com.jaltato.huodicar.interfaces.IBindDevPresenter;

public class BindDevicePresenter implements IBindDevPresenter {

    private HttpManager client;
    private IBaseCallback callback;

    /**
     * The client is fetched once through HttpManager.getInstance and kept; a null callback is
     * allowed and simply drops results.
     */
    public BindDevicePresenter(Context context, IBaseCallback callback) {
        this.client = HttpManager.getInstance(context);
        this.callback = callback;
    }

    @Override
    public void bindingDevice(int terminalType, String terminalNo, String imei) {
        client.bindDevice(terminalType, terminalNo, imei, new HttpResultListener.HttpBindingDeviceListener() {
            @Override
            public void fail(String msg) {
                // The null check runs for each result, so a presenter built without a callback
                // still sends the request but reports nothing.
                if (callback != null) {
                    callback.onReqFailed(msg);
                }
            }

            @Override
            public void success() {
                if (callback != null) {
                    callback.onReqSuccess();
                }
            }
        });
    }
}
