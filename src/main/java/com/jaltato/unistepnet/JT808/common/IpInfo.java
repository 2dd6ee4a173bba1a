package com.jaltato.unistepnet.JT808.common;

import java.io.Serializable;

/**
 * State of one platform link; it travels in a BaseMessageBean.
 */
public class IpInfo implements Serializable {
    // 1 while the link is up, 0 while it is down
    public int linkState;
}
