/*
 * The type that IMsgListener.textSendDown receives; it is Serializable and has no fields.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.Serializable;

public class P_TextIssued implements Serializable {
}
