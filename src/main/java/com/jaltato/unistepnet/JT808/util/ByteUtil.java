/*
 * Joins byte arrays: concat copies both inputs, in order, into one new array.
 */
package com.jaltato.unistepnet.JT808.util;

public class ByteUtil {

    /**
     * A new array holding first, then second.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        // A null argument throws NullPointerException at this length read.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
