/*
 * Receives the outcome of a remote lock request for CarConditionFragment_new. Both paths reset the
 * lock switch view to state 0, show a toast, and save an Announcement stamped with the current
 * time. Unlike the power listeners, failure leaves the slide helper's car state untouched.
 */
package com.jaltato.huodicar.fragments;

import android.widget.Toast;

import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;

class RemoteLockListener implements HttpResultListener.HttpRemoteControlListener {
    final CarConditionFragment_new fragment;

    RemoteLockListener(CarConditionFragment_new carConditionFragment) {
        this.fragment = carConditionFragment;
    }

    @Override
    public void fail(String info) {
        this.fragment.lockSwitchView.setState(0);
        Toast.makeText(this.fragment.context, info, Toast.LENGTH_SHORT).show();
        CarConditionFragment_new carConditionFragment = this.fragment;
        // The stored text is a fixed prefix followed by the info string from the failed request.
        carConditionFragment.dbHelper.saveDeviceMessage(new Announcement(carConditionFragment.app.session.accountName, this.fragment.app.session.accountDetail, "\u8fdc\u7a0b\u52a0\u9501\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + info, System.currentTimeMillis()), 0);
    }

    @Override
    public void success() {
        this.fragment.lockSwitchView.setState(0);
        Toast.makeText(this.fragment.context, "\u8fdc\u7a0b\u540e\u53f0\u52a0\u9501\u6210\u529f", Toast.LENGTH_SHORT).show();
        CarConditionFragment_new carConditionFragment = this.fragment;
        carConditionFragment.dbHelper.saveDeviceMessage(new Announcement(carConditionFragment.app.session.accountName, this.fragment.app.session.accountDetail, "\u8fdc\u7a0b\u52a0\u9501\u6210\u529f", System.currentTimeMillis()), 0);
        // Success marks the command as sent and locked, then always draws car state 2 regardless
        // of the session's carState.
        this.fragment.app.session.commandState.setSent(true);
        this.fragment.app.session.commandState.setLocked(true);
        this.fragment.updateCarStateUi(2);
    }
}
