/*
 * Registers an account with a password through HttpManager and reports back on an IBaseCallback:
 * onReqFailed with the message, or onReqSuccess.
 */
package com.jaltato.huodicar.login;

import android.content.Context;

import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.IBaseCallback;
import com.jaltato.huodicar.interfaces.IRegisterPagerPresenter;

public class RegisterPagerPresenter implements IRegisterPagerPresenter {

    private HttpManager client;
    private IBaseCallback callback;

    /**
     * Shares the IBaseCallback contract with BindDevicePresenter, and onReqSuccess carries no
     * arguments, so one callback instance serving both can't tell which request finished.
     */
    public RegisterPagerPresenter(Context context, IBaseCallback callback) {
        this.client = HttpManager.getInstance(context);
        this.callback = callback;
    }

    @Override
    public void registerAccount(String account, String password) {
        // Account and password are forwarded as given; no empty or null check happens here.
        client.registerUser(account, password, new HttpResultListener.HttpRegisterListener() {
            @Override
            public void fail(String msg) {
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
