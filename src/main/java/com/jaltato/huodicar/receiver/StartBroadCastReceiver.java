/*
 * Starts BleService when the device finishes booting, but only if a saved login flag is true.
 * Every other broadcast action is logged and otherwise ignored.
 */
package com.jaltato.huodicar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.service.BleService;
import com.jaltato.huodicar.utils.SpHelper;


public class StartBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.debug("xhd","action = "+action);
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
           SpHelper spHelper = new SpHelper(context);
            // A missing key reads as false, so a device that never saved the flag does not start
            // the service at boot.
            boolean isLogin= spHelper.getBoolean("key_is_login",false);
            if(isLogin){
                Intent intent1 = new Intent(context, BleService.class);
                context.startService(intent1);
            }
        }
    }
}
