/*
 * Sends account, password and login type to HttpManager's login call and maps the result onto an
 * ILoginPagerCallback: passwordLoginFail with the message, or passwordLoginSuccess.
 */
package com.jaltato.huodicar.login;

import android.content.Context;

import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.ILoginPagerCallback;
import com.jaltato.huodicar.interfaces.ILoginPagerPresenter;

public class LoginPagerPresenter implements ILoginPagerPresenter {

    private HttpManager client;
    /**
     * Final, so the callback is fixed for this presenter's life; it may still be null, in which
     * case login results are dropped.
     */
    private final ILoginPagerCallback callback;

    public LoginPagerPresenter(Context context, ILoginPagerCallback callback) {
        this.client = HttpManager.getInstance(context);
        this.callback = callback;
    }

    @Override
    public void loginPassword(String account, String password, int loginType) {
        // loginType is forwarded unchanged and is not checked here.
        client.login(account, password, loginType, new HttpResultListener.HttpLoginListener() {
            @Override
            public void fail(String msg) {
                if (callback != null) {
                    callback.passwordLoginFail(msg);
                }
            }

            @Override
            public void success() {
                if (callback != null) {
                    callback.passwordLoginSuccess();
                }
            }
        });
    }
}
