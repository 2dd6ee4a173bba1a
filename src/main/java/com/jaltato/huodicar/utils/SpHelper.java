package com.jaltato.huodicar.utils;

import android.content.Context;

/**
 * The app's preferences: the one store of {@link com.jaltato.unistepnet.Utils.SpHelper}, under the
 * plain and "2" names the app's callers use. A value put under one name is read under any other.
 */
public class SpHelper extends com.jaltato.unistepnet.Utils.SpHelper {

    public SpHelper(Context context) {
        super(context);
    }

    public String getString(String key, String defaultValue) {
        return getString3(key, defaultValue);
    }

    public String getString2(String key, String defaultValue) {
        return getString3(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        return putString3(key, value);
    }

    public boolean putString2(String key, String value) {
        return putString3(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return getInt3(key, defaultValue);
    }

    public int getIntWithDefault(String key, int defaultValue) {
        return getInt3(key, defaultValue);
    }

    public int getInt(String key) {
        return getInt3(key, 0);
    }

    public int getInt2(String key) {
        return getInt3(key, 0);
    }

    public boolean putInt(String key, int value) {
        return putInt3(key, value);
    }

    public boolean putInt2(String key, int value) {
        return putInt3(key, value);
    }

    public boolean getBoolean2(String key, boolean defaultValue) {
        return getPrefs(null).getBoolean(key, defaultValue);
    }

    public long getLong2(String key) {
        return getPrefs(null).getLong(key, 0);
    }

    public boolean putLong2(String key, long value) {
        return getPrefs(null).edit().putLong(key, value).commit();
    }

    /** Stores an Integer as an int and anything else as its string. */
    public boolean put(String key, Object value) {
        return value instanceof Integer ? putInt3(key, (Integer) value) : putString3(key, String.valueOf(value));
    }
}
