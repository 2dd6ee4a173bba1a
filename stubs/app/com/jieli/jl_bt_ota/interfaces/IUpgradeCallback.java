// Stands in for the JieLi OTA SDK's upgrade progress callback.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.i.b_2;

public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String address, boolean isNewReconnectWay);

    /** type 0 is the file check, any other type the firmware write; progress is a percentage. */
    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(b_2 error);
}
