package com.jaltato.unistepnet.JT808.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Byte helpers of the JT808 codec: BCD numbers and times, fixed-width strings, the frame checksum
 * and escaping.
 */
public class BcdUtil {

    /**
     * Packs two hex digits per byte; an odd-length string gets a leading '0', so "13900000000"
     * becomes the 6 bytes 01 39 00 00 00 00.
     */
    public static byte[] stringToBcd(String str) {
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        byte[] bcd = new byte[str.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = (byte) (Character.digit(str.charAt(2 * i), 16) << 4 | Character.digit(str.charAt(2 * i + 1), 16));
        }
        return bcd;
    }

    /**
     * BCD of exactly length bytes: the digits are left-padded with '0' to 2 * length.
     */
    public static byte[] stringToBcd(String str, int length) {
        StringBuilder digits = new StringBuilder(str);
        while (digits.length() < length * 2) {
            digits.insert(0, '0');
        }
        return stringToBcd(digits.toString());
    }

    public static String bcdToString(byte[] bcd) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bcd) {
            sb.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }

    public static byte[] strToBcd(String str, int length) {
        return stringToBcd(str, length);
    }

    public static String bcdToStr(byte[] bcd) {
        return bcdToString(bcd);
    }

    public static byte[] toBcdBytes(String str) {
        return stringToBcd(str);
    }

    /**
     * The string in charset, cut or padded with 0x00 to exactly length bytes.
     */
    public static byte[] toFixedBytes(String str, String charset, int length) {
        return Arrays.copyOf(stringToBytes(str, charset), length);
    }

    public static byte[] stringToFixedBytes(String str, String charset, int length) {
        return toFixedBytes(str, charset, length);
    }

    public static byte[] toFixedLengthBytes(String str, String charset, int length) {
        return toFixedBytes(str, charset, length);
    }

    public static byte[] stringToBytes(String str, String charset) {
        return str.getBytes(Charset.forName(charset));
    }

    public static String bytesToString(byte[] bytes, String charset) {
        return new String(bytes, Charset.forName(charset));
    }

    public static String readString(DataInputStream in, int length, String charset) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytesToString(bytes, charset);
    }

    /**
     * JT808 times are BCD[6] YYMMDDhhmmss in GMT+8.
     */
    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format;
    }

    /**
     * @param time milliseconds since the epoch
     */
    public static byte[] timeToBcd(long time) {
        return stringToBcd(timeFormat().format(new Date(time)));
    }

    /**
     * @return seconds since the epoch of a YYMMDDhhmmss string
     */
    public static long parseTime(String time) throws ParseException {
        return timeFormat().parse(time).getTime() / 1000;
    }

    /**
     * XOR of the bytes from start to the end of data, as 0..255.
     */
    public static int checkSum(byte[] data, int start) {
        int sum = 0;
        for (int i = start; i < data.length; i++) {
            sum ^= data[i];
        }
        return sum & 0xff;
    }

    /**
     * Copies data with each 0x7E from start (inclusive) to end (exclusive) sent as 7D 02 and each
     * 0x7D as 7D 01; the bytes outside that range are copied as they are.
     */
    public static byte[] escape(byte[] data, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
        for (int i = 0; i < data.length; i++) {
            if (i >= start && i < end && (data[i] == Jt808MessageIds.ESCAPE_END || data[i] == Jt808MessageIds.ESCAPE_PREFIX)) {
                out.write(Jt808MessageIds.ESCAPE_PREFIX);
                out.write(data[i] == Jt808MessageIds.ESCAPE_END ? Jt808MessageIds.ESCAPE_SECOND : Jt808MessageIds.ESCAPE_FIRST);
            } else {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }
}
