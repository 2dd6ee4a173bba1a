/*
 * Application subclass that keeps the app-wide state: the car/login session in `session`, trip
 * objects, shop and POI lists, many device setting ints, and the preference, database and BLE
 * helpers. Device features are read from the firmware version string stored under "sp_t_version"
 * by checking its prefixes, its characters at fixed positions or its length, and from
 * `bleTools.statusBytes`. `restoreLoginState` and `restoreDeviceBinding` fill `session` from
 * database rows, and `refreshDeviceState` and `getDeviceMode` bring `session.deviceType` in line
 * with the BLE status and write it back. `onCreate` must run before other methods, because the
 * helpers and `session` are null until then.
 */
package com.jaltato.huodicar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.jaltato.huodicar.bean.RecordInfo;
import com.jaltato.huodicar.bean.ShopInfo;
import com.jaltato.huodicar.bean.TripInfo;
import com.jaltato.huodicar.bean.TripStatistics;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.common.CarInfo;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.ftp.FTPContants;
import com.jaltato.huodicar.http.HttpLink;
import com.jaltato.huodicar.log.AppLogger;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.FileUtils;
import com.jaltato.huodicar.utils.SpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PhoneApplication extends Application {
    public static final boolean testMode = false;

    public static final boolean featureA = true;
    public static final boolean featureB = true;
    public static boolean skipLogin = false;
    public static boolean bleDisabled = false;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int CODE_161 = 161;//十进制
    private static final String TAG = "PhoneApplication";
    private BleCTools bleTools;

    /**
     * Shared session for the logged-in user and the bound device; created in onCreate and filled
     * by restoreLoginState and restoreDeviceBinding, so any method that reads it before onCreate
     * throws NullPointerException.
     */
    public CarInfo session;
    public TripInfo tripInfo = null;
    public TripStatistics tripStatistics = null;
    public boolean loggedIn = false;
    public boolean subUserMode = false;
    public boolean reconnectDisabled = false;
    public boolean needRebind = false;
    public boolean initialized = false;
    public boolean running = false;
    public int bluetoothType = 0;
    public int faultState = 0;
    public int deviceResetFlag = 0;
    public int hidSwitch = 0;
    public int sensingType = 0;
    public int selectedCarSet = 0;

    /**
     * App-wide shop and POI lists, created empty; every screen that holds this application sees
     * the same list instances.
     */
    public ArrayList<ShopInfo> nearbyShops = new ArrayList<ShopInfo>();
    public ArrayList<ShopInfo> carShops = new ArrayList<ShopInfo>();
    public ArrayList<ShopInfo> peijianShops = new ArrayList<ShopInfo>();
    public ArrayList<ShopInfo> advShops = new ArrayList<ShopInfo>();
    public ArrayList<ShopInfo> shopList = new ArrayList<ShopInfo>();
    public ArrayList<PoiItem> poiItems = new ArrayList<PoiItem>();
    public int cardJsonVersion = 0;
    public int cardAutoFlame = 1;
    public int cardWarnType = 1;
    public int cardCarFindType = 1;
    public int cardCarbtConnect = 0;
    public int deviceType = 0;
    public int cardStartType = 1;
    public int stateU = 0;
    public int stateV = 1;
    public int stateW = 1;
    public int turnSwitch = 1;
    public int autoFlameMinutes = 0;
    public int shockLevel = 1;
    public int findVoiceType = 0;
    public int levelType = 0;
    public int startVoiceType = 0;
    public int countD = 0;
    public int dcfSwitch = 0;
    public int senseBindRequired = 0;
    public int stateG = 1;

    public int timeSyncSwitch = 1;
    public int naviSyncSwitch = 1;
    public int stateJ = 1;
    public int carBtSenseSwitch = 0;
    public int countL = 0;
    public int hornSoundType = 0;
    public int singleDevicePaired = 0;
    public boolean yunBoxScreenOpen = false;
    public int stateP2 = 0;
    public int stateQ2 = 0;
    public boolean flagR = false;
    /**
     * Last known car coordinates; 0 means nothing has been stored yet.
     */
    public double latitude = 0;
    public double longitude = 0;
    public String carAddress = null;
    public String terminalName = null;
    public int deviceCount = 0;
    public static final String naviName = "navi";
    /**
     * Stays null unless something assigns it; startRecording and stopRecording check for null and
     * do nothing without an instance.
     */
    private AudioRecord audioRecord;
    private SpHelper spHelper;
    private DbManager dbHelper;

    /**
     * Deletes a file, or a directory depth-first with its children removed before the directory
     * itself, and stops at the first child that cannot be deleted.
     */
    private static boolean deleteRecursively(File path) {
        if (path != null && path.exists()) {
            if (path != null && path.isDirectory()) {
                String[] subFiles = path.list();
                // Each child is deleted before its parent because File.delete fails on a directory
                // that is not empty.
                for (int i = 0; i < subFiles.length; i++) {
                    if (!deleteRecursively(new File(path, subFiles[i]))) {
                        return false;
                    }
                }
            }
            return path.delete();
        }
        // A null or missing path counts as success, so deleting something already gone returns
        // true.
        return true;
    }

    public String getLoginId() {
        return session.loginId;
    }


    /**
     * Maps a reading to a level from 0 to 5 using a threshold table chosen by
     * bleTools.beterryType, which onCreate restores from "sp_beterry_type". Each bound is
     * inclusive: with type 0, a value of 45.5 passes 43.5 and 45.0 and stops at 46.0, giving 2; a
     * value of 48.1 exceeds every bound and gives 5.
     */
    public int levelForValue(float value) {
        int beterryType = bleTools.beterryType;
        if (beterryType != 0) {
            if (beterryType != 1) {
                if (beterryType != 2) {
                    if (beterryType != 3) {
                        if (beterryType != 4) {
                            if (beterryType != 5) {
                                // A beterryType outside 0 to 5 has no table and always reports the
                                // top level 5.
                                return 5;
                            }
                            if (value <= 66.5) {
                                return 0;
                            }
                            if (value <= 69.0) {
                                return 1;
                            }
                            if (value <= 72.0) {
                                return 2;
                            }
                            if (value <= 74.0) {
                                return 3;
                            }
                            return value <= 76.0 ? 4 : 5;
                        }
                        if (value <= 64.0) {
                            return 0;
                        }
                        if (value <= 66.0) {
                            return 1;
                        }
                        if (value <= 68.0) {
                            return 2;
                        }
                        if (value <= 70.0) {
                            return 3;
                        }
                        return value <= 73.0 ? 4 : 5;
                    }
                    if (value <= 54.5) {
                        return 0;
                    }
                    if (value <= 57.0) {
                        return 1;
                    }
                    if (value <= 59.5) {
                        return 2;
                    }
                    if (value <= 62.0) {
                        return 3;
                    }
                    return value <= 65.0 ? 4 : 5;
                }
                if (value <= 53.5) {
                    return 0;
                }
                if (value <= 55.5) {
                    return 1;
                }
                if (value <= 57.5) {
                    return 2;
                }
                if (value <= 58.5) {
                    return 3;
                }
                return value <= 61.0 ? 4 : 5;
            }
            if (value <= 44.0) {
                return 0;
            }
            if (value <= 47.0) {
                return 1;
            }
            if (value <= 48.0) {
                return 2;
            }
            if (value <= 49.0) {
                return 3;
            }
            return value <= 50.5 ? 4 : 5;
        }
        // Table for beterryType 0.
        if (value <= 43.5) {
            return 0;
        }
        if (value <= 45.0) {
            return 1;
        }
        if (value <= 46.0) {
            return 2;
        }
        if (value <= 47.0) {
            return 3;
        }
        return value <= 48.0 ? 4 : 5;
    }


    /**
     * Builds a product code from the stored version string, for example "HB-509XXXXXXX" (13
     * characters) gives "hb_509": the first two characters lowercased, an underscore, then
     * characters 3 to 5.
     */
    public String getProductCode() {
        String cur_version = getVersion();
        String deviceCode = "";
        // Versions shorter than 13 characters, including the "default" fallback, give an empty
        // code.
        if (cur_version.length() >= 13) {
            String VOrder_device_code = cur_version.substring(0, 2);
            String VOrder_device_type_code = cur_version.substring(3, 6);
            deviceCode = VOrder_device_code.toLowerCase() + "_" + VOrder_device_type_code;
        }
        return deviceCode;
    }

    /**
     * Returns one bit (0 or 1) of a BLE status byte; indexIdx must be inside statusBytes or the
     * array access throws.
     */
    public int getBitValue(int indexIdx, int bitIdx) {
        return getBit(bleTools.statusBytes[indexIdx], bitIdx);
    }

    /**
     * Loads the device rows for loginId and binds `session` to one device: the row whose
     * device_selector is 1, or else the first row with a device number. It returns true early when
     * session.connected is already set, and returns false and clears connected when no row has a
     * device.
     */
    public boolean restoreDeviceBinding(String loginId) {
        if (session.connected) {
            return true;
        }
        deviceCount = 0;
        // Each row is a HashMap of column name to String value.
        ArrayList list = DbManager.getInstance(this).queryDeviceMessages("user_message", "login_id", loginId, "bind_device_number", null);
        LogUtils.debug("PhoneApplication", "hashList = " + list.size() + ",loginId = " + loginId);
        // first row with a bound device, used when no row is marked as selected
        String firstDevice = null;
        int firstIndex = 0;
        String selectedDevice = null;
        for (int i = 0; i < list.size(); i++) {
            HashMap row = (HashMap) list.get(i);
            String myDevice = (String) row.get("bind_device_number");
            String mySelector = (String) row.get("device_selector");
            LogUtils.debug("PhoneApplication", "my_device = " + myDevice + ",my_selector = " + mySelector);
            if (!TextUtils.isEmpty(myDevice)) {
                // deviceCount counts the rows with a device number seen so far; the loop breaks at
                // the selected row, so rows after it are not counted.
                deviceCount++;
            }
            // Keeps the first row with a device number as the fallback choice.
            if (TextUtils.isEmpty(firstDevice) && !TextUtils.isEmpty(myDevice)) {
                firstDevice = myDevice;
                firstIndex = i;
            }
            // A selector that is not numeric makes Integer.valueOf throw NumberFormatException,
            // and the exception leaves this method.
            if (!TextUtils.isEmpty(myDevice) && !TextUtils.isEmpty(mySelector) && Integer.valueOf(mySelector).intValue() == 1) {
                selectedDevice = myDevice;
                session.connected = true;
                session.deviceId = myDevice;
                session.bluetoothImei = (String) row.get("bt_imei");
                session.bluetoothMac = (String) row.get("bt_mac");
                session.deviceStatus = 0;
                session.carName = (String) row.get("device_nike");
                if (!TextUtils.isEmpty((String) row.get("device_type"))) {
                    session.deviceType = Integer.valueOf((String) row.get("device_type"));
                } else {
                    session.deviceType = 0;
                }
                session.deviceVersion = (String) row.get("device_version");
                String rowDeviceType = (String) row.get("device_type");
                if (!TextUtils.isEmpty(rowDeviceType)) {
                    session.deviceType = Integer.valueOf(rowDeviceType);
                }
                session.imei = (String) row.get("device_imei");
                session.iccid = (String) row.get("device_iccid");
                session.carTypeName = (String) row.get("car_type_name");
                // The first row marked as selected wins; later rows are not examined.
                break;
            }
        }
        // Fallback: no row is marked as selected, so the first row with a device is bound with the
        // same fields.
        if (TextUtils.isEmpty(selectedDevice) && !TextUtils.isEmpty(firstDevice)) {
            HashMap row = (HashMap) list.get(firstIndex);
            session.connected = true;
            session.deviceId = firstDevice;
            session.bluetoothImei = (String) row.get("bt_imei");
            session.bluetoothMac = (String) row.get("bt_mac");
            session.deviceStatus = 0;
            session.carName = (String) row.get("device_nike");
            session.deviceVersion = (String) row.get("device_version");
            if (!TextUtils.isEmpty((String) row.get("device_type"))) {
                session.deviceType = Integer.valueOf((String) row.get("device_type"));
            } else {
                session.deviceType = 0;
            }
            String rowDeviceType = (String) row.get("device_type");
            if (!TextUtils.isEmpty(rowDeviceType)) {
                session.deviceType = Integer.valueOf(rowDeviceType);
            }
            session.imei = (String) row.get("device_imei");
            session.iccid = (String) row.get("device_iccid");
            session.carTypeName = (String) row.get("car_type_name");
            selectedDevice = firstDevice;
        }
        // No usable row: the session is marked as not connected and nothing else is changed.
        if (TextUtils.isEmpty(selectedDevice)) {
            session.connected = false;
            return false;
        }
        // Looks up the car type to get its logo code and image URL; the code must be numeric or
        // Integer.valueOf throws.
        if (!TextUtils.isEmpty(session.carTypeName)) {
            RecordInfo carType = dbHelper.queryCarType(session.carTypeName, true);
            if (carType != null) {
                session.carLogoRes = Integer.valueOf(carType.getCode());
                session.carImageUrl = carType.getStatus();
            }
        }
        // Saving the device version here is what later version checks (getVersion, isFourG,
        // hasScreen and others) read from preferences.
        if (!TextUtils.isEmpty(session.deviceVersion)) {
            getSpHelper().putString("sp_t_version", session.deviceVersion);
        }
        return session.connected;
    }

    /**
     * Returns false for firmware versions that start with one of the listed prefixes, and true for
     * every other version, including "default".
     */
    public boolean supportsDevice() {
        if (getVersion().startsWith("A1-002")
                || getVersion().startsWith("A2-002")
                || getVersion().startsWith("A2-005")
                || getVersion().startsWith("A5-001")
                || getVersion().startsWith("A8-001")
                || getVersion().startsWith("HB-513")
                || getVersion().startsWith("B2-001")
                || getVersion().startsWith("AA-001")) {
            return false;
        }
        return true;
    }


    /**
     * Starts an asynchronous reverse geocode of the point within a 500 radius, with the
     * coordinates given as GPS. The address arrives only through the listener; the returned string
     * is not the address.
     */
    public String reverseGeocode(
            Context context,
            double latitude, double longitude,
            GeocodeSearch.OnGeocodeSearchListener listener) {

        String address = null;
        RegeocodeQuery query = new RegeocodeQuery(
                new LatLonPoint(latitude, longitude), 500,
                GeocodeSearch.GPS);

        // Errors while building the search or sending the query are logged and swallowed, so the
        // listener is never called in that case.
        try {
            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            if (listener != null) {
                geocodeSearch.setOnGeocodeSearchListener(listener);
            }
            geocodeSearch.getFromLocationAsyn(query);
        } catch (Exception e) {
            LogUtils.i("xhd", "--qureyLocation-erorr---" + e.getMessage());
        }
        if (!TextUtils.isEmpty(address)) {
            return address;
        }
        return "null";
    }

    /**
     * Shows a bitmap loaded from a cached file; returns false and leaves the ImageView unchanged
     * when nothing could be loaded.
     */
    public boolean showCachedImage(String filename, ImageView iconImg, Context ctx) {
        Bitmap cached = FileUtils.loadScaledBitmap(filename, ctx);
        if (cached != null) {
            iconImg.setImageBitmap(cached);
            return true;
        }
        return false;
    }

    /**
     * Does nothing without the RECORD_AUDIO permission.
     */
    public void startRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        reserved();
        // Restarts only an existing recorder that is stopped; a recorder that is already recording
        // is left alone.
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            audioRecord.startRecording();
        }
    }

    /**
     * Stops the recorder if it is recording, then releases it and drops the reference, so later
     * recording needs a new AudioRecord instance.
     */
    public void stopRecording() {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void reserved() {
    }

    /**
     * Reads the car-Bluetooth connect bit (byte 10, bit 0) and the type bit (byte 11, bit 4) from
     * the BLE status. It keeps a per-device preference in step with the type bit, then syncs
     * session.deviceType with status byte 0 and the database. The return value is always 0.
     */
    public int refreshDeviceState() {
        cardCarbtConnect = getBitValue(10, 0);
        deviceType = getBitValue(11, 4);
        int state = 0;
        // The preference is keyed by the device id, and it is read only for ids of at least 10
        // characters; otherwise state stays 0.
        if (!TextUtils.isEmpty(session.deviceId) && session.deviceId.length() >= 10) {
            state = getSpHelper().getInt(session.deviceId, 0);
        }
        // The preference is written only when it differs from the bit: 0 to 1 when the bit is 1,
        // and 1 to 0 when it is 0.
        if (deviceType == 1) {
            if (state == 0) {
                getSpHelper().putInt(session.deviceId, deviceType);
            }
        } else {
            if (state == 1) {
                getSpHelper().putInt(session.deviceId, deviceType);
            }
        }
        // Status byte 0, read as unsigned (0 to 255), is the device type; when it changes, the
        // session is updated and, for a connected session, so is the user row.
        if ((bleTools.statusBytes[0] & 0xff) != session.deviceType) {
            session.deviceType = bleTools.statusBytes[0] & 0xff;
            if (session.connected) {
                DbManager dbHelper = DbManager.getInstance(this);
                dbHelper.updateUser(session.userName, session.loginId,
                        null, null, null, null,
                        false, 0, session.deviceId,
                        10000, null, null, null,
                        String.valueOf(session.deviceType),
                        null, null);
            }
        }
        return 0;
    }

    /**
     * Fills the session from the stored login user and passes its token to HttpLink. Returns true
     * at once if the session is already bound, false when there is no stored user or its login_id
     * is empty, and true otherwise.
     */
    public boolean restoreLoginState() {
        if (session.bound) {
            return true;
        }
        DbManager dbHelper = getDbHelper();
        HashMap<String, String> map = dbHelper.getLoginUser();
        if (map != null) {
            session.loginId = map.get("login_id");
            if (TextUtils.isEmpty(session.loginId)) {
                return false;
            }
            session.loginToken = map.get("token");
            session.userName = map.get("user_name");
            session.password = map.get("user_password");
            // A stored user without a "time" value makes requireNonNull throw
            // NullPointerException; a time that is not numeric makes parseLong throw.
            session.timestamp = Long.parseLong(Objects.requireNonNull(map.get("time")));
            session.bound = true;
            HttpLink.getInstance(this).setToken(session.loginToken, 0);
        }
        return map != null;
    }

    /**
     * Builds an "EM-BT2-" name from the connected BLE device name, or from the stored device id
     * when no named device is connected; "EM-BT" is the fallback.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceName() {
        String deviceName = "EM-BT";
        if (bleTools.connectedDevice != null &&
                bleTools.connectedDevice.getName() != null &&
                !TextUtils.isEmpty(bleTools.connectedDevice.getName())) {
            if (bleTools.connectedDevice.getName() != null) {
                // For an 8-character name like "ABCDEFGH" this gives "EM-BT2-ABCD"; for names of
                // 12 or more characters it takes everything from index 8 up to the last four
                // characters, so a 14-character name contributes 2 characters; names of 9 to 11
                // characters keep "EM-BT".
                if (bleTools.connectedDevice.getName().length() == 8) {
                    deviceName = "EM-BT2-" + bleTools.connectedDevice.getName().substring(0, 4);
                } else if (bleTools.connectedDevice.getName().length() >= 12) {
                    deviceName = "EM-BT2-" + bleTools.connectedDevice.getName().substring(8, bleTools.connectedDevice.getName().length() - 4);
                }
            }
        } else {
            // With no connected named device, the id from index 8 onward is used.
            if (!TextUtils.isEmpty(session.deviceId)) {
                deviceName = "EM-BT2-" + session.deviceId.substring(8);
            }
        }
        return deviceName;
    }

    /**
     * Returns the stored firmware version string, or "default" when none has been saved.
     */
    public String getVersion() {
        SpHelper preferenceValue = getSpHelper();
        return preferenceValue.getString("sp_t_version", "default");
    }

    /**
     * Uses the connected BLE name when it has at least 8 characters; otherwise it uses the stored
     * device id from index 8 plus "-ble", and falls back to "xxxx-ble" when there is no id.
     */
    @SuppressLint("MissingPermission")
    public String getBleName() {
        String deviceName = "xxxx-ble";
        if (bleTools.connectedDevice != null &&
                bleTools.connectedDevice.getName() != null &&
                !TextUtils.isEmpty(bleTools.connectedDevice.getName())) {
            if (bleTools.connectedDevice.getName().length() >= 8) {
                deviceName = bleTools.connectedDevice.getName();
            } else {
                if (!TextUtils.isEmpty(session.deviceId)) {
                    deviceName = session.deviceId.substring(8) + "-ble";
                }
            }
        } else {
            if (!TextUtils.isEmpty(session.deviceId)) {
                deviceName = session.deviceId.substring(8) + "-ble";
            }
        }
        return deviceName;
    }

    public int getServerType() {
        return 0;
    }

    /**
     * Returns the digit at position pos of the version, for example 5 for pos 3 of "HB-509"; a
     * character that is not a digit or a position outside the string gives -1.
     */
    public int getVersionDigit(int pos) {
        SpHelper preferenceValue = getSpHelper();
        String cur_version = preferenceValue.getString("sp_t_version", "default");
        try {
            return Integer.valueOf(cur_version.charAt(pos) + "");
        } catch (Exception ex) {
            LogUtils.i("PhoneApplication", "--GetVersionChar---" + ex.getMessage());
        }
        return -1;
    }


    /**
     * True only for versions starting with one of four prefixes; "default" and all other versions
     * give false.
     */
    public boolean isFourG() {
        SpHelper preferenceValue = getSpHelper();
        String cur_version = preferenceValue.getString("sp_t_version", "default");
        try {
            if (cur_version.startsWith("HB-509") || cur_version.startsWith("HB-521") || cur_version.startsWith("HB-522") || cur_version.startsWith("HB-52S")) {
                return true;
            }
        } catch (Exception ex) {
            LogUtils.i("PhoneApplication", "--GetVersionIS4G---" + ex.getMessage());
        }
        return false;
    }

    /**
     * Version read once and then reused by isBluetoothModel; a later change to "sp_t_version" is
     * not seen while this holds a non-empty value.
     */
    String cachedVersion = null;

    public boolean isBluetoothModel() {
        boolean result = false;
        try {
            // Loads the version only when nothing is cached yet; the "default" fallback is
            // non-empty and is cached too.
            if (cachedVersion == null || TextUtils.isEmpty(cachedVersion)) {
                cachedVersion = getSpHelper().getString("sp_t_version", "default");
            }
            result = cachedVersion.startsWith("GL-524");
        } catch (Exception ex) {
            LogUtils.i("PhoneApplication", "--GetVersionISBT---" + ex.getMessage());
        }
        return result;
    }

    /**
     * Decides which mode value (0, 1 or 2) the UI uses from the device type and whether the
     * version is a 4G model, and may write the device type to the database as a side effect.
     */
    public int getDeviceMode() {
        int type = 0;
        // Bluetooth-only models always report 0 without reading the status.
        if (isBluetoothModel()) {
            return 0;
        } else {
            type = bleTools.statusBytes[0] & 0xff;
            // Live branch: the BLE link is up and the device has answered, so status byte 0 is
            // treated as the current device type.
            if (bleTools.isConnected() && bleTools.responseReceived) {
                // When a connected session disagrees with the live type, the session takes the
                // live type and the user row is written if its stored type is empty or different.
                if (session.connected && session.deviceType != type) {
                    session.deviceType = type;
                    String recordDeviceType = (String) dbHelper.getDbValue("user_message", "login_id", session.loginId,
                            "device_type", session.deviceId);
                    if (TextUtils.isEmpty(recordDeviceType)) {
                        DbManager.getInstance(this).updateUser(session.userName, session.loginId,
                                null, null, null, null,
                                false, 0, session.deviceId,
                                10000, null, null, null,
                                String.valueOf(session.deviceType),
                                null, null);
                    } else if (Integer.valueOf(recordDeviceType) != session.deviceType) {
                        DbManager.getInstance(this).updateUser(session.userName, session.loginId,
                                null, null, null, null,
                                false, 0, session.deviceId,
                                10000, null, null, null,
                                String.valueOf(session.deviceType),
                                null, null);
                    }
                }

                // Types 0 and 1 give 1 only on a 4G model with a connected session, otherwise 0;
                // type 10 gives 1 on a 4G model with a connected session, otherwise 2; types 20
                // and 21 always give 1; any other type falls through to the 4G check at the end.
                if (type == 0 || type == 1) {
                    if (isFourG()) {
                        if (session.connected) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                } else if (type == 10) {
                    if (isFourG()) {
                        if (session.connected) {
                            return 1;
                        } else {
                            return 2;
                        }
                    } else {
                        return 2;
                    }
                } else if (type == 20 || type == 21) {
                    return 1;
                }
            } else if (session.connected) {
                // lastDeviceType starts at -1, so the first call in this branch always reads the
                // database; after that the read happens only when the session type moves away from
                // the last loaded value.
                if (lastDeviceType != session.deviceType) {
                    String recordDeviceType = (String) dbHelper.getDbValue("user_message", "login_id", session.loginId,
                            "device_type", session.deviceId);
                    if (!TextUtils.isEmpty(recordDeviceType)) {
                        session.deviceType = Integer.valueOf(recordDeviceType);
                        lastDeviceType = session.deviceType;
                    }
                }
                if (session.deviceType == 20 || session.deviceType == 21) {
                    return 1;
                }
            } else {
                // Nothing is bound here, so session.connected is false and this branch returns 0
                // on every path.
                if (isFourG()) {
                    if (session.connected) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }

        }
        // Fallback for the types not handled above: 1 for a 4G model with a connected session,
        // else 0.
        if (isFourG()) {
            if (session.connected) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Last device type loaded from the database by getDeviceMode; -1 means none has been loaded
     * yet.
     */
    private int lastDeviceType = -1;

    /**
     * Forces a font scale of 1 on every resource lookup, so the system font-size setting does not
     * resize the app's text.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    public boolean isBleReady() {
        return false;
    }

    /**
     * Returns the last three characters of the version as a number, for example 509 for a version
     * ending in "509"; "default" ends in "ult", which does not parse, so it gives -1.
     */
    public int getVersionCode() {
        SpHelper preferenceValue = getSpHelper();
        String cur_version = preferenceValue.getString("sp_t_version", "default");
        try {
            return Integer.valueOf(cur_version.substring(cur_version.length() - 3));
        } catch (Exception ex) {
            LogUtils.i("PhoneApplication", "--GetVersionChar---" + ex.getMessage());
        }
        return -1;
    }

    /**
     * The stored version is read, but the result is always 0.
     */
    public int getAppType() {
        SpHelper preferenceValue = getSpHelper();
        preferenceValue.getString("sp_t_version", "default");
        return 0;
    }

    /**
     * Below Android 12 (S) no runtime Bluetooth permission exists, so the check passes; from S on,
     * scan, advertise and connect must all be granted.
     */
    public boolean hasBluetoothPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Always returns true; a version shorter than 11 characters makes charAt throw, and that
     * exception is caught.
     */
    public boolean isScanEnabled() {
        SpHelper preferenceValue = getSpHelper();
        String cur_version = preferenceValue.getString("sp_t_version", "default");
        try {
            cur_version.charAt(10);
        } catch (Exception ex) {
            // a short version string is ignored
        }
        return true;
    }

    /**
     * On Android 12 and later, the three Bluetooth permissions alone are enough. If any is
     * missing, or on older versions, both location permissions must be granted instead; for
     * example, Android 12 with location granted but no Bluetooth permission still returns true.
     */
    public boolean checkPermissions(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                return true;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * True when the character at index 10 of the version is '2'; shorter versions, such as
     * "default", give false.
     */
    public boolean hasScreen() {
        SpHelper preferenceValue = getSpHelper();
        String cur_version = preferenceValue.getString("sp_t_version", "default");
        try {
            char temp = cur_version.charAt(10);
            if (temp == '2') {
                return true;
            }
        } catch (Exception ex) {
            // a short version string counts as not matching
        }
        return false;
    }

    /**
     * Matches the two server error texts that say the device serial number, or the device number
     * or share code, does not exist; a null resp throws NullPointerException.
     */
    public boolean isDeviceNotFound(String resp) {
        return resp.equals("设备串号不存在") || resp.equals("设备号或者分享码不存在");
    }

    /**
     * False for an empty version or a 4G model. Otherwise true for versions starting with "SJ-760"
     * or when getDeviceMode returns 0 or 2; getDeviceMode can run twice here and may update the
     * database each time.
     */
    public boolean isSpecialModel() {
        String version = getVersion();
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        boolean isMatch = version.startsWith("SJ-760") ||
                this.getDeviceMode() == 0 ||
                this.getDeviceMode() == 2;
        if (!isFourG()) {
            return isMatch;
        } else {
            return false;
        }
    }

    public boolean supportsCloudBox() {
        boolean supported = false;
        String curVersion = this.getVersion();
        if (TextUtils.isEmpty(curVersion)) {
            return false;
        }
        // Requires at least 8 characters with 'Y' at index 6; "default" has only 7 characters, so
        // it gives false.
        if (curVersion.length() >= 8) {
            if (curVersion.charAt(6) == 'Y') {
                supported = true;
            }
        }
        return supported;
    }

    /**
     * Deletes the logo folder next to the external cache folder and resets the stored logo and
     * JSON-type markers to "default", so they no longer point at the deleted files.
     */
    public void clearCache() {
        String appCachePath = getExternalCacheDir().getParent() + "/" + FTPContants.logoDirName + "/";
        deleteRecursively(new File(appCachePath));
        getSpHelper().putString("sp_update_app_logo", "default");
        getSpHelper().putString("sp_json_type", "default");
    }

    /**
     * Shifts the chosen bit down to position 0; for example, value 10 (binary 1010) and pos 3 give
     * 1, and pos 2 gives 0. With pos 31 and a negative value the arithmetic shift gives -1.
     */
    public int getBit(int value, int pos) {
        return (value & (1 << pos)) >> pos;
    }

    /**
     * spHelper must be created before the bleTools fields are set, and the getters return null until
     * onCreate has run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.i("APP", "-----onCreate----");

        AppLogger.init(this);
        spHelper = new SpHelper(this);
        bleTools = BleCTools.getInstance(this);
        dbHelper = DbManager.getInstance(this);
        this.session = new CarInfo();
        this.tripInfo = new TripInfo();
        this.tripStatistics = new TripStatistics();
        // Restores the battery table choice used by levelForValue and the stored switch value into
        // the BLE helper; both must be set after spHelper and bleTools exist.
        bleTools.beterryType = spHelper.getInt("sp_beterry_type", 0);
        bleTools.jingyingshefangSwitch = spHelper.getInt("sp_jingyingshefang_switch", 1);
    }

    public BleCTools getBleTools() {
        return this.bleTools;
    }

    public DbManager getDbHelper() {
        return this.dbHelper;
    }

    public SpHelper getSpHelper() {
        return this.spHelper;
    }

    public boolean canUnbindDirectly(String tag) {
        return false;
    }

    public boolean isStubFalseQ() {
        return false;
    }

    public boolean isControlDisabled() {
        return false;
    }
}
