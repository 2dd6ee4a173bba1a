/*
 * Reports capacity and free space for external storage, the data partition and fixed mount points,
 * measures and deletes files and directory trees, reads version data from installed packages or
 * APK archives, and starts the system installer for an APK. The static methods work from
 * sdCardPath or Environment paths. The instance methods take a Context and mostly return text
 * formatted by Formatter. Sizes in MB are StatFs block size times block count in long, divided by
 * 1024 twice, so fractions are dropped. listLargeFiles combines the root listing with
 * getFileSizeMb to report large top-level entries.
 */
package com.jaltato.huodicar.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import com.jaltato.huodicar.log.LogUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Description: 设备存储相关util工具类
 */
public class StorageUtils {
    private static final String TAG = "SDCardUtils";
    /**
     * Read once when the class is initialised and shared by getStorageFreeMb and listLargeFiles;
     * because it is public and not final, assigning it redirects both methods.
     */
    public static String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath(); // 获取这个内外置SD卡的路径

    /**
     * The context argument is not stored; each instance method takes its own Context.
     */
    public StorageUtils(Context context) {

    }

    //删除路径下的文件（递归删除目录中的文件）
    public static void deleteFile(String path) {
        File f = new File(path);
        if (!(f.exists())) {
            LogUtils.i(TAG, "erorr is null:" + path);
            return;
        }
        // A plain file is deleted directly. A directory only has its contents handled recursively,
        // and f.delete() is never called for it, so the folders themselves stay behind, emptied of
        // files.
        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            // listFiles returns null when the directory cannot be read, which is treated as no
            // entries.
            File delFile[] = f.listFiles();
            int i = delFile == null ? 0 : delFile.length;
            for (int j = 0; j < i; j++) {
                File temp = delFile[j];
                deleteFile(temp.getAbsolutePath());
            }
        }
    }

    // 获取可用空间(MB)，type 非 0/1 时返回 -1
    public static long getStorageFreeMb(int type) {
        // Type 0 measures sdCardPath and returns -1 if that path is missing. Type 1 asks
        // Environment again and does no existence check before calling StatFs.
        if (type == 0) {
            File dbPath = new File(sdCardPath);
            if (!dbPath.exists()) { //判断路径是否存在，不存在直接返回
                return -1;
            }
            StatFs sf = new StatFs(sdCardPath);
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getAvailableBlocksLong();
            // The product is taken in long before dividing; for example, 4096-byte blocks times
            // 2,621,440 available blocks is 10,737,418,240 bytes, which is 10240 MB.
            long availCount = blockSize * blockCount / 1024 / 1024;
            return availCount;
        } else if (type == 1) {
            File path = Environment.getExternalStorageDirectory();
            StatFs sfs = new StatFs(path.getPath());
            long blockSize = sfs.getBlockSizeLong();
            long blockCount = sfs.getAvailableBlocksLong();
            long availCount = blockSize * blockCount / 1024 / 1024;
            return availCount;
        }
        return -1;
    }

    public static String getDataFreeSpace(Context context) {
        File path = Environment.getDataDirectory();
        LogUtils.info("zzz", path.getAbsolutePath());
        android.os.StatFs stat = new android.os.StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Unlike the MB methods, this returns readable text with a unit chosen by Formatter. The
        // int block values are widened to long before they are multiplied.
        return Formatter.formatFileSize(context, blockSize * availableBlocks);
    }

    public static long getFileSizeMb(String path) {
        long mb = 0L;
        File file = new File(path);
        try {
            // A missing path is not a directory, so it reaches getSingleFileSize, which logs the
            // case and returns 0.
            if (file.isDirectory()) {
                mb = getDirectorySize(file);
            } else {
                mb = getSingleFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("获取文件大小", "获取失败!");
        }
        // Integer division truncates; 157,286,399 bytes is just under 150 MB and gives 149.
        return mb / 1024 / 1024;
    }

    private static long getSingleFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists()) {
            // length() reports the full size as a long and needs no stream or read access.
            size = file.length();
        } else {
            LogUtils.i("获取文件大小", "文件不存在!");
        }
        return size;
    }

    private static long getDirectorySize(File file) throws Exception {
        long size = 0;
        // Null for an unreadable directory, which is then counted as empty.
        File flist[] = file.listFiles();
        if (flist == null) {
            return size;
        }
        for (int i = 0; i < flist.length; i++) {
            // Subdirectories are summed recursively, so the result is the total length of every
            // file in the tree.
            if (flist[i].isDirectory()) {
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getSingleFileSize(flist[i]);
            }
        }
        return size;
    }

    // 获取程序版本号
    public static int getPackageVersionCode(String packName, Context context) {
        // 若PackName = context.getPackageName(); 则是获取自身程序的版本号
        int versionCode;
        PackageManager pManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pManager.getPackageInfo(packName, 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = -1;
        }
        return versionCode;
    }

    public static long getTotalStorageMb() {
        File path = Environment.getExternalStorageDirectory();
        StatFs sfs = new StatFs(path.getPath());
        long blockSize = sfs.getBlockSize();
        // getBlockCount counts every block, not just the free ones, so this is capacity rather
        // than free space.
        long blockCount = sfs.getBlockCount();
        long totalSize = blockSize * blockCount / 1024 / 1024;
        return totalSize;
    }

    /**
     * Only the direct children of sdCardPath are listed, and each is sized recursively. The method
     * returns null if the root is missing or is not a directory, and an empty list if nothing
     * qualifies.
     */
    public static List<HashMap<String, String>> listLargeFiles() {
        File path = new File(sdCardPath);
        if (!(path.exists())) { //判断路径是否存在，不存在直接返回
            LogUtils.i(TAG, "erorr is null:" + sdCardPath);
            return null;
        }
        List<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
        LogUtils.info(TAG, "sd path:" + sdCardPath);
        if (path.isDirectory()) {
            // A null result from listFiles (unreadable root) is treated as no entries.
            File delFile[] = path.listFiles();
            int i = delFile == null ? 0 : delFile.length;
            for (int j = 0; j < i; j++) {
                File temp = delFile[j];
                long size = getFileSizeMb(temp.getAbsolutePath());
                // The size is already truncated to whole MB, so an entry just under 100 MB is left
                // out and one of exactly 100 MB is kept.
                if (size >= 100) {
                    HashMap<String, String> tp = new HashMap<String, String>();
                    tp.put("name", temp.getName());
                    // Stored as text with a unit suffix, e.g. "150MB", under the keys "name" and
                    // "size".
                    tp.put("size", size + "MB");
                    res.add(tp);
                }
            }
        } else {
            LogUtils.i(TAG, "File is not isDirectory:" + sdCardPath);
            return null;
        }
        return res;
    }

    public static long getDataTotalMb() {
        File path = Environment.getDataDirectory();
        LogUtils.info("zzz", path.getAbsolutePath());
        android.os.StatFs stat = new android.os.StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long blockCount = stat.getBlockCount();
        long totalSize = blockSize * blockCount / 1024 / 1024;
        return totalSize;
    }

    public static String getPackageVersionName(String packName, Context context) {
        // 若PackName = context.getPackageName(); 则是获取自身程序的版本号。
        String versionName;
        PackageManager pManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pManager.getPackageInfo(packName, 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "00";
        }
        return versionName;
    }

    public static boolean isExtSdMounted() {
        // StatFs throws IllegalArgumentException for a path it cannot stat, which is reported as
        // an unmounted card.
        File path = new File("/mnt/media_rw/extsd");
        try {
            StatFs sfs = new StatFs(path.getPath());
            long blockSize = sfs.getBlockSize();
            long blockCount = sfs.getBlockCount();
            long totalSize = blockSize * blockCount;
            // A mount point that stats but reports zero total bytes also counts as not mounted.
            return totalSize > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static long getPathTotalMb(String path) {
        File file = new File(path);
        if (!(file.exists())) { //判断路径是否存在，不存在直接返回
            // A missing path returns -1, which callers must tell apart from a real size of 0 MB.
            return -1;
        }
        StatFs sfs = new StatFs(file.getPath());
        long blockSize = sfs.getBlockSize();
        long blockCount = sfs.getBlockCount();
        long totalSize = blockSize * blockCount / 1024 / 1024;
        return totalSize;
    }

    public static void installApk(String fileSavePath, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(fileSavePath);
        if (Build.VERSION.SDK_INT >= 24) {// 适配Android N
            // setFlags replaces any flags set before it, so it has to come before the addFlags
            // call below or the read grant for the installer would be lost.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        // NEW_TASK is needed because the context passed in need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public int getAppVersionCode(Context cxt) {
        PackageManager manager = cxt.getPackageManager();
        PackageInfo info;
        int code = 0;
        try {
            info = manager.getPackageInfo(cxt.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns -1 when the app's own package cannot be found; otherwise the code is logged
            // and returned.
            return -1;
        }
        LogUtils.info("Num", code + "");
        return code;
    }

    //获取 所有存储路径集合
    public String[] getVolumePaths(Context context) {
        String[] paths = null;
        try {
            //获取存储管理者服务
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            //反射它的｛getVolumePaths()｝方法，就可以获取所有存储设备路径
            Method method = StorageManager.class.getMethod("getVolumePaths");
            //因为是空参，所有用不到形参
            paths = (String[]) method.invoke(sm);
        } catch (Exception e) {
            LogUtils.i(TAG, "getPrimaryStoragePath() failed");
            return null;
        }
        return paths;
    }

    //获取存储路径的容量，创建一个大小=2的字符串数组，存放[0]总容量和[1]剩余容量
    public String[] getStorageSizes(String path, Context context) {

        String[] sizes = new String[2];

        //根据路径获取存储空间页信息
        File file = new File(path);
        // StatFs throws IllegalArgumentException for a path it cannot stat; here that reaches the
        // caller, unlike in isExtSdMounted.
        StatFs sf = new StatFs(file.getPath());

        //每个区块占字节数
        long blockSize = sf.getBlockSize();

        //获取总的字节个数，总容量
        long blockCount = sf.getBlockCount();

        //获取可供程序使用的空间个数，可用容量
        long usedCount = sf.getAvailableBlocks();

        // Both figures are multiplied in long and formatted by Formatter, so the two array slots
        // hold readable text, not numbers.
        String totalSize = Formatter.formatFileSize(context, blockCount * blockSize);
        String availablSize = Formatter.formatFileSize(context, usedCount * blockSize);
        sizes[0] = totalSize;
        sizes[1] = availablSize;
        return sizes;
    }

    public String getApkVersionName(String path, Context context) {
        String versionName = "";
        PackageManager pMgr = context.getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK; this method
        // then returns "", getApkPackageName returns null and getApkVersionCode returns 0.
        PackageInfo pInfo = pMgr.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (pInfo != null) {
            ApplicationInfo appInfo = pInfo.applicationInfo;
            versionName = pInfo.versionName;
        }
        return versionName;
    }

    /*通过PackageInfo获取apk的包名*/
    public String getApkPackageName(String path, Context context) {
        String packageName = null;
        PackageManager pMgr = context.getPackageManager();
        PackageInfo pInfo = pMgr.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (pInfo != null) {
            ApplicationInfo appInfo = pInfo.applicationInfo;
            packageName = pInfo.packageName;
        }
        return packageName;
    }

    /*通过PackageInfo获取   apk的版本号*/
    public int getApkVersionCode(String path, Context context) {
        int versionCode = 0;
        PackageManager pMgr = context.getPackageManager();
        PackageInfo pInfo = pMgr.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (pInfo != null) {
            ApplicationInfo appInfo = pInfo.applicationInfo;
            versionCode = pInfo.versionCode;
        }
        return versionCode;
    }

    //获取/mnt/media_rw/udisk/路径的容量，创建一个大小=2的字符串数组，存放[0]总容量和[1]剩余容量

    public String[] getUdiskSizes(Context context) {

        String[] sizes = new String[2];

        //根据路径获取存储空间页信息
        File file = new File("/mnt/media_rw/udisk");
        // Same calculation as getStorageSizes on a fixed mount point, with the same
        // IllegalArgumentException if it cannot be stat'ed.
        StatFs sf = new StatFs(file.getPath());

        //每个区块占字节数
        long blockSize = sf.getBlockSize();

        //获取总的字节个数，总容量
        long blockCount = sf.getBlockCount();

        //获取可供程序使用的空间个数，可用容量
        long usedCount = sf.getAvailableBlocks();

        String totalSize = Formatter.formatFileSize(context, blockCount * blockSize);
        String availablSize = Formatter.formatFileSize(context, usedCount * blockSize);
        sizes[0] = totalSize;
        sizes[1] = availablSize;
        return sizes;
    }

    public String getAppVersionName(Context cxt) {
        PackageManager manager = cxt.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(cxt.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String code = info.versionName;
        LogUtils.info("Num", code + "");
        return code;
    }

    public boolean isSdCardMounted() {
        // Only MEDIA_MOUNTED counts, so a card mounted read-only returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
}
