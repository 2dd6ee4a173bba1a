/*
 * Reads and writes one app-wide SharedPreferences file opened in private mode, cached in a static
 * field so that every instance uses the same store once any of them has opened it. Each getter and
 * putter uses the cached store when set and otherwise opens it through the instance's own context.
 * Writes go through commit, so they run synchronously and return whether the value reached
 * storage. Key names live as constants in the nested interface.
 */
package com.jaltato.unistepnet.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SpHelper {

    private static final String TAG = "SpHelper";
    /**
     * Static, so it is shared by all instances, and the first context that opens it decides which
     * store later calls use.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * Changing this name points every caller at a different, initially empty file.
     */
    private static String prefsName = "net_settings";
    private Context context;
    private boolean enabled = true;

    public SpHelper(Context context) {
        // The store is opened here only by the first instance; the context is still kept as a
        // fallback for the accessor methods.
        if (sharedPrefs == null)
            getPrefs(context);
        this.context = context;
    }

    public interface SP_KEY {
        String sp_server_url = "sp_server_url"; // 服务器地址
        String sp_hsj_url = "sp_hsj_url";
        String sp_server_ip = "sp_server_ip"; // 服务器IP
        String sp_cloud_url = "sp_cloud_url"; // 云地址
        String sp_port = "sp_port"; // 端口
        String sp_userID = "sp_user_id"; // 用户id
        String sp_password = "sp_password"; // 用户密码

        String sp_cloudUserID = "sp_cloud_user_id"; // 云用户id
        String sp_cloudPassword = "sp_cloud_password"; // 云用户密码

        String sp_logo_image = "sp_img_version"; // 获取logo版本
        String sp_logo_video = "sp_video_version"; // 获取logo版本
        String sp_IS_logo = "sp_IS_logo"; // 是否有logo
    }

    public SharedPreferences getPrefs(Context context) {
        if (sharedPrefs == null) {
            // The store is created at most once, so later calls ignore their context argument.
            sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return sharedPrefs;
    }

    /**
     * The unchecked cast does not convert values: an int or boolean stored by putInt or
     * putBoolean stays a non-String and fails only when read as one.
     */
    public Map<String, String> getAll() {
        if (sharedPrefs != null) {
            return (Map<String, String>) sharedPrefs.getAll();
        }
        return (Map<String, String>) getPrefs(context).getAll();
    }

    public boolean getBoolean(String paramString) {
        if (sharedPrefs != null) {
            // A missing key yields false.
            return sharedPrefs.getBoolean(paramString, false);
        }
        return getPrefs(context).getBoolean(paramString, false);
    }

    public boolean putInt(String key, int saveStr) {
        if (sharedPrefs != null) {
            return sharedPrefs.edit().putInt(key, saveStr).commit();
        }
        return getPrefs(context).edit().putInt(key, saveStr).commit();
    }

    public boolean putString(String key, String saveStr) {
        if (sharedPrefs != null) {
            return sharedPrefs.edit().putString(key, saveStr).commit();
        }
        return getPrefs(context).edit().putString(key, saveStr).commit();
    }

    public boolean putBoolean(String key, boolean saveStr) {
        if (sharedPrefs != null) {
            return sharedPrefs.edit().putBoolean(key, saveStr).commit();
        }
        return getPrefs(context).edit().putBoolean(key, saveStr).commit();
    }

    public boolean putAll(Map<String, String> dataMap) {
        boolean isDone = false;
        // Each entry is committed separately, so with three entries where the second commit fails,
        // the first stays saved, the third is skipped and false is returned; an empty map also
        // returns false.
        for (String key : dataMap.keySet()) {
            if (sharedPrefs != null) {
                isDone = sharedPrefs.edit().putString(key, dataMap.get(key)).commit();
            } else {
                isDone = getPrefs(context).edit().putString(key, dataMap.get(key)).commit();
            }
            if (!isDone) {
                break;
            }
        }
        return isDone;
    }

    /**
     * getInt on a key stored by putString throws ClassCastException instead of returning the
     * default.
     */
    public int getInt(String key, int defaultVaLue) {
        if (sharedPrefs != null) {
            return sharedPrefs.getInt(key, defaultVaLue);
        }
        return getPrefs(context).getInt(key, defaultVaLue);
    }

    public String getString(String key, String defaultVaLue) {
        if (sharedPrefs != null) {
            // The default is returned only when the key is absent, not when its stored value is
            // null-like or empty.
            return sharedPrefs.getString(key, defaultVaLue);
        }
        return getPrefs(context).getString(key, defaultVaLue);
    }
}
