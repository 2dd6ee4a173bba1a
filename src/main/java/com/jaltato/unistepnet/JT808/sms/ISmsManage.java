package com.jaltato.unistepnet.JT808.sms;

/**
 * sms管理的接口
 *
 */
public interface ISmsManage {
    // 发送数据
    public void sendSmsMsg(String phoneNumber, byte[] body);
    // 设置回调，回调后可以获取短信所回调的内容
    public void setSmsManagerListener(ISmsManagerCallBack smsManagerListener);
}
