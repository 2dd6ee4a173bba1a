/*
 * The type that IClientSendManage.operationDataReport takes; it is Serializable and has no fields.
 */
package com.jaltato.unistepnet.JT808.bean;

import java.io.Serializable;

public class T_OperationDataReport implements Serializable {
}
