/*
 * The type that IClientSendManage.sendWarnMsg takes; it is Serializable and has no fields.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.Serializable;

public class Location_AlarmFlag implements Serializable {
}
