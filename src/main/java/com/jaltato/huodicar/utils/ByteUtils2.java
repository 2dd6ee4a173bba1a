package com.jaltato.huodicar.utils;

import java.nio.charset.Charset;

/**
 * Conversions between strings and the byte fields of the BLE frames.
 */
public class ByteUtils2 {

    /**
     * Packs a digit string (the account phone number or the terminal id) into a field of
     * {@code length} bytes, two digits per byte (BCD, the digits read as hex nibbles). The string is
     * right-aligned and the field is padded with leading zeros: "12344445555" with length 6 gives
     * 01 23 44 44 55 55, and "" gives six zero bytes. When the string has more than 2 * length
     * digits, only the last 2 * length are kept.
     */
    public static byte[] macToBytes(String value, int length) {
        byte[] result = new byte[length];
        int nibble = 0;
        for (int i = value.length() - 1; i >= 0 && nibble < length * 2; i--, nibble++) {
            int digit = Character.digit(value.charAt(i), 16);
            int index = length - 1 - nibble / 2;
            if (nibble % 2 == 0)
                result[index] = (byte) digit;
            else
                result[index] = (byte) (result[index] | (digit << 4));
        }
        return result;
    }

    public static byte[] toBytes(String value, int length) {
        return macToBytes(value, length);
    }

    public static String bytesToString(byte[] data, String charsetName) {
        return new String(data, Charset.forName(charsetName));
    }

    public static String decodeString(byte[] data, String charsetName) {
        return bytesToString(data, charsetName);
    }

    public static byte[] stringToBytes(String value, String charsetName) {
        return value.getBytes(Charset.forName(charsetName));
    }

    /**
     * Lower-case hex with no separators, e.g. {0, 0, 1, 0} gives "00000100".
     */
    public static String bytesToHexString(byte[] data) {
        return ByteUtils.bytesToHex(data);
    }
}
