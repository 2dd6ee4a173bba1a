package com.jaltato.huodicar.interfaces;

/**
 * Result of a request that returns no data (device binding, registration).
 */
public interface IBaseCallback {
    void onReqFailed(String msg);

    void onReqSuccess();
}
