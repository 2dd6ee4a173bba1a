package com.jaltato.huodicar.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of the app's cache: the internal cache directory and, when external storage
 * is available, the external cache directory. The directories themselves are kept.
 */
public class CacheCleaner {

    /**
     * Total cache size as text, e.g. "512B", "3.4KB", "1.2MB", "1.1GB".
     */
    public static String getTotalCacheSize(Context context) {
        long size = folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir());
        if (size < 1024)
            return size + "B";
        double kb = size / 1024.0;
        if (kb < 1024)
            return new BigDecimal(Double.toString(kb)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        double mb = kb / 1024;
        if (mb < 1024)
            return new BigDecimal(Double.toString(mb)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        double gb = mb / 1024;
        return new BigDecimal(Double.toString(gb)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }

    /**
     * Total cache size in whole MB, truncated.
     */
    public static long getCacheSize(Context context) {
        return (folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir())) / 1024 / 1024;
    }

    /**
     * Deletes everything inside both cache directories. Returns false if any file could not be
     * deleted.
     */
    public static boolean clearCache(Context context) {
        boolean internal = deleteContents(context.getCacheDir());
        boolean external = deleteContents(context.getExternalCacheDir());
        return internal && external;
    }

    // A null or missing directory counts as 0 bytes.
    private static long folderSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (file.isFile())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                size += folderSize(child);
        }
        return size;
    }

    // Deletes the children of dir depth-first; dir itself stays. A null or missing dir counts as
    // success.
    private static boolean deleteContents(File dir) {
        if (dir == null || !dir.exists())
            return true;
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !deleteContents(child))
                    ok = false;
                if (!child.delete())
                    ok = false;
            }
        }
        return ok;
    }
}
