package com.jaltato.huodicar.interfaces;

public interface ILoginPagerPresenter {
    void loginPassword(String account, String password, int loginType);
}
