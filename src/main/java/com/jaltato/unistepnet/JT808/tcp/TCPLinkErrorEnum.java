package com.jaltato.unistepnet.JT808.tcp;

/**
 * Socket 错误枚举
 */

public enum TCPLinkErrorEnum {
    /**
     * NORMAL is passed when a state change has no link error.
     */
    NORMAL,   // 正常状态
    ERROR_NO_NET,  // 无网络
    ERROR_HAND_CLOSED,
    ERROR_SERVER_CLOSED,
    ERROR_IPORPORT,   // IP或端口不对
    ERROR_CONNECT,  //与设置的地址连接失败
    ERROR_OTHERS
}
