package com.jaltato.huodicar.utils;

import java.nio.charset.Charset;

/**
 * Hex dumps of byte arrays, used for logging BLE and TCP frames, and conversions between strings
 * and the byte fields of the BLE frames.
 */
public class ByteUtils {

    /**
     * Lower-case hex with no separators, e.g. {0xAA, 0x7D} gives "aa7d".
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    /**
     * Upper-case hex with no separators, e.g. {0xAA, 0x7D} gives "AA7D".
     */
    public static String bytesToHexUpper(byte[] data) {
        return bytesToHex(data).toUpperCase();
    }

    /**
     * Upper-case hex with one space between bytes, e.g. {0xAA, 0x7D} gives "AA 7D".
     */
    public static String bytesToHexSpaced(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Packs a digit string (the account phone number or the terminal id) into a field of
     * {@code length} bytes, two digits per byte (BCD, the digits read as hex nibbles). The string is
     * right-aligned and the field is padded with leading zeros: "12344445555" with length 6 gives
     * 01 23 44 44 55 55, and "" gives six zero bytes. When the string has more than 2 * length
     * digits, only the last 2 * length are kept.
     */
    public static byte[] digitsToBcd(String value, int length) {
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

    public static String bytesToString(byte[] data, String charsetName) {
        return new String(data, Charset.forName(charsetName));
    }

    public static byte[] stringToBytes(String value, String charsetName) {
        return value.getBytes(Charset.forName(charsetName));
    }
}
