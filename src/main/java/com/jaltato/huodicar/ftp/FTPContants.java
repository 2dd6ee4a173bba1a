/*
 * Holds the constants the FTP helper shares: message strings and numeric status codes passed to
 * its progress listeners, the remote update location and file names, and the key names of JSON
 * settings and update descriptors.
 */
package com.jaltato.huodicar.ftp;

public class FTPContants {


    /**
     * These Chinese texts are only handed to listeners as-is; FTP never compares against them.
     */
    public static final String MSG_CONNECT_SUCCESS = "FTP连接成功";
    public static final String MSG_CONNECT_FAILED = "FTP连接失败";
    public static final String MSG_DISCONNECTED = "FTP断开连接";

    public static final String MSG_FILE_NOT_EXIST = "FTP上文件不存在";

    public static final String MSG_UPLOAD_SUCCESS = "FTP文件上传成功";
    public static final String MSG_UPLOAD_FAILED = "FTP文件上传失败";
    public static final String MSG_UPLOADING = "FTP文件正在上传";

    public static final String MSG_DOWNLOADING = "FTP文件正在下载";
    public static final String MSG_DOWNLOAD_SUCCESS = "FTP文件下载成功";
    public static final String MSG_DOWNLOAD_FAILED = "FTP文件下载失败";
    public static final String MSG_DELETE_SUCCESS = "FTP文件删除成功";
    public static final String MSG_DELETE_FAILED = "FTP文件删除失败";

    /**
     * Download status codes for DownLoadProgressListener; only a failed connection uses -1.
     */
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_CONNECTED = 0;
    public static final int STATUS_DISCONNECTED = 1;
    public static final int STATUS_FILE_NOT_FOUND = 2;
    public static final int STATUS_DOWNLOADING = 3;
    public static final int STATUS_DOWNLOAD_SUCCESS = 4;
    public static final int STATUS_DOWNLOAD_FAILED = 5;

    /**
     * Not final, so these can be reassigned at runtime; remoteUpdateDir keeps its trailing slash
     * because FTP appends file names by plain concatenation.
     */
    public static String remoteUpdateDir = "/home/ftp/app_update/";
    public static String updateInfoFileName = "updatehuodi.json";
    public static String logoDirName = "Logo";


    /**
     * Interface fields are implicitly public static final, so each entry is a fixed JSON key name.
     */
    public interface Json_key {
        String Json_key_logo_welcome = "logo_welcome";
        String Json_key_logo_bg = "logo_bind_bg";
        String Json_key_logo_icon = "logo_icon";
        String Json_key_logo_car = "logo_car";

        String Json_key_versionName = "versionName";    //版本名称
        String Json_key_versionCode = "versionCode";   //版本号
        String Json_key_apkName = "apkName";           //apk 文件名称
        String Json_key_logo_version = "logo_version";  //图标版本号

        // setting dialog json 文件
        String Json_key_setting_card_carBarrellock = "card_carBarrellock";//车厢开关
        String Json_key_setting_card_carFindType = "card_carFindType";//查找车
        String Json_key_setting_card_carbtConnect = "card_carbtConnect";
        String Json_key_setting_card_startType = "card_startType";
        String Json_key_setting_card_autoFlame = "card_autoFlame";
        String Json_key_setting_card_carKeyStarType = "card_carKeyStarType";
        String Json_key_setting_card_jsonversion = "card_jsonversion";
        String Json_key_setting_card_warnType = "card_warnType";
        String Json_key_setting_card_carspeedWarnSwitch = "card_carspeedWarnSwitch";
        String Json_key_setting_card_carSystemReset = "card_car_sys_reset";


        /**
         * The comments tell the three OTA version keys apart: the self OTA, its develop build and
         * the yun box.
         */
        String Json_key_ota_version = "ota_version";            //self OTA 版本号
        String Json_key_apk_hini = "apk_version_hini";             //self OTA develop版本号
        String Json_key_yunbox_ota_version = "yunbox_ota_version";  //yun box OTA 版本号


    }


}
