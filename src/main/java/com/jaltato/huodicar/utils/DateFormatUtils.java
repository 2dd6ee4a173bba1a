/*
 * Converts between epoch milliseconds and text in a few fixed patterns, and renders a millisecond
 * duration as hours with two decimals. Each pattern has its own static SimpleDateFormat, created
 * on the first call that needs it and reused by every later call. The parsing methods return 0
 * instead of throwing when the text does not match.
 */
package com.jaltato.huodicar.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timeFormat;
    private static SimpleDateFormat dateTimeFormat;
    private static SimpleDateFormat looseDateTimeFormat;
    private static SimpleDateFormat dateTimeMinuteFormat;

    public static long parseDateTimeToMillis(String datetime) {
        Date date = null;
        if (dateTimeFormat == null)
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = dateTimeFormat.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A ParseException leaves date null, so unparseable text comes back as 0, the same value
        // as the epoch instant itself.
        return date == null ? 0:date.getTime();
    }

    public static long parseLooseDateTimeToMillis(String datetime) {
        Date date = null;
        if (looseDateTimeFormat == null)
            looseDateTimeFormat = new SimpleDateFormat("yyyy-M-d H:m");
        try {
            date = looseDateTimeFormat.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date == null ? 0:date.getTime();
    }

    public static String formatDate(long millis) {
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(millis);
    }

    public static String formatHours(long millis) {
        // Zero and negative durations return "0.0" with one decimal, while positive ones always
        // get two.
        if(millis <= 0)
            return "0.0";
        try {
            double hours = millis/3600000.0;
            // Going through Double.toString gives BigDecimal the short decimal form before
            // rounding; for example 5400000 ms is 1.5 hours and prints as "1.50", and 1 ms prints
            // as "0.00".
            BigDecimal bt = new BigDecimal(Double.toString(hours));
            return "" + bt.setScale(2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0";
        }
    }

    public static String formatTime(long millis) {
        if (timeFormat == null)
            timeFormat = new SimpleDateFormat("HH:mm");
        return timeFormat.format(millis);
    }

    public static String formatDateTimeMinute(long millis) {
        if (dateTimeMinuteFormat == null)
            dateTimeMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateTimeMinuteFormat.format(millis);
    }
}
