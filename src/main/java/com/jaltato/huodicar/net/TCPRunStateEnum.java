package com.jaltato.huodicar.net;

/**
 * Run states passed to onTCPRunState.
 */
public enum TCPRunStateEnum {
	/**
	 * 打开成功
	 */
	OPEN_SUCCESS, 
	/**
	 * 打开失败
	 */
	OPEN_FAILURE, 
	/**
	 * 运行被停止
	 */
	RUN_STOPED, 
	/**
	 * 断开平台成功
	 */
	DISCONNECT_PLATFORM_SUCCESS
}
