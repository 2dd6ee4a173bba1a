/*
 * Reports the result of a remote ignition request back to CarConditionFragment_new by writing its
 * fields directly. Each outcome returns the power button view to state 0 and saves an Announcement
 * with the session account name and detail and the current time. Failure sets the slide helper's
 * car state to -1 and shows the server's info in a toast. Success marks the command as sent and
 * powered, then draws car state 1 whatever the previous carState was.
 */
package com.jaltato.huodicar.fragments;

import android.widget.Toast;

import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;

class RemoteIgnitionListener implements HttpResultListener.HttpRemoteControlListener {
    final CarConditionFragment_new fragment;

    RemoteIgnitionListener(CarConditionFragment_new carConditionFragment) {
        this.fragment = carConditionFragment;
    }

    @Override
    public void fail(String info) {
        this.fragment.powerOnOffView.setState(0);
        this.fragment.slideDragHelper.setCarState(-1);
        CarConditionFragment_new carConditionFragment = this.fragment;
        carConditionFragment.dbHelper.saveDeviceMessage(new Announcement(carConditionFragment.app.session.accountName, this.fragment.app.session.accountDetail, "\u8fdc\u7a0b\u70b9\u706b\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + info, System.currentTimeMillis()), 0);
        Toast.makeText(this.fragment.context, info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void success() {
        this.fragment.powerOnOffView.setState(0);
        this.fragment.app.session.commandState.setSent(true);
        this.fragment.app.session.commandState.setPowered(true);
        this.fragment.updateCarStateUi(1);
        CarConditionFragment_new carConditionFragment = this.fragment;
        carConditionFragment.dbHelper.saveDeviceMessage(new Announcement(carConditionFragment.app.session.accountName, this.fragment.app.session.accountDetail, "\u8fdc\u7a0b\u70b9\u706b\u6210\u529f", System.currentTimeMillis()), 0);
        Toast.makeText(this.fragment.context, "\u8fdc\u7a0b\u70b9\u706b\u6210\u529f", Toast.LENGTH_SHORT).show();
    }
}
