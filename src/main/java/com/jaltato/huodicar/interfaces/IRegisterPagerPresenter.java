package com.jaltato.huodicar.interfaces;

public interface IRegisterPagerPresenter {
    void registerAccount(String account, String password);
}
