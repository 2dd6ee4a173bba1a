package com.jaltato.huodicar.log;

import android.content.Context;
import android.util.Log;

import com.jaltato.huodicar.BuildConfig;

/**
 * The app's logger over android.util.Log. Debug output is written only while logging is on (debug
 * builds, or after the hidden switch in the settings calls enableLog); errors are always written.
 */
public class LogUtils {

    private static final int CHUNK = 3000;

    public static boolean logEnabled = BuildConfig.DEBUG;

    public static void enableLog(Context context) {
        logEnabled = true;
        AppLogger.init(context);
    }

    public static void debug(String tag, String msg) {
        if (logEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (logEnabled) Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void log(String tag, String msg) {
        i(tag, msg);
    }

    public static void print(String tag, String msg) {
        i(tag, msg);
    }

    public static void output(String tag, String msg) {
        i(tag, msg);
    }

    /** Logcat cuts a line at about 4 KB: a long message goes out in pieces. */
    public static void logLong(String tag, String msg) {
        String text = String.valueOf(msg);
        for (int start = 0; start < text.length(); start += CHUNK) {
            i(tag, text.substring(start, Math.min(text.length(), start + CHUNK)));
        }
    }

    public static void error(String msg) {
        Log.e("LogUtils", String.valueOf(msg));
    }

    public static void printError(String msg) {
        error(msg);
    }

    /** Logs the line and, while logging is on, appends it to the app's log file. */
    public static void writeLog(String tag, String msg) {
        i(tag, msg);
        if (logEnabled) AppLogger.append(tag + ": " + msg);
    }
}
