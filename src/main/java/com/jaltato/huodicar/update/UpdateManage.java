/*
 * Checks an FTP server for app or device update files and downloads the chosen one. checkUpdate
 * fetches the update JSON on a new thread, keeps it in updateJson and reports through
 * UPdateChekLissenner. download reads that same JSON to choose the remote directory and file name,
 * so it must follow a check that returned JSON. The type argument picks the target: 0 is the app
 * APK in the base update directory, 1 and 2 are OTA files in a directory derived from the device
 * version. When no update is found, the check also starts UpdateService to look for new logos.
 */
package com.jaltato.huodicar.update;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.ftp.FTP;
import com.jaltato.huodicar.ftp.FTPContants;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.service.UpdateService;
import com.jaltato.huodicar.utils.StorageUtils;

import java.io.File;

import org.json.JSONObject;

public class UpdateManage {

    private static final String LOG_TAG = "update"; // 日志tag
    /**
     * Created on first use; the context from that first call is kept for all later callers.
     */
    private static UpdateManage instance;
    private Context context;
    private PhoneApplication app;
    private FTP ftp;
    private String downloadDir = "";
    public JSONObject updateJson;
    /**
     * True while download runs; checkUpdate answers code 2 instead of checking during that time.
     */
    boolean busy = false;

    private UpdateManage(Context context) {
        if (ftp == null) {
            ftp = new FTP();
        }
        this.context = context;
        app = (PhoneApplication) context.getApplicationContext();
        // Downloads go to an Update folder beside the external cache directory.
        downloadDir = context.getExternalCacheDir().getParent() + "/" + "Update" + "/";


    }

    public static UpdateManage getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManage(context);
        }
        return instance;
    }

    /**
     * Null or empty version falls back to the app version. For 13 or more characters, chars 0-1
     * and 3-5 form two path segments: "V1.ABC.1234567" gives remoteUpdateDir + "/V1/ABC/". Shorter
     * versions give two empty segments, i.e. remoteUpdateDir + "///".
     */
    public String getRemoteDir(Context context, String version) {

        String remoteDir = FTPContants.remoteUpdateDir;
        PhoneApplication app = (PhoneApplication) context.getApplicationContext();
        String localVersion = app.getVersion();
        if (TextUtils.isEmpty(version)) {
            version = localVersion;
        }
        String firstVersion = "";
        String secondVersion = "";
        if (version.length() >= 13) {
            firstVersion = version.substring(0, 2);
            secondVersion = version.substring(3, 6);
        }
        remoteDir += "/" + firstVersion + "/" + secondVersion + "/";
        return remoteDir;
    }


    /**
     * Compares dotted version names part by part as numbers: "1.0.10" is newer than "1.0.9" (a
     * plain string compare puts it before).
     */
    private static boolean isNewer(String remote, String local) {
        String[] r = remote.split("\\."), l = local.split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int a = versionPart(r, i), b = versionPart(l, i);
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    /** The leading digits of part i, 0 when there are none. */
    private static int versionPart(String[] parts, int i) {
        // Example: "10b" gives 10, "rc1" gives 0 and a missing part gives 0, so "1.2" equals
        // "1.2.0" and neither is newer.
        String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public interface UPdateChekLissenner{

        /**
         * Codes used: 0 no update (path null), 1 update found with its version, 2 a download is
         * running, 6 newer app version with hint 0.
         */
        void updateChekResult(int position, String path);
    }

    /**
     * Returns at once; the listener is called on the worker thread, not the main thread.
     */
    public void checkUpdate(final UPdateChekLissenner listener, final int type){
        if (busy) {
            if (listener != null) {
                listener.updateChekResult(2, null);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (ftp == null) {
                    ftp = new FTP();
                }

                // Type 0 reads the JSON from the base directory; every other type reads it from
                // the version-derived directory.
                if(type == 0){
                    updateJson = ftp.checkUpdate(FTPContants.remoteUpdateDir, context);
                }else if (type == 2) {

                    updateJson = ftp.checkUpdate(getRemoteDir(UpdateManage.this.context, null), context);
                } else {
                    updateJson = ftp.checkUpdate(getRemoteDir(UpdateManage.this.context, null), context);
                }

                LogUtils.debug(LOG_TAG, "---updateChek--" + (updateJson == null ? "--chek is null--" : updateJson.toString()));
                String newVersion = null;
                if (updateJson != null) {
                    String versionName = updateJson.optString("versionName");
                    String yunboxContentVersion = "";
                    if(type == 2){
                        yunboxContentVersion = updateJson.optString("yunbox_ota_version");
                    }else {
                        yunboxContentVersion = updateJson.optString("ota_version");
                    }
                    // optInt gives 0 when the key is missing, which counts as hint 0 below.
                    int hit = updateJson.optInt("apk_version_hini");

                    if(type == 0){

                        if (isNewer(versionName, StorageUtils.getPackageVersionName(context.getPackageName(), context))) {
                            newVersion = versionName;
                        }
                        // A newer app version with hint 0 reports code 6 and returns; with any
                        // other hint it falls through to code 1.
                        if (hit == 0 && !TextUtils.isEmpty(newVersion)) {
                            if (listener != null) {
                                listener.updateChekResult(6, newVersion);
                            }
                            return;
                        }

                    }else if(type == 1 || type == 2){
                        PhoneApplication app1 = (PhoneApplication) context.getApplicationContext();

                        if (!TextUtils.isEmpty(yunboxContentVersion)) {
                            // The OTA name's last dotted part is dropped before a case-insensitive
                            // compare with the device version: "V1.ABC.1234567.zip" becomes
                            // "V1.ABC.1234567". Any difference, older or newer, counts as an
                            // update.
                            String temp = yunboxContentVersion.substring(0, yunboxContentVersion.lastIndexOf("."));
                            LogUtils.debug(LOG_TAG, "---updateChek--ota= " + yunboxContentVersion + ",temp = "+ temp + ",loactVersion = " + app1.getVersion());
                            if (!temp.equalsIgnoreCase(app1.getVersion())) {
                                newVersion = yunboxContentVersion;
                            }
                        }
                    }else {
                        // Other types take versionName without any comparison.
                        newVersion = versionName;
                    }

                }
                if (!TextUtils.isEmpty(newVersion)){
                    if (listener != null) {
                        listener.updateChekResult(1, newVersion);
                    }
                }else{

                    // With no update, or no JSON at all, the logo check service is started before
                    // code 0 is reported.
                    Intent intent = new Intent(context, UpdateService.class);
                    context.startService(intent);

                    if (listener != null) {
                        listener.updateChekResult(0, newVersion);
                    }
                }



            }
        }).start();

    }

    public interface UPdateLissenner{
        void updateState(int downPercent, String message);
    }

    /**
     * Runs on a new thread. updateState codes: 0 with null when there is no JSON or on step 2, 3
     * with bytes done as text, 1 with the file path for OTA types, -1 on an exception.
     */
    public void download(final UPdateLissenner listener, final int type){

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (updateJson == null) {
                    if(listener != null){
                        listener.updateState(0, null);
                    }
                    return;
                }
                try {
                    busy = true;
                    if(ftp == null){
                        ftp = new FTP();
                    }
                    String remoteDir = "";
                    // apkName is read for every type, so a JSON without it throws into the catch
                    // even when types 1 and 2 use another name.
                    String fileName = updateJson.getString("apkName");
                    if (type == 0) {
                        remoteDir = FTPContants.remoteUpdateDir;
                        fileName = updateJson.getString("apkName");
                    } else if (type == 1) {
                        remoteDir = getRemoteDir(context, null);
                        fileName = updateJson.getString("ota_version");
                    } else if (type == 2) {
                        remoteDir = getRemoteDir(context, null);
                        fileName = updateJson.getString("yunbox_ota_version");
                    }

                    ftp.downloadFile(remoteDir, fileName, downloadDir, null, new FTP.DownLoadProgressListener() {

                        @Override
                        public void onDownLoadProgress(int currentStep, String progress, long downProcess, File file) {
                            LogUtils.debug(LOG_TAG, "--code--*="+currentStep+",currentStep = " + progress + ",file = " + (file == null ? "" : file.getAbsolutePath()) + ",downProcess = " + downProcess);
                            if(currentStep == 2){
                                if(listener != null){
                                    listener.updateState(0, null);
                                }
                            }else if(currentStep == 3){
                                if(listener != null){
                                    listener.updateState(3, downProcess+"");
                                }
                            }else if(currentStep == 4){

                                // For type 0 the APK goes straight to the installer and no
                                // completion callback is sent.
                                if(type == 0){
                                    StorageUtils.installApk(file.getAbsolutePath(), context);
                                }else if(type == 1 || type == 2){
                                    if(listener != null){
                                        listener.updateState(1, file.getAbsolutePath());
                                    }
                                }

                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.debug(LOG_TAG, "--erorr---" + e.getMessage());
                    if(listener != null){
                        listener.updateState(-1, null);
                    }
                }
                // Reached after success and after a caught exception alike, since the catch does
                // not return.
                busy = false;
            }
        }).start();
    }
}
