/*
 * Shows two CustomDialog prompts from one lazily created shared instance. showHidPairingDialog
 * asks the user to pair a Bluetooth device named pairingName. On confirm it reports a state event
 * through BleCTools, opens the system Bluetooth settings and finishes the calling activity.
 * showSensingModeDialog offers a radio choice between HID and audio sensing, preselected from
 * PhoneApplication fields, and passes the user's pick on to the caller's listener.
 */
package com.jaltato.huodicar.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RadioGroup;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.views.CustomDialog;

public class DialogHelper {

    private static DialogHelper instance;

    private DialogHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }

        return instance;
    }


    public void showHidPairingDialog(Activity context, String pairingName) {
        CustomDialog dialog;

        dialog = new CustomDialog(context);
        dialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
            @Override
            public void onCancelClick() {

            }

            @Override
            public void onTextTitleClick() {

            }

            @Override
            public void onConfirmClick() {
                // Reports event 14 with value 1 through the BleCTools instance for this context,
                // before leaving for the system screen.
                BleCTools.getInstance(context).sendEventState(14, 1);
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // The settings screen starts in its own task, and the calling activity is finished
                // right after, so it is no longer on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                context.finish();
            }
        });

        dialog.setDialogTitle("HID感应连接");
        dialog.setContentText("HID感应连接打开后,打开手机蓝牙设置,请在30秒内配对名称为："
                + pairingName + " 的蓝牙即可，解除绑定后，需取消HID蓝牙配对");
        dialog.setConfirmText("确定");
        dialog.setCancelText("取消");

        // Any exception thrown while showing is logged and swallowed, so the caller never sees a
        // failed display.
        try {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            LogUtils.i("costom_dialog", "---bt dialog erorr---" + e.getMessage());
        }
    }


    public void showSensingModeDialog(Activity activity, RadioGroup.OnCheckedChangeListener l, PhoneApplication appLication) {
        CustomDialog dialog;
        dialog = new CustomDialog(activity);
        dialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
            @Override
            public void onCancelClick() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onTextTitleClick() {

            }

            @Override
            public void onConfirmClick() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.setDialogTitle("感应控车");
        dialog.setContentText("对应耳机声音有冲突的可以选择：HID感应,默认建议选择：音频感应");
        dialog.setContentTextSize(12f);
        dialog.setConfirmText("知道了");
        dialog.setCancelVisible(false);
        // Clears any selection first. HID wins when hidSwitch is 1; otherwise the SPP button is
        // checked only when sensingType is 0. Any other combination leaves no button checked, e.g.
        // hidSwitch 0 with sensingType 1 selects nothing. The preselection is applied before this
        // dialog's change listener is installed below.
        dialog.setCheckedId(-1);
        dialog.setRadioGroupVisible(true);
        if (appLication.hidSwitch == 1) {
            dialog.setCheckedId(R.id.car_set_radiobtn_hid);
        } else if (appLication.sensingType == 0) {
            dialog.setCheckedId(R.id.car_set_radiobtn_spp);
        }
        // A pick first closes the dialog and then forwards the group and id to the caller's
        // listener, if one was given. With a null listener a pick only closes the dialog.
        dialog.setCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (l != null) {
                    l.onCheckedChanged(group, checkedId);
                }

            }
        });

        try {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            LogUtils.i("costom_dialog", "---bt dialog erorr---" + e.getMessage());
        }

    }
}
