package com.jaltato.huodicar.utils;

import android.content.Context;

/**
 * The app's preferences: the one store of {@link com.jaltato.unistepnet.Utils.SpHelper}, with the
 * int, boolean and long readers and writers the app's callers use beside the inherited ones.
 */
public class SpHelper extends com.jaltato.unistepnet.Utils.SpHelper {

    public SpHelper(Context context) {
        super(context);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs(null).getBoolean(key, defaultValue);
    }

    public long getLong(String key) {
        return getPrefs(null).getLong(key, 0);
    }

    public boolean putLong(String key, long value) {
        return getPrefs(null).edit().putLong(key, value).commit();
    }

    /** Stores an Integer as an int and anything else as its string. */
    public boolean put(String key, Object value) {
        return value instanceof Integer ? putInt(key, (Integer) value) : putString(key, String.valueOf(value));
    }
}
