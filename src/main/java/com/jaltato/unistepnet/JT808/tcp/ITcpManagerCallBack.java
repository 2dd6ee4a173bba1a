/*
 * Listener accepted by ITcpManage.setTcpManagerListener, receiving per-socket state changes and
 * received bytes.
 */
package com.jaltato.unistepnet.JT808.tcp;

public interface ITcpManagerCallBack {
    // TCP 的状态回调
    public void onTCPRunState(int socketId, TCPRunStateEnum state, TCPLinkErrorEnum linkError);
    // TCP 接收数据的回调
    public void onTCPReceiveDatas(int socketId, byte[] bodys);
}
