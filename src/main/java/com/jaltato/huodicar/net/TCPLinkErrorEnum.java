package com.jaltato.huodicar.net;

/** 
  * 类描述：TCP连接错误信息
  */
public enum TCPLinkErrorEnum {
	/**	正常 */
	NORMAL, 
	/** 无网络  */
	ERROR_NO_NET, 
	/** 本机关闭通知 */
	ERROR_HAND_CLOSED, 
	/** 服务器关闭通知 */
	ERROR_SERVER_CLOSED,
	/** IP、PORT错误 */
	ERROR_IPORPORT, 
	/** 连接失败 */
	ERROR_CONNECT,
	/** 其他未知 */
	ERROR_OTHERS
}
