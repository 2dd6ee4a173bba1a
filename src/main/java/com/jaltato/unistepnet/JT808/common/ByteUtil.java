package com.jaltato.unistepnet.JT808.common;

/**
 * The BCD helpers under the names the header codec uses.
 */
public class ByteUtil {

    public static String bcdToString(byte[] bcd) {
        return BcdUtil.bcdToString(bcd);
    }

    public static byte[] stringToBcd(String str) {
        return BcdUtil.stringToBcd(str);
    }
}
