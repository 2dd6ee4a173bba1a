/*
 * Formats epoch milliseconds and java.sql Date and Timestamp values into fixed text patterns,
 * builds and parses Date and Timestamp values from fields or strings, reads the current calendar
 * fields, and sets the system clock. Each formatting call creates a new SimpleDateFormat, so no
 * formatter state is shared between calls, and all results use the default time zone.
 */
package com.jaltato.huodicar.utils;

import android.os.SystemClock;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * @Description: 时间工具相关类
 */
public class TimeUtils {

    public static final int MICROS_PER_SECOND = 1000_000;
    public static final double KMH_FACTOR = 3.6;

    /**
     * 获取文件时间
     */
    public static String formatFileTime(long paramLong) {
        // The pattern has no colons or spaces, so the result can be placed inside a file name.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Long.valueOf(paramLong));
    }

    public static String formatDate(long paramLong) {
        return new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(paramLong));
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static Timestamp currentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static int[] getCurrentDateParts() {
        Calendar calendar = Calendar.getInstance();
        return new int[]{
                calendar.get(Calendar.YEAR),
                1 + calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        };
    }

    public static void setSystemTime(long timeMillis) {
        long timeSecond = timeMillis / 1000;
        // Only times whose second count stays below Integer.MAX_VALUE, 2147483647, are applied;
        // larger values are ignored without notice.
        if (timeSecond < Integer.MAX_VALUE) {
            SystemClock.setCurrentTimeMillis(timeMillis);
        }
    }

    public static String formatTimestampWithMillis(Timestamp timestamp) {
        // "HH" is a 24-hour field, so 01:00 and 13:00 give different strings.
        String formatter = "yyyyMMdd_HHmmssSSS";
        SimpleDateFormat sdf = new SimpleDateFormat(formatter);
        return sdf.format(timestamp);
    }

    public static String formatTimestampMinute(Timestamp timestamp) {
        String formatter = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(formatter);
        return sdf.format(timestamp);
    }

    public static String formatTimestamp(Timestamp timestamp) {
        String formatter = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(formatter);
        return sdf.format(timestamp);
    }

    public static String formatShortTimestamp(Timestamp timestamp) {
        String formatter = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(formatter);
        String tmp = sdf.format(timestamp);
        // Dropping the first two characters removes the century, leaving a 12-character
        // yyMMddHHmmss string.
        return tmp.substring(2);
    }

    public static String formatCompactDateTime(long paramLong) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(paramLong));
    }

    public static String formatDayOfMillis(long paramLong) {
        return new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(paramLong));
    }

    public static Date createDate(int year, int month, int day) {
        // This Date constructor takes the year as an offset from 1900 and a zero-based month, so
        // both are shifted here. An out-of-range day rolls over, e.g. day 32 of month 1 becomes
        // day 1 of month 2.
        return new Date(year - 1900, month - 1, day);
    }

    public static Date parseDate(String dateString) {
        // Expects yyyy-[m]m-[d]d text and throws IllegalArgumentException for anything else.
        return Date.valueOf(dateString);
    }

    public static Timestamp createTimestamp(int year, int month, int day, int hour, int minute, int second, int nanosecond) {
        // Same year and month shifts as createDate; nanosecond must be in the range 0 to
        // 999,999,999.
        return new Timestamp(year - 1900, month - 1, day, hour, minute, second, nanosecond);
    }

    public static Timestamp parseTimestamp(String dateString) {
        // Expects yyyy-[m]m-[d]d hh:mm:ss with an optional fraction and throws
        // IllegalArgumentException otherwise.
        return Timestamp.valueOf(dateString);
    }

}
