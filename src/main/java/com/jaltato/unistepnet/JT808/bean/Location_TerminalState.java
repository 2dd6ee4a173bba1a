/*
 * The type that IClientSendManage.sendStateMsg takes; it is Serializable and has no fields.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.Serializable;

public class Location_TerminalState implements Serializable {
}
