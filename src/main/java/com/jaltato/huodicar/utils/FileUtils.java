/*
 * Helpers for files on local storage: listing a directory, decoding an image file with an optional
 * downscale, and turning a Uri into a file path. For content Uris the path comes from the
 * MediaStore data column. When that column is absent, the content can be copied into an
 * "otaupdate" folder beside the app's external cache directory, and the copy's path is returned
 * instead.
 */
package com.jaltato.huodicar.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.jaltato.huodicar.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static String iconLogoFileName = "ic_logo.png";
    public static String welcomeBgFileName = "welcome_bg.png";
    public static String bindBgFileName = "bind_bg.png";
    public static String carIconFileName = "ic_car.png";

    private static final String TAG_FILE = "file";


    /**
     * Copies the whole stream into path_dir/name and returns that file, or null when the stream is
     * null. The input stream is not closed here; the caller owns it.
     */
    private static File writeStreamToTempFile(Context context, InputStream fi, String name) throws IOException {
        File result = null;

        if (fi != null) {
            byte[] buf = new byte[8192];
            int retlen;
            OutputStream fo = null;
            // The folder is a sibling of the external cache directory: the cache directory's
            // parent plus "otaupdate".
            final String path_dir = context.getExternalCacheDir().getParent() + "/otaupdate/";

            LogUtils.debug(TAG_FILE, "createTemporalFileFrom---path_dir = " + path_dir);
            File file = new File(path_dir);
            if (!file.exists()) {
                file.mkdirs();
            }

            File file2 = new File(path_dir, name);
            // Compares canonical paths, so a name such as "../x.bin" that would resolve outside
            // the folder throws IOException instead of being written elsewhere.
            String basePath = file.getCanonicalPath() + File.separator;
            if (!file2.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + name);
            }
            // An existing file with the same name is deleted and rewritten, never appended to.
            if (file2.exists()) {
                file2.delete();
            }

            fo = new FileOutputStream(file2);
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((retlen = fi.read(buf)) != -1) {
                fo.write(buf, 0, retlen);
            }
            fo.flush();
            try {
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            result = file2;
        }
        return result;
    }


    /**
     * Returns bare entry names, not full paths, and logs each one. Returns null when the input is
     * null, does not exist, or is not a directory.
     */
    public static String[] listDirFiles(File inputDir) {
        File dir = null;
        String[] files = null;
        if (inputDir != null && inputDir.exists()) {
            dir = inputDir;
            if (dir != null && dir.isDirectory()) {
                files = dir.list();
                for (int i = 0; i < files.length; i++) {
                    LogUtils.debug(TAG_FILE, "===getDirFilePath==" + files[i]);
                }
            }
        }
        return files;
    }

    public static Bitmap loadScaledBitmap(String path, Context context) {
        File targetFile = new File(path);
        // Missing paths, directories and files under 10 bytes all yield null without decoding.
        if (targetFile.exists() && !targetFile.isDirectory() && targetFile.length() >= 10) {
            Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getPath());
            float density = DensityUtils.getScreenDensity(context);
            // Scales by 0.7 on each axis when the reported density is under 480, e.g. 1000x500
            // becomes 700x350. Otherwise the decoded bitmap is returned as is, which may be null
            // if decoding failed.
            if (bitmap != null && density < 480) {
                Matrix matrix = new Matrix();
                matrix.setScale(0.7f, 0.7f);
                Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
                return result;
            } else {
                return bitmap;
            }


        } else {

            return null;
        }
    }


    /**
     * Resolves a uri to a path: content uris are looked up in the data column,
     * any other uri is treated as a file path.
     */
    public static String getFilePathFromUri(Context context, Uri uri, int copyFile) {
        if (uri == null) return null;

        switch (uri.getScheme()) {
            case ContentResolver.SCHEME_CONTENT:
                return getDataColumnPath(context, uri, copyFile);
            default:
                return new File(uri.getPath()).getAbsolutePath();
        }
    }

    /**
     * @return data column absolute path.
     */
    private static String getDataColumnPath(Context context, Uri uri, int copyFile) {
        if (uri == null) return null;

        String path = null; // data column absolute path.
        String[] projections = {MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver()
                .query(uri, projections, null, null, null);

        if (cursor != null) {
            // Only the first row is read; an empty cursor leaves path null.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (columnIndex > -1) {
                    path = cursor.getString(columnIndex);
                } else {
                    // _data column is missing
                    String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                    // With copyFile non-zero the content is copied and the copy's path is
                    // returned. With zero the bare display name is returned, which is not a full
                    // path.
                    if (copyFile != 0) {
                        path = copyUriToTempFile(context, uri, fileName);
                    } else {
                        path = fileName;
                    }
                }
            }

            cursor.close();
        }

        return path;
    }

    /**
     * Returns the copied file's path, or null when the Uri has no authority or any step fails.
     */
    private static String copyUriToTempFile(Context context, Uri uri, String fileName) {
        String authority = uri.getAuthority();
        if (authority == null)
            return null;

        String file = null;
        InputStream ins = null;

        try {
            ins = context.getContentResolver().openInputStream(uri);
            // If openInputStream yields null, writeStreamToTempFile returns null and getPath
            // throws; the catch below turns that into a null result.
            file = writeStreamToTempFile(context, ins, fileName).getPath();

        } catch (Exception e) {
        } finally {
            // The input stream is closed here because writeStreamToTempFile leaves it open.
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                }
            }
        }
        return file;
    }
}
