/*
 * Handles the result of a remote flame-out request for CarConditionFragment_new, reaching into its
 * fields directly. Both outcomes reset the power button view to state 0, record an Announcement
 * through the fragment's database helper, and show a toast. Success also marks the session command
 * as sent and unpowered, then redraws the car state.
 */
package com.jaltato.huodicar.fragments;

import android.widget.Toast;

import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;

class RemoteFlameOutListener implements HttpResultListener.HttpRemoteControlListener {
    final CarConditionFragment_new fragment;

    RemoteFlameOutListener(CarConditionFragment_new carConditionFragment) {
        this.fragment = carConditionFragment;
    }

    /**
     * Failure also sets the slide helper's car state to -1, and the saved message puts the
     * server's info text after a fixed prefix.
     */
    @Override
    public void fail(String info) {
        this.fragment.powerOnOffView.setState(0);
        this.fragment.slideDragHelper.setCarState(-1);
        CarConditionFragment_new carConditionFragment = this.fragment;
        carConditionFragment.dbHelper.saveDeviceMessage(new Announcement(carConditionFragment.app.session.accountName, this.fragment.app.session.accountDetail, "\u8fdc\u7a0b\u7184\u706b\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + info, System.currentTimeMillis()), 0);
        Toast.makeText(this.fragment.context, info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void success() {
        this.fragment.powerOnOffView.setState(0);
        this.fragment.app.session.commandState.setSent(true);
        this.fragment.app.session.commandState.setPowered(false);
        // Only carState 2 keeps UI state 2; 1, 3 and every other value map to 3.
        if (this.fragment.app.session.carState == 1) {
            this.fragment.updateCarStateUi(3);
        } else if (this.fragment.app.session.carState == 2) {
            this.fragment.updateCarStateUi(2);
        } else if (this.fragment.app.session.carState == 3) {
            this.fragment.updateCarStateUi(3);
        } else {
            this.fragment.updateCarStateUi(3);
        }
        CarConditionFragment_new carConditionFragment = this.fragment;
        carConditionFragment.dbHelper.saveDeviceMessage(new Announcement(carConditionFragment.app.session.accountName, this.fragment.app.session.accountDetail, "\u8fdc\u7a0b\u7184\u706b\u6210\u529f", System.currentTimeMillis()), 0);
        Toast.makeText(this.fragment.context, "\u8fdc\u7a0b\u7184\u706b\u6210\u529f", Toast.LENGTH_SHORT).show();
    }
}
