package com.jaltato.huodicar.utils;

/**
 * Hex dumps of byte arrays, used for logging BLE and TCP frames.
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
}
