/*
 * Receives the outcome of a remote unlock request for CarConditionFragment_new. Each path resets
 * the lock switch view to state 0, saves an Announcement with the session account name and detail
 * and the current time, and shows a toast. Failure shows the server's info text in the toast.
 * Success marks the command as sent and unlocked before redrawing the car state.
 */
package com.jaltato.huodicar.fragments;

import android.widget.Toast;

import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;

class RemoteUnlockListener implements HttpResultListener.HttpRemoteControlListener {
    final CarConditionFragment_new fragment;

    RemoteUnlockListener(CarConditionFragment_new carConditionFragment) {
        this.fragment = carConditionFragment;
    }

    @Override
    public void fail(String info) {
        this.fragment.lockSwitchView.setState(0);
        CarConditionFragment_new carConditionFragment = this.fragment;
        carConditionFragment.dbHelper.saveDeviceMessage(new Announcement(carConditionFragment.app.session.accountName, this.fragment.app.session.accountDetail, "\u8fdc\u7a0b\u89e3\u9501\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + info, System.currentTimeMillis()), 0);
        Toast.makeText(this.fragment.context, info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void success() {
        this.fragment.lockSwitchView.setState(0);
        this.fragment.app.session.commandState.setSent(true);
        this.fragment.app.session.commandState.setLocked(false);
        // The redraw depends on the session carState: 1 keeps UI state 1, while any other value,
        // such as 2, shows state 3.
        if (this.fragment.app.session.carState == 1) {
            this.fragment.updateCarStateUi(1);
        } else {
            this.fragment.updateCarStateUi(3);
        }
        CarConditionFragment_new carConditionFragment = this.fragment;
        carConditionFragment.dbHelper.saveDeviceMessage(new Announcement(carConditionFragment.app.session.accountName, this.fragment.app.session.accountDetail, "\u8fdc\u7a0b\u89e3\u9501\u6210\u529f", System.currentTimeMillis()), 0);
        Toast.makeText(this.fragment.context, "\u8fdc\u7a0b\u540e\u53f0\u89e3\u9501\u6210\u529f", Toast.LENGTH_SHORT).show();
    }
}
