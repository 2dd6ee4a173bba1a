/*
 * States passed, together with a TCPLinkErrorEnum, to TCP run-state callbacks.
 */
package com.jaltato.unistepnet.JT808.tcp;

// Tcp 打开之后的结果
public enum TCPRunStateEnum {
    OPEN_SUCCESS,
    OPEN_FAILURE,
    RUN_STOPED,
    // 处理所有请求之后准备断开连接之后回调
    DISCONNECT_PLATFORM_SUCCESS
}
