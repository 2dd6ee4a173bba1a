package com.jaltato.unistepnet.JT808.comm.common;

import java.io.Serializable;

/**
 * A message between the link service and its clients: its type (mostly a JT808 message id) and
 * its data, carried as the "object" extra of a broadcast.
 */
public class BaseMessageBean implements Serializable {
    private int type;
    private Object data;

    public BaseMessageBean(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
