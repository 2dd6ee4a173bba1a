package com.jaltato.unistepnet.JT808.tcp;

/**
 * TCP管理的回调接口
 *
 */
public interface ITcpCallBack {
    // 运行状态
    public void onTCPRunState(int socketId, TCPRunStateEnum state, TCPLinkErrorEnum linkError);
    // 获得数据
    public void onTCPReceiveDatas(int socketId, byte[] bodys);
}
