package com.jaltato.unistepnet.JT808.sms;

/**
 * sms管理的回调接口
 *
 */
public interface ISmsManagerCallBack {
    // 获得数据
    public void onSMSReceiveDatas(String smsPhonenumber, byte[] bodys);
}
