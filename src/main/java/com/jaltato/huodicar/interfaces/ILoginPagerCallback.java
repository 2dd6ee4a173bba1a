package com.jaltato.huodicar.interfaces;

public interface ILoginPagerCallback {
    void passwordLoginSuccess();

    void passwordLoginFail(String error);
}
