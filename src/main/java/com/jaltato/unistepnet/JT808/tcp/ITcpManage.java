package com.jaltato.unistepnet.JT808.tcp;

/**
 * TCP管理的接口
 *
 */
public interface ITcpManage {
    // 建立连接
    public boolean createSocket(int socketId, final String hostname, final int port);
    // 发送数据
    public void sendMsg(int socketId, byte[] body);
    // 设置回调
    public void setTcpManagerListener(ITcpManagerCallBack tcpManagerListener);
    // 关闭连接
    public boolean closeSocket(int socketId);
}
