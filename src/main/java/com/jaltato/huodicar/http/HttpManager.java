/*
 * Wraps the app's calls to remote HTTP services: each public method builds a request, hands it to
 * the shared HttpLink, and turns the JSON reply into calls on a HttpResultListener. One instance,
 * created by getInstance, holds the HttpLink and the PhoneApplication. Several callbacks write
 * directly to that application's session, preference helper, BLE tools and shop lists. Most
 * replies share one envelope of Success, Message and Result, and a method reports success only
 * when Success is true and Result has the shape it expects. The binding and terminal methods read
 * session.userName, session.password, session.deviceId and session.bound, which login and
 * bindDevice fill in. The preference key sp_jg_registerid links login, bindDevice and unbindDevice
 * as the AppId sent at login.
 */
package com.jaltato.huodicar.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.bean.CarPosition;
import com.jaltato.huodicar.bean.Coordinate;
import com.jaltato.huodicar.bean.DeviceLocation;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.bean.DeviceGroup;
import com.jaltato.huodicar.bean.ScoredItem;
import com.jaltato.huodicar.bean.ShopInfo;
import com.jaltato.huodicar.bean.TerminalInfo;
import com.jaltato.huodicar.bean.TripSummary;
import com.jaltato.huodicar.db.DBInterfaceCallback;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.log.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求管理类
 */
public class HttpManager {

    /**
     * Tag for the LogUtils calls in the instance methods. The static ID helpers write the same
     * text as a literal, so renaming this constant leaves their log lines under the old tag.
     */
    private static final String LOG_TAG = "HttpManage";
    private static final boolean DEBUG_ENABLED = true;
    /**
     * Shared HttpLink, taken once in initLink; every request in this class goes through it, and
     * most methods set its content type just before calling request. login stores the token
     * through HttpLink.getInstance(context) rather than through this field.
     */
    private HttpLink link;

    /**
     * Built lazily by getInstance. No code in this class clears it, so once created it stays for
     * the life of the process.
     */
    private static HttpManager instance = null;
    /**
     * Context from the first getInstance call. It feeds HttpLink, DbManager and the ID helpers;
     * contexts passed to later getInstance calls are ignored.
     */
    Context context;
    /**
     * Wall-clock milliseconds of the last login that got past the 4-second guard. It starts at 0,
     * so the first login passes the guard; for example, a current time of 10,000,000 minus 0 is
     * far above 4000.
     */
    private long lastRequestTime;
    /**
     * Application object cast to PhoneApplication. Response handlers read and write its session,
     * preference helper, BLE tools, device and server modes and shop lists, so this class changes
     * app-wide state from inside its callbacks.
     */
    PhoneApplication app;

    /**
     * The context is stored before initLink runs, because initLink reads this.context to get the
     * HttpLink. If the two lines were swapped, HttpLink would receive a null context.
     */
    private HttpManager(Context c) {
        this.context = c;
        initLink();
        // The cast throws ClassCastException if the application object is not a PhoneApplication,
        // and that exception escapes from getInstance itself.
        app = (PhoneApplication) c.getApplicationContext();
    }

    /**
     * Returns a device identifier chosen by SDK level: ANDROID_ID on Android 10 and later, the
     * slot-0 telephony device ID on 6 through 9, and the single-slot device ID below that. Any
     * exception from these calls, such as a SecurityException when the phone-state permission is
     * missing, falls back to ANDROID_ID. If the telephony service is absent, nothing is read and
     * the result is the empty string. Null results are also mapped to the empty string.
     */
    @SuppressLint({"MissingPermission"})
    public static String getAndroidId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String id = "";
        try {
            if (telephonyManager != null) {
                // From Android 10 this branch reads ANDROID_ID instead of a telephony ID, so on
                // those devices this method and getImei return the same value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    id = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    id = telephonyManager.getDeviceId(0);
                } else {
                    id = telephonyManager.getDeviceId();
                }
            }
            Log.i("DeviceId", "getAndriodID ---> " + id);
        } catch (Exception e) {
            LogUtils.debug("HttpManage", "getAndriodID ---> " + id);
            // ANDROID_ID fallback. Settings.Secure.getString can itself return null, and the check
            // below maps that to the empty string.
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        LogUtils.debug("HttpManage", "getAndriodID ---> " + id);
        // TextUtils.isEmpty covers both null and the empty string, so this method never returns
        // null. Callers such as login and bindDevice test the result with isEmpty.
        if(!TextUtils.isEmpty(id)) {
            return id;
        } else {
            return "";
        }
    }

    /**
     * Makes the same SDK-level choice as getAndroidId, but null is its empty value. It returns
     * null when the telephony service is missing, and a null from the chosen source passes through
     * unchanged. login checks the result only with TextUtils.isEmpty, which treats null and the
     * empty string alike.
     */
    @SuppressLint({"MissingPermission"})
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;

        // Unlike getAndroidId, the ANDROID_ID fallback sits inside this null check. A missing
        // telephony service therefore gives null with no fallback.
        if (telephonyManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imei = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imei = telephonyManager.getDeviceId(0);
                } else {
                    imei = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                LogUtils.debug("HttpManage", "getIMEI ---> " + imei);
                imei = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }
        LogUtils.debug("HttpManage", "getIMEI ---> " + imei);

        return imei;
    }

    /**
     * Double-checked creation under the class lock. The first caller builds the instance with its
     * own context, and later callers get that same object whatever context they pass. Callbacks in
     * this class also call getInstance(app) to reach this same object.
     */
    public static HttpManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Called once from the constructor; link is not reassigned anywhere else in this class.
     */
    private void initLink() {
        link = HttpLink.getInstance(context);
    }

    /**
     * Fetches the last known position of each numbered vehicle in one request and maps every
     * Result entry to a nine-argument ScoredItem. A missing numeric field comes back as NaN from
     * optDouble and a missing flag as false, so partial entries still produce items. The listener
     * gets either the full list, which may be empty, or the server's Message text.
     */
    public void queryCarLastPosition(String[] numbers, final HttpResultListener.HttpQueryCarLastPosition listener) {
        JSONObject params = new JSONObject();
        JSONArray jarr = new JSONArray();
        // numbers is iterated before the try block, so a null array throws NullPointerException
        // straight to the caller instead of reaching the listener.
        for (String string : numbers) {
            jarr.put(string);
        }
        try {
            params.put("nums", jarr);
            // dataType is sent as the literal shown; queryVehicleTrack sends the same literal.
            params.put("dataType", "定位数据");
            link.setContentType(0);
            // Private mode is sent only when app.getServerType() is exactly 1. Any other value uses mode
            // 0.
            int private_model = (app.getServerType() == 1) ? 1 : 0;
            // HttpLink.request takes the URL, a method code, a body string, a parameter map, a
            // mode flag and the callback. The JSON calls in this class pass code 1 with the JSON
            // text as body and a null map. The SIM queries further down pass code 0 with a map and
            // a null body.
            link.request("https://www.fleet-platform.example/apis/IOTService/Last",
                    1, params.toString(), null, private_model,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                // optBoolean yields false when Success is missing or not a
                                // boolean. A reply without the flag is reported through fail with
                                // its Message, or with the empty string when Message is missing
                                // too.
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                // optJSONArray gives null when Result is missing or is not an
                                // array. That null check, together with Success, guards the loop
                                // below.
                                JSONArray object_result = jobj.optJSONArray("Result");
                                if (success && object_result != null) {
                                    List<ScoredItem> carLastPositionList = new ArrayList<ScoredItem>();
                                    for (int i = 0; i < object_result.length(); i++) {
                                        // getJSONObject throws JSONException for an element that
                                        // is not an object. The catch below then prints the trace,
                                        // and the listener receives neither success nor fail.
                                        JSONObject item = object_result.getJSONObject(i);
                                        String dis = item.optString("Mileage");
                                        String sense = item.optString("Battery");
                                        double speed = item.optDouble("Speed");
                                        String time = item.optString("LocateTime");
                                        // optString returns the empty string for a missing
                                        // LocateTime, and this check skips it. A present value has
                                        // its ISO separator replaced, so "dT10:05:00" becomes "d
                                        // 10:05:00".
                                        if (!TextUtils.isEmpty(time)) {
                                            time = time.replace("T", " ");
                                        }
                                        double lon = item.optDouble("Lon");
                                        double lat = item.optDouble("Lat");
                                        boolean acc = item.optBoolean("ACC");
                                        boolean doorLock = item.optBoolean("DoorLock");
                                        boolean isOnline = item.optBoolean("IsOnline");
                                        ScoredItem carLastPosition = new ScoredItem(dis, sense, speed, time, lat, lon, acc, doorLock, isOnline);
                                        carLastPositionList.add(carLastPosition);
                                    }
                                    // An empty Result array still counts as success and passes an
                                    // empty list.
                                    listener.success(carLastPositionList);
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onCarLastPosition(String[] numbers, final HttpResultListener.HttpQueryCarLastPosition listener) {

    }

    /**
     * Asks the server to send a verification code to mobile. Only the Success flag of the reply is
     * used, and any Result payload is ignored. A reply that cannot be parsed reaches the listener
     * as fail with the exception message.
     */
    public void sendSmsCode(String mobile, final HttpResultListener.HttpModifyPasswordListener listener) {
        JSONObject param = new JSONObject();
        try {
            // putOpt skips a null value, so a null mobile sends an empty object rather than a
            // field set to null.
            param.putOpt("mobile", mobile);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/ValiCodeApi/GenSmsValiCode", 1, param.toString(), null, 0, new HttpLink.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        boolean reslut_success = jobj.optBoolean("Success");
                        String message = jobj.optString("Message");
                        if (reslut_success) {
                            listener.success();
                        } else {
                            listener.fail(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.fail(e.getMessage());
                    }
                }

                @Override
                public void onReqFailed(String errorMsg, int code) {
                    listener.fail(errorMsg);
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Resets the password of userName using a verification code such as the one sendSmsCode
     * requests. The three fields are sent as given, with no local checks, and the reply is judged
     * by Success alone.
     */
    public void resetPassword(String userName, String password, String valiCode, final HttpResultListener.HttpModifyPasswordListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("UserName", userName);
            json.putOpt("Password", password);
            json.putOpt("ValiCode", valiCode);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/AppUserApi/ResetPassWord",
                    1, json.toString(),null, 0,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                if (success) {
                                    listener.success();
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.fail(e.getMessage());
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes, on the server, the binding between the user with this numeric id and deviceNumber.
     * On success it tells a connected BLE device that the user is unbound (state 0), clears the
     * session's Bluetooth address and bound flag, calls the listener, and then stores "-1" as the
     * registration id. Because that write comes after listener.success, a listener that reads
     * sp_jg_registerid still sees the old value.
     */
    public void unbindDevice(int id, String deviceNumber, final HttpResultListener.HttpUnBindingDeviceListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.putOpt("WxUser", id);
            param.putOpt("Terminal", deviceNumber);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxTerminalApi/unBindTerminal",
                    1, param.toString(), null,0, new HttpLink.ReqCallBack<String>() {
                        /**
                         * 取消绑定。
                         */
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                String message = jobj.optString("Message");
                                if (jobj.optBoolean("Success")) {
                                    // The BLE notice is sent only while a link is up. Otherwise
                                    // only the session changes, and the device is not told.
                                    if (app.getBleTools().isConnected()) {
                                        app.getBleTools().sendBindState(app.session.userName, 0);
                                    }
                                    app.session.bluetoothMac = "";
                                    app.session.bound = false;
                                    listener.success();
                                    // "-1" is not empty, so the next login sends it as the AppId
                                    // instead of generating a new one. bindDevice later compares
                                    // it with ANDROID_ID and replaces it. For example, after an
                                    // unbind the preference holds "-1"; a later bind on a device
                                    // whose ANDROID_ID is "x" sees that "-1" differs from "x",
                                    // stores "x" and logs in again.
                                    app.getSpHelper().putString("sp_jg_registerid", "-1");
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "------unBindingDevice---erorr--" + e.getMessage());
                                listener.fail(e.getMessage());
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----unBindingDevice----" + e.getMessage());
        }
    }

    /**
     * Sends the same unbind request as unbindDevice, but with mode flag 1 instead of 0. The
     * outcome is recorded only in the preference helper. Any reply that reaches onReqSuccess,
     * whatever its Success value, sets fxft_bind_ for the session device to 0. A transport failure
     * changes nothing.
     */
    public void unbindDeviceFxft(int id, String deviceNumber, final HttpResultListener.HttpUnBindingDeviceListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.putOpt("WxUser", id);
            param.putOpt("Terminal", deviceNumber);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxTerminalApi/unBindTerminal",
                    1, param.toString(), null,1, new HttpLink.ReqCallBack<String>() {
                        /**
                         * 取消绑定。
                         */
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                // The key is built from app.session.deviceId when the reply
                                // arrives, not from deviceNumber, so both must name the same
                                // device for the flag to match. For example, deviceId "D1" writes
                                // fxft_bind_D1 = 0. bindDeviceFxft writes 1 under the same key,
                                // and searchUserTerminalsBinding writes the server's Terminal
                                // value there.
                                app.getSpHelper().putInt("fxft_bind_" + app.session.deviceId, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "------unBindingDevice---erorr--" + e.getMessage());
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                        }

                    });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----unBindingDevice----" + e.getMessage());
        }
    }

    /**
     * Loads one page of track points for a vehicle between beginTime and endTime, passing skip and
     * limit straight through. Points with zero or missing speed are dropped before the listener
     * sees them, while totalCount is the server's figure. A page can therefore hold fewer points
     * than limit even when more pages remain.
     */
    public void queryVehicleTrack(String num, String beginTime, String endTime, final int skip, final int limit, final HttpResultListener.HttpQueryVehicleTrackListener listener) {
        try {
            JSONObject params = new JSONObject();
            params.putOpt("num", num);
            params.putOpt("begintime", beginTime);
            params.putOpt("endtime", endTime);
            params.putOpt("dataType", "定位数据");
            params.putOpt("skip", skip);
            params.putOpt("limit", limit);
            link.setContentType(0);
            // Same server-type rule as queryCarLastPosition: mode 1 only when getServerType
            // returns exactly 1, otherwise 0.
            int private_model = (app.getServerType() == 1) ? 1 : 0;
            link.request("https://www.fleet-platform.example/apis/IOTService/ListPage",
                    1, params.toString(), null, private_model,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONObject object_result = jobj.optJSONObject("Result");
                                // TotalCount is read from the top level of the reply, next to
                                // Result, not from inside it. optInt gives 0 when it is missing.
                                int totalCount = jobj.optInt("TotalCount");
                                if (success && object_result != null) {
                                    List<ScoredItem> locationPoints = new ArrayList<ScoredItem>();
                                    // Here the point array sits under Items inside the Result
                                    // object. In queryCarLastPosition, Result is itself the array.
                                    JSONArray items = object_result.optJSONArray("Items");
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = items.optJSONObject(i);
                                        double lat = item.optDouble("Lat");
                                        double lon = item.optDouble("Lon");
                                        String time = item.optString("LocateTime").replace("T", " ");
                                        double speed = item.optDouble("Speed");
                                        // Keeps only moving points. optDouble returns NaN for a
                                        // missing Speed, and NaN > 0 is false, so those points are
                                        // dropped too. Example: a page of 10 raw points with 3 at
                                        // speed 0 delivers 7 items together with the unchanged
                                        // TotalCount.
                                        if (speed > 0) {
                                            ScoredItem locationPoint = new ScoredItem(time, speed, lat, lon);
                                            locationPoints.add(locationPoint);
                                        }
                                    }
                                    listener.success(locationPoints, totalCount);
                                } else {
                                    LogUtils.i(LOG_TAG, "queryVehicleTrack onReqFailed--->" + message);
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            LogUtils.i(LOG_TAG, "queryVehicleTrack onReqFailed--->" + errorMsg);
                            listener.fail(errorMsg);
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends one command to the terminal identified by key and reports the server's execution
     * result. argName and argValue form a one-entry CommandArg object; for example, argName "a"
     * with argValue 1 becomes {"a":1}. The listener succeeds only when the reply has Success, a
     * Result object, and a CommandState equal to the literal "执行成功". Any other state text,
     * including the empty string when the field is missing, is passed to fail.
     */
    public void sendRemoteCommand(String key, String commandType, String argName, int argValue, int timeout, final HttpResultListener.HttpRemoteControlListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("Key", key);
            params.putOpt("CommandType", commandType);
            JSONObject commandArg = new JSONObject();
            commandArg.putOpt(argName, argValue);
            params.putOpt("CommandArg", commandArg);
            // Timeout is forwarded to the server unchanged; this method sets no timer of its own.
            params.putOpt("Timeout", timeout);
            int private_model = (app.getServerType() == 1) ? 1 : 0;
            link.request("https://www.fleet-platform.example/apis/CommandServer/SendDownMessageWithRet",
                    1, params.toString(), null, private_model, new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONObject object_result = jobj.optJSONObject("Result");
                                if (success && object_result != null) {
                                    String commandState = object_result.optString("CommandState");
                                    // With the literal on the left, a null state cannot throw
                                    // here, and optString already returns the empty string for a
                                    // missing key.
                                    if ("执行成功".equals(commandState)) {
                                        listener.success();
                                    } else {
                                        listener.fail(commandState);
                                    }
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for a terminal's setting parameters, with terminalType fixed at 0. Only the
     * fact that a Result object came back is reported; its contents are not passed on. The
     * listener may be null, because every call to it is guarded.
     */
    public void getSettingParam(String terminalId, final HttpResultListener.HttpRemoteControlListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.putOpt("terminalKey", terminalId);
            param.putOpt("terminalType", 0);
            link.request("https://www.fleet-platform.example/apis/TerminalApi/GetSettingParam",
                    1, param.toString(), null,0, new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean reslut_success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONObject object_result = jobj.optJSONObject("Result");
                                if (reslut_success && object_result != null) {
                                    if (listener != null) {

                                        listener.success();
                                    }

                                } else {
                                    if (listener != null) {
                                        listener.fail(message);

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e.getMessage());

                                }
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);
                            }
                        }

                    });

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr----" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());

            }
        }
    }

    /**
     * Pushes a custom setting to a terminal with mode flag 1, sending qrCodeContent as the value
     * of the CustomContent parameter. Only the first entry of terminalIdList is used, both in the
     * log line and in the request. An empty array throws ArrayIndexOutOfBoundsException at the log
     * line, before the try block, so the exception reaches the caller rather than the listener.
     */
    public void remoteControlSetting(final String[] terminalIdList, int respondImmediate, final String qrCodeContent, final HttpResultListener.HttpRemoteControlListener listener) {
        LogUtils.debug(LOG_TAG, "---remoteControlSetting----" + terminalIdList[0] + "," + qrCodeContent);
        JSONObject param = new JSONObject();
        JSONArray terminalArr = new JSONArray();
        try {
            terminalArr.put(terminalIdList[0]);
            param.putOpt("TerminalIdList", terminalArr);
            // SendWay and SendDirectly are fixed at 1; only RespondImmediate comes from the
            // caller.
            param.putOpt("SendWay", 1);
            param.putOpt("RespondImmediate", respondImmediate);
            param.putOpt("SendDirectly", 1);
            JSONObject params = new JSONObject();
            params.putOpt("name", "CustomContent");
            params.putOpt("value", qrCodeContent);
            JSONArray pra = new JSONArray();
            pra.put(params);
            // Param is an array of name/value objects; this call always sends exactly one pair.
            param.putOpt("Param", pra);

            link.request("https://www.fleet-platform.example/apis/TerminalApi/SettingParam",
                    1, param.toString(), null,1, new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean reslut_success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONObject object_result = jobj.optJSONObject("Result");
                                if (reslut_success && object_result != null) {
                                    if (listener != null) {

                                        listener.success();
                                    }

                                } else {
                                    if (listener != null) {
                                        listener.fail(message);

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e.getMessage());

                                }
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);

                            }
                        }

                    });

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr----" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());

            }
        }
    }

    /**
     * Fetches status and last position for several terminals in one request, with gpsType sent as
     * gpsTransType. Each Result entry becomes a DeviceLocation built from Mileage, Battery, the
     * status text from ExtendData, SenseSpeed, LocateTime and the coordinates. Fields are read
     * with the strict get methods, so if one entry lacks any of them, JSONException is thrown and
     * the whole batch goes to fail.
     */
    public void getDeviceStatus(String[] terminalKey, int gpsType, final HttpResultListener.HttpGetDeviceStatus listener) {
        JSONObject object = new JSONObject();
        JSONArray jarr = new JSONArray();
        // terminalKey is walked before the try block, so a null array throws to the caller instead
        // of reaching the listener.
        for (String string : terminalKey) {
            jarr.put(string);
        }
        try {
            object.put("NUMS", jarr);
            object.put("gpsTransType", gpsType);
            LogUtils.debug(LOG_TAG, "getDeviceStatus: " + object.toString());
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/LbsInfoApiBaseApi/LastBatch",
                    1, object.toString(),null, 0,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONArray object_result = jobj.optJSONArray("Result");
                                if (success && object_result != null) {
                                    List<DeviceLocation> carLastPositionList = new ArrayList<DeviceLocation>();
                                    for (int i = 0; i < object_result.length(); i++) {
                                        JSONObject item = object_result.getJSONObject(i);
                                        String dis = item.getString("Mileage");
                                        String sense = item.getString("Battery");
                                        String time = item.getString("LocateTime");
                                        // getInt accepts a number or a numeric string and
                                        // truncates any fraction, so a SenseSpeed of 12.7 becomes
                                        // 12.
                                        int speed = item.getInt("SenseSpeed");
                                        double longitude = item.getDouble("Lon") ;
                                        double latitude = item.getDouble("Lat");
                                        // The status is the value under the literal key shown
                                        // inside ExtendData; optString gives the empty string when
                                        // that key is absent.
                                        String Status = item.optJSONObject("ExtendData").optString("设备状态");
                                        DeviceLocation carLastPosition = new DeviceLocation(dis,sense,Status,speed,time,latitude,longitude);
                                        carLastPositionList.add(carLastPosition);
                                    }

                                    listener.success(carLastPositionList);
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "------getQrCode---erorr--" + e.getMessage());
                                listener.fail(e.getMessage());
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----VehicleLastPositionQuery----" + e.getMessage());
        }
    }

    /**
     * Logs in with a username and password. On success it stores the token in HttpLink and the
     * session, marks the app as logged in, saves the credentials to the local database and
     * persists the login flag. A second call within 4 seconds of the last accepted one returns at
     * once, with no request and no callback. The AppId sent with the login comes from the
     * sp_jg_registerid preference, which is generated and saved on first use.
     */
    public void login(String userName, String password, final int application_id, final HttpResultListener.HttpLoginListener listener) {
        long timeInterval = System.currentTimeMillis() - lastRequestTime;
        // 防止重复请求
        if (Math.abs(timeInterval) < 4000L) {
            return;
        } else {
            // The timestamp is recorded before the request is sent, so a login the server rejects
            // still blocks another attempt for 4 seconds.
            lastRequestTime = System.currentTimeMillis();
        }
        JSONObject json = new JSONObject();
        try {
            json.putOpt("UserName", userName);
            json.putOpt("Password", password);
            // ApplicationId is the constant 24; the caller's application_id is sent as Register
            // instead.
            json.putOpt("ApplicationId", 24);
            json.putOpt("Register", application_id);
            // AppId selection: a stored non-empty value is reused as it is, including the "-1"
            // written by unbindDevice. Otherwise ANDROID_ID is used; failing that, the user name
            // followed by the telephony ID; failing that, the user name alone. Example: with no
            // stored value, an empty ANDROID_ID and a telephony ID of "123", user "u1" gets
            // "u1123", which is saved for later logins.
            String uuid = app.getSpHelper().getString("sp_jg_registerid", null);
            if (TextUtils.isEmpty(uuid)) {
                uuid = getAndroidId(context);
                if (TextUtils.isEmpty(uuid)) {
                    uuid = getImei(context);
                    if (TextUtils.isEmpty(uuid)) {
                        uuid = userName;
                    } else {
                        uuid = userName + uuid;
                    }
                }
                // The value is saved only when it was generated here, so later logins keep sending
                // the same AppId until bindDevice or unbindDevice changes it.
                app.getSpHelper().putString("sp_jg_registerid", uuid);
            }
            LogUtils.debug(LOG_TAG, "-----loginPassword-----appid = " + uuid);
            json.putOpt("AppId", uuid);
            json.putOpt("PhoneType", 1);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/AppUserApi/Login",
                    1, json.toString(), null,0,new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                LogUtils.debug(LOG_TAG, "loginPassword  onReqSuccess---->");
                                JSONObject jobj = new JSONObject(result);
                                JSONObject object_result = jobj.optJSONObject("Result");
                                String message = jobj.optString("Message");
                                // Success needs both the flag and a Result object. A reply with
                                // Success but no Result goes to fail with its Message.
                                if (jobj.optBoolean("Success") && object_result != null) {
                                    String token = object_result.optString("Token");
                                    String useId = object_result.optString("Id");

                                    // The token goes to HttpLink with a second argument of 0 and
                                    // is also kept in app.session.loginToken.
                                    HttpLink.getInstance(context).setToken(token, 0);
                                    app.session.loginToken = token;
                                    app.loggedIn = true;
                                    // The boot receiver (StartBroadCastReceiver) starts BleService for a logged-in user.
                                    app.getSpHelper().putBoolean("key_is_login", true);
                                    app.session.loginId = useId;
                                    // Keeping the plain userName and password in the session lets
                                    // bindDevice log in again with them after it changes the
                                    // registration id.
                                    app.session.userName = userName;
                                    app.session.password = password;
                                    // Persists the user name, id and token through DbManager. This
                                    // runs before the listener is told of success.
                                    DbManager.getInstance(context).saveLoginInfo(userName, useId, token);
                                    getInstance(app).loginCallback(userName, password, 1, null);
                                    if (listener != null) {
                                        listener.success();
                                    }

                                } else {
                                    if (listener != null) {
                                        listener.fail(message);

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "------loginPassword---erorr--" + e.getMessage());
                                if (listener != null) {
                                    listener.fail(e.getMessage());

                                }
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----loginPassword----" + e.getMessage());
        }
    }

    public void loginCallback(String userName, String password, final int application_id, final HttpResultListener.HttpLoginListener listener) {
    }

    public void syncAccount(String userName, String password) {
    }

    public void syncDevice(String userName, String deviceId) {
    }

    public void release() {
    }

    /**
     * Creates an account with userName and password. Every reply that parses is also passed to
     * DbManager.registerUser before the Success check, whether or not the server accepted the
     * account. That database step only logs its own outcome and never reaches the listener. The
     * listener is then told success or fail according to the Success flag.
     */
    public void registerUser(String userName, String password, final HttpResultListener.HttpRegisterListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("UserName", userName);
            json.putOpt("Password", password);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/AppUserApi/Insert",
                    1, json.toString(),null, 0,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                String message = jobj.optString("Message");
                                boolean success = jobj.optBoolean("Success");
                                DbManager.getInstance(context).registerUser(userName, password, new DBInterfaceCallback.DBCustomBack() {

                                    @Override
                                    public void success() {
                                        LogUtils.debug(LOG_TAG, "rigsterUserDB success: ");
                                    }

                                    @Override
                                    public void fail(String error) {
                                        LogUtils.i(LOG_TAG, "rigsterUserDB fail: ");
                                    }
                                });
                                if (success) {
                                    listener.success();
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "------getQrCode---erorr--" + e.getMessage());
                                listener.fail(e.getMessage());
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----registerPassword----" + e.getMessage());
        }
    }

    /**
     * Binds the terminal named by qrCodeContent to the user with this numeric id, and mirrors the
     * binding into the session, the local database and, where it can, the BLE device. Three kinds
     * of reply count as success: a Success flag, the message "该设备已存在", and either of the two
     * not-found messages when the BLE device is ready. Only the first kind also refreshes the
     * registration id and may log in again. The not-found kind sends no BLE bind notice.
     */
    public void bindDevice(int id, final String qrCodeContent, String versionIdentifier, final HttpResultListener.HttpBindingDeviceListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("WxUser", id);
            json.putOpt("TerminalId", qrCodeContent);
            // TerminalName follows getDeviceMode: 1 gives "中控盒子", 2 gives "蓝牙报警器", and any other
            // value, including 0 or a negative one, gives "电动车".
            json.putOpt("TerminalName", (app.getDeviceMode() == 1) ? "中控盒子" : (app.getDeviceMode() == 2) ? "蓝牙报警器" : "电动车");
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxUserApi/BindTerminal",
                    1, json.toString(),null, 0,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                if (success) {
                                    // deviceId is set here, so calls that key their work on the
                                    // session device, such as bindDeviceFxft and
                                    // searchUserTerminals, refer to this terminal from now on.
                                    app.session.deviceId = qrCodeContent;
                                    // An address already in the session takes priority; the BLE
                                    // tools' current address is used only when the session has
                                    // none.
                                    if (TextUtils.isEmpty(app.session.bluetoothMac))
                                        app.session.bluetoothMac = app.getBleTools().currentAddress;
                                    app.session.bound = true;
                                    // The row holds the user name, the id as a string, the code
                                    // and the session's BLE IMEI, address and terminalId, followed
                                    // by the constants false, 0 and 1. searchUserTerminals writes
                                    // the same kind of row with 0 as its last argument.
                                    DbManager.getInstance(context).insertDevice(app.session.userName, String.valueOf(id), qrCodeContent, app.session.bluetoothImei, app.session.bluetoothMac, app.session.terminalId, false, 0, 1);
                                    listener.success();
                                    // The BLE bind notice (state 1) goes out after the listener
                                    // has run, and it is sent here without an isConnected check.
                                    app.getBleTools().sendBindState(app.session.userName, 1);
                                    String JPid = app.getSpHelper().getString("sp_jg_registerid", "-1");
                                    // If ANDROID_ID is non-empty and differs from the stored
                                    // registration id, the stored id is replaced with it. Then, if
                                    // restoreLoginState returns true, the user logs in again with
                                    // the session credentials, so the server receives the new
                                    // AppId. A failed re-login sets the stored id back to "-1".
                                    // The re-login is subject to login's 4-second guard, so right
                                    // after a fresh login it returns without doing anything.
                                    if(!TextUtils.isEmpty(getAndroidId(app))&&!JPid.equals(getAndroidId(app))){
                                        app.getSpHelper().putString("sp_jg_registerid", getAndroidId(app));
                                        if(app.restoreLoginState()){
                                            // This callback acts only on failure. On success
                                            // nothing more is needed, because login has already
                                            // updated the session.
                                            getInstance(app).login(app.session.userName, app.session.password, 1, new HttpResultListener.HttpLoginListener() {
                                                @Override
                                                public void success() {

                                                }

                                                @Override
                                                public void fail(String error) {
                                                    app.getSpHelper().putString("sp_jg_registerid", "-1");
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // message comes from optString and is never null, so equals
                                    // cannot throw here. This branch runs the same session and
                                    // database steps as a plain success but leaves the
                                    // registration id alone.
                                    if (message.equals("该设备已存在")) {
                                        app.session.deviceId = qrCodeContent;
                                        app.session.bound = true;
                                        if (TextUtils.isEmpty(app.session.bluetoothMac))
                                            app.session.bluetoothMac = app.getBleTools().currentAddress;
                                        DbManager.getInstance(context).insertDevice(app.session.userName, String.valueOf(id), qrCodeContent, app.session.bluetoothImei, app.session.bluetoothMac, app.session.terminalId, false, 0, 1);
                                        listener.success();
                                        app.getBleTools().sendBindState(app.session.userName, 1);
                                    } else if ((message.equalsIgnoreCase("不存在该设备号") || message.equalsIgnoreCase("设备号或者分享码不存在"))&&app.getBleTools().isBleDeviceReady()) {
                                        app.session.deviceId = qrCodeContent;
                                        app.session.bound = true;
                                        if (TextUtils.isEmpty(app.session.bluetoothMac))
                                            app.session.bluetoothMac = app.getBleTools().currentAddress;
                                        DbManager.getInstance(context).insertDevice(app.session.userName, String.valueOf(id), qrCodeContent, app.session.bluetoothImei, app.session.bluetoothMac, app.session.terminalId, false, 0, 1);
                                        listener.success();
                                    } else {
                                        listener.fail(message);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "------getQrCode---erorr--" + e.getMessage());
                                listener.fail(e.getMessage());
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----bindingDevice----" + e.getMessage());
        }
    }

    /**
     * Sends the same bind request as bindDevice with mode flag 1 and records the outcome only as
     * fxft_bind_<session deviceId> = 1 in the preference helper. A Success reply or the message
     * "该设备已存在" sets the flag. Other replies and transport failures leave it unchanged.
     */
    public void bindDeviceFxft(int id, final String qrCodeContent, String versionIdentifier, final HttpResultListener.HttpBindingDeviceListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("WxUser", id);
            json.putOpt("TerminalId", qrCodeContent);
            json.putOpt("TerminalName", (app.getDeviceMode() == 1) ? "中控盒子" : (app.getDeviceMode() == 2) ? "蓝牙报警器" : "电动车");
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxUserApi/BindTerminal",
                    1, json.toString(),null, 1,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                String message = jobj.optString("Message");
                                if (jobj.optBoolean("Success")) {
                                    // The key uses app.session.deviceId when the reply arrives,
                                    // not qrCodeContent. When this runs after bindDevice has set
                                    // deviceId, the two match.
                                    app.getSpHelper().putInt("fxft_bind_" + app.session.deviceId, 1);
                                } else {
                                    if (!TextUtils.isEmpty(message) && message.equals("该设备已存在")) {
                                        app.getSpHelper().putInt("fxft_bind_" + app.session.deviceId, 1);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "------bindingDevice_fxft---erorr--" + e.getMessage());
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                        }

                    });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----bindingDevice_fxft----" + e.getMessage());
        }
    }

    /**
     * Loads one page of up to 10 terminals bound to the user and, besides returning them, syncs
     * each one into the local database and the session. For the session's device it copies
     * Terminal and BindTime into the session. If the session is bound, the entry is named "中控盒子"
     * and getDeviceMode is not 1, it also sets deviceType to 20 and updates the user row.
     * TerminalId, TerminalName, TerminalType and BindTime are required; if one is missing, the
     * catch reports fail for the whole page.
     */
    public void searchUserTerminals(final int id, final int skip, final HttpResultListener.HttpSearchDeviceListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("WxUser", id);
            json.putOpt("Skip", skip);
            json.putOpt("Limit", 10);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxTerminalApi/SearchUserTerminals",
                    1, json.toString(),null, 0,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONArray object_result = jobj.optJSONArray("Result");
                                if (success && object_result != null) {
                                    List<DeviceMsg> infoList = new ArrayList<DeviceMsg>();
                                    for (int i = 0; i < object_result.length(); i++) {
                                        JSONObject item = object_result.getJSONObject(i);
                                        String terminalId = item.getString("TerminalId");
                                        String terminalName = item.getString("TerminalName");
                                        // Terminal is optional: optString gives the empty string
                                        // when it is missing, and that empty value then reaches
                                        // the session and the database row.
                                        String terminal = item.optString("Terminal");
                                        String terminalType = item.getString("TerminalType");
                                        String bindingTime = item.getString("BindTime");
                                        DeviceMsg warning = new DeviceMsg(terminalId, terminalName, terminal, terminalType, bindingTime);
                                        // Only the entry matching the session device updates
                                        // session.terminalId and bindTime. Every entry is written to
                                        // the DB with null gcType and macVersion.
                                        if (terminalId.equals(app.session.deviceId)) {
                                            app.session.terminalId = terminal;
                                            app.session.bindTime = bindingTime;
                                        }
                                        DbManager.getInstance(context).insertDevice(app.session.userName, String.valueOf(id), terminalId, null, null, terminal, false, 0, 0);
                                        if (app.session.bound) {
                                            if (!TextUtils.isEmpty(app.session.deviceId)
                                                    && !TextUtils.isEmpty(terminalId)
                                                    && app.session.deviceId.equalsIgnoreCase(terminalId)
                                                    && !TextUtils.isEmpty(terminalName)
                                                    && terminalName.equalsIgnoreCase("中控盒子")
                                                    &&app.getDeviceMode()!=1) {
                                                // deviceType 20 is stored in the session and, as the
                                                // string "20", in the user row through updateUser.
                                                app.session.deviceType = 20;
                                                DbManager.getInstance(app).updateUser(app.session.userName, app.session.loginId, null, null, null, null, false, 0, app.session.deviceId, 10000, null, null, null, String.valueOf(app.session.deviceType), null, null);
                                            }
                                        }

                                        infoList.add(warning);
                                    }
                                    // An empty page means the user has no devices. Unless the
                                    // model is special or netType is 21, netType is reset to 0,
                                    // every user_message row with _id > 1 for this user is
                                    // deleted, and the user row is reset. Only an empty first
                                    // page (skip 0) triggers this reset.
                                    if (infoList.size() == 0 && skip == 0) {
                                        if (!app.isSpecialModel() && app.session.deviceType != 21) {
                                            app.session.deviceType = 0;
                                            DbManager.getInstance(app).delete("user_message", "_id>1 and user_name=?", new String[]{app.session.userName});
                                            DbManager.getInstance(context).updateUser(app.session.userName, app.session.loginId, "", app.session.bluetoothImei, app.session.bluetoothMac, app.session.terminalId, true, 2, null, 10000, null, null, "我的爱车", null, null, null);
                                        }
                                    }
                                    // The listener gets the page even when the reset above has
                                    // run; in that case the list is empty.
                                    listener.success(infoList);
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.fail(e.getMessage());
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Lists the users bound to one terminal. Each Result entry's UserName is placed in the alias
     * field of an otherwise default DeviceMsg, so the result fits the HttpSearchDeviceListener
     * used for terminal lists. An entry without UserName throws JSONException, and the listener
     * then gets fail with the exception message.
     */
    public void getBoundUsers(String qrCodeContent, final HttpResultListener.HttpSearchDeviceListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("TerminalId", qrCodeContent);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxUserApi/BindTerminalUserInfo",
                    1, json.toString(), null,0, new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONArray object_result = jobj.optJSONArray("Result");
                                if (success && object_result != null) {
                                    List<DeviceMsg> infoList = new ArrayList<DeviceMsg>();
                                    for (int i = 0; i < object_result.length(); i++) {
                                        JSONObject item = object_result.getJSONObject(i);
                                        String terminalId = item.getString("UserName");
                                        DeviceMsg warning = new DeviceMsg();
                                        warning.alias = terminalId;
                                        infoList.add(warning);
                                    }
                                    listener.success(infoList);
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.fail(e.getMessage());
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Reads the same terminal list as searchUserTerminals, with mode flag 1 and without touching
     * the session or the database. For the entry whose TerminalId equals the session deviceId, it
     * stores the server's Terminal value as fxft_bind_<deviceId>; optInt gives 0 when Terminal is
     * missing or not numeric. The list handed to the listener has no entries, so callers read the
     * outcome from that preference. The listener may be null.
     */
    public void searchUserTerminalsBinding(final int id, final int skip, final HttpResultListener.HttpSearchDeviceListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("WxUser", id);
            json.putOpt("Skip", skip);
            json.putOpt("Limit", 10);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxTerminalApi/SearchUserTerminals",
                    1, json.toString(), null,1,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONArray object_result = jobj.optJSONArray("Result");
                                if (success && object_result != null) {
                                    List<DeviceMsg> infoList = new ArrayList<DeviceMsg>();
                                    for (int i = 0; i < object_result.length(); i++) {
                                        JSONObject item = object_result.getJSONObject(i);
                                        String terminalId = item.getString("TerminalId");
                                        String terminalName = item.getString("TerminalName");
                                        int terminal = item.optInt("Terminal");
                                        String terminalType = item.getString("TerminalType");
                                        String bindingTime = item.getString("BindTime");
                                        if (terminalId.equals(app.session.deviceId)) {
                                            // Example: a Terminal of 1 for device "D1" writes
                                            // fxft_bind_D1 = 1, the same value bindDeviceFxft
                                            // writes after a bind. A 0 matches what
                                            // unbindDeviceFxft writes.
                                            app.getSpHelper().putInt("fxft_bind_" + app.session.deviceId, terminal);
                                        }

                                    }

                                    if (listener != null) {
                                        listener.success(infoList);

                                    }
                                } else {
                                    if (listener != null) {
                                        listener.fail(message);
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e.getMessage());
                                }
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);
                            }
                        }

                    });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fetches one page of fences for a terminal. A non-empty Result is split into three parallel
     * arrays with matching indexes: fence type, id and creation time. Example: [{Fence:5, ID:9,
     * CreateTime:"c"}] gives ([5], [9], ["c"]). An empty array calls emptyData instead of success.
     */
    public void queryFenceOwner(int page, int pageSize, int terminal, final HttpResultListener.HttpSearchFenceListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("Page", page);
            json.putOpt("PageSize", pageSize);
            json.putOpt("Terminal", terminal);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/FenceManagementApi/GetFenceOnwer",
                    1, json.toString(),null, 0,new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONArray object_result = jobj.optJSONArray("Result");
                                if (success && object_result != null) {
                                    // The empty case is handled before the arrays are allocated,
                                    // so success never receives zero-length arrays.
                                    if(object_result.length()==0){
                                        listener.emptyData();
                                    }else{
                                        int[] Fence = new int[object_result.length()];
                                        int[] ID = new int[object_result.length()];

                                        String[] CreateTime = new String[object_result.length()];
                                        for (int i = 0; i < object_result.length(); i++) {
                                            JSONObject object = object_result.optJSONObject(i);
                                            // A missing Fence or ID becomes 0 through optInt, and
                                            // a missing CreateTime becomes the empty string.
                                            int fence_type = object.optInt("Fence");
                                            int id = object.optInt("ID");
                                            String time = object.optString("CreateTime");
                                            Fence[i] = fence_type;
                                            ID[i] = id;
                                            CreateTime[i] = time;
                                        }
                                        listener.success(Fence,ID,CreateTime);

                                    }
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {

                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fence for the terminals listed by getTags. One entry under datas carries the fence
     * fields, RuleDatas, and a FenceData object with adcodes, points as {lng, lat} pairs and the
     * radius. Each DeviceGroup becomes one rule object, with type and condition taken from its id
     * and name, and a plates array that repeats every terminal id. Two tags and two groups
     * therefore give two rules, each listing both tags.
     */
    public void addFence(TerminalInfo fence, final HttpResultListener.HttpAddFenceListener listener) {
        // The TerminalInfo must supply non-null terminals, adcodes, points and rules; each is iterated
        // without a null check.
        JSONObject json = new JSONObject();
        try {
            // userType is fixed at 1.
            json.putOpt("userType", 1);
            JSONArray terminals = new JSONArray();
            String[] terminalIds = fence.getTags();
            for (String terminalId : terminalIds) {
                terminals.put(terminalId);
            }
            json.putOpt("terminals", terminals);
            JSONArray datas = new JSONArray();
            JSONObject data = new JSONObject();
            data.putOpt("AlarmType", fence.getTerminalId());
            data.putOpt("Type", fence.getTerminalName());
            data.putOpt("Name", fence.getTerminalNo());
            data.putOpt("CoordinateType", fence.getStatus());
            data.putOpt("IsValid", fence.isOnline());
            data.putOpt("ID", fence.getType());
            JSONObject fenceData = new JSONObject();
            JSONArray adcodes = new JSONArray();
            String[] adcodeList = fence.getFence().getTerminalIds();
            for (String adcode : adcodeList) {
                adcodes.put(adcode);
            }
            fenceData.putOpt("adcodes", adcodes);
            JSONArray points = new JSONArray();
            // Each point is written under the keys lng and lat, and getFenceDetails reads the
            // points back under the same keys.
            for (Coordinate point : fence.getFence().getPoints()) {
                JSONObject pointJson = new JSONObject();
                pointJson.putOpt("lng", point.getLongitude());
                pointJson.putOpt("lat", point.getLatitude());
                points.put(pointJson);
            }
            fenceData.putOpt("points", points);
            fenceData.putOpt("radius", fence.getFence().getRadius());
            data.putOpt("FenceData", fenceData);
            JSONArray ruleDatas = new JSONArray();
            for (DeviceGroup rule : fence.getDevices()) {
                JSONObject ruleJson = new JSONObject();
                ruleJson.putOpt("type", rule.getGroupId());
                ruleJson.putOpt("condition", rule.getGroupName());
                rule.getMembers();
                // 车牌取栅栏绑定的设备号
                JSONArray plates = new JSONArray();
                for (String terminalId : terminalIds) {
                    plates.put(terminalId);
                }
                ruleJson.putOpt("plates", plates);
                ruleDatas.put(ruleJson);
            }
            data.putOpt("RuleDatas", ruleDatas);
            datas.put(data);
            json.putOpt("datas", datas);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/FenceManagementApi/AppInsert",
                    1, json.toString(), null, 0, new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                if (success) {
                                    listener.success();
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the user-fence link identified by fenceWxUser and reports the Success flag. A reply
     * that cannot be parsed is only printed, and the listener gets no callback.
     */
    public void deleteFence(int fenceWxUser, final HttpResultListener.HttpDeleteFenceListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("FenceWxUser", fenceWxUser);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/FenceManagementApi/DeleteFenceWxUser",
                    1, json.toString(), null, 0, new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                if (success) {
                                    listener.success();
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取栅栏详情
     */
    public void getFenceDetails(int fence, int linkId, String createTime, final HttpResultListener.HttpgetFenceDetailsListener listener) {
        // Fetches one fence and reports each of its points as a separate CarPosition. A fence with
        // three points calls listener.success three times, each carrying the same name, alarm
        // type, radius, validity, id and type. linkId and createTime are not sent to the server;
        // they are copied unchanged into every CarPosition.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("Fence", fence);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/FenceManagementApi/GetFenceWxUserFence",
                    1, json.toString(),null,0, new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONObject object_result = jobj.optJSONObject("Result");
                                if (success && object_result != null) {
                                    String type = object_result.optString("Type");
                                    String name = object_result.optString("Name");
                                    int id = object_result.optInt("ID");
                                    String alarmType = object_result.optString("AlarmType");
                                    boolean isValid = object_result.optBoolean("IsValid");
                                    JSONObject fenceData = object_result.optJSONObject("FenceData");
                                        JSONArray points = fenceData.optJSONArray("points");
                                        for (int i = 0; i < points.length(); i++) {
                                            JSONObject object = points.optJSONObject(i);

                                            double lng = object.optDouble("lng");
                                            double lat = object.optDouble("lat");
                                            double radius = fenceData.optDouble("radius");
                                            // LatLonPoint takes latitude first, so the stored
                                            // lng/lat pair is passed in reverse order.
                                            CarPosition fenceDetail = new CarPosition(name,alarmType,radius, isValid, new LatLonPoint(lat, lng),id,type,linkId,createTime);
                                            listener.success(fenceDetail);
                                        }
                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {

                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Changes the password; newPassword is sent as Password and oldPassword as OldPassword. The
     * reply is judged by Success alone, and a parse failure reaches fail with the exception
     * message. modifyPasswordCached sends the same body with mode flag 1.
     */
    public void modifyPassword(String username, String newPassword, String oldPassword, final HttpResultListener.HttpModifyPasswordListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("UserName", username);
            params.putOpt("Password", newPassword);
            params.putOpt("OldPassword", oldPassword);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/AppUserApi/EditPassWord", 1, params.toString(), null, 0,new HttpLink.ReqCallBack<String>() {

                @Override
                public void onReqSuccess(String result) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        boolean success = jobj.optBoolean("Success");
                        String message = jobj.optString("Message");
                        if (success) {
                            listener.success();
                        } else {
                            listener.fail(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.fail(e.getMessage());
                    }
                }

                @Override
                public void onReqFailed(String errorMsg, int code) {
                    listener.fail(errorMsg);
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of trips for a terminal, passing skip and limit through. An empty Result
     * calls emptyData. Otherwise each entry becomes a TripSummary with both times converted from
     * ISO form, so "dT08:00:00" becomes "d 08:00:00". Coordinates go to the constructor start
     * before end, latitude before longitude.
     */
    public void searchTripTrack(String terminalKey, int skip, int limit, final HttpResultListener.HttpSearchTripTrackListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("TerminalKey", terminalKey);
            json.putOpt("Skip", skip);
            json.putOpt("Limit", limit);
            link.setContentType(0);
            int private_model = (app.getServerType() == 1) ? 1 : 0;
            link.request("https://www.fleet-platform.example/apis/WxTerminalApi/SearchTripTrack",
                    1, json.toString(), null,private_model, new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                JSONArray object_result = jobj.optJSONArray("Result");
                                if (success && object_result != null) {
                                    if(object_result.length()==0){
                                        listener.emptyData();
                                    }else{
                                        List<TripSummary> tripTrackList = new ArrayList<TripSummary>();
                                        for (int i = 0; i < object_result.length(); i++) {
                                            JSONObject object = object_result.optJSONObject(i);
                                            String start_address = object.optString("Start_Address");
                                            String end_address = object.optString("End_Address");
                                            String start_time = object.optString("Start_Time").replace("T"," ");
                                            String End_Time = object.optString("End_Time").replace("T"," ");
                                            double start_lat = object.optDouble("Start_Lat");
                                            double start_lon = object.optDouble("Start_Lon");
                                            double end_lon = object.optDouble("End_Lon");
                                            double end_lat = object.optDouble("End_Lat");
                                            double speed = object.optDouble("Speed");
                                            double mileage = object.optDouble("Mileage");
                                            TripSummary TripTrack = new TripSummary(start_address, end_address, start_time, End_Time, start_lat, start_lon, end_lat, end_lon, speed, mileage);
                                            tripTrackList.add(TripTrack);
                                        }
                                        listener.success(tripTrackList);
                                    }

                                } else {
                                    listener.fail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            listener.fail(errorMsg);
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as modifyPassword, but with mode flag 1 and a listener that may be null. Its
     * third argument, named confPassword, is sent as OldPassword, so it has to carry the current
     * password.
     */
    public void modifyPasswordCached(String userName, String password, String confPassword, final HttpResultListener.HttpModifyPasswordListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("UserName", userName);
            json.putOpt("Password", password);
            json.putOpt("OldPassword", confPassword);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/AppUserApi/EditPassWord",
                    1, json.toString(), null, 1,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                boolean success = jobj.optBoolean("Success");
                                String message = jobj.optString("Message");
                                if (success) {
                                    if (listener != null) {
                                        listener.success();

                                    }
                                } else {
                                    if (listener != null) {
                                        listener.fail(message);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);
                            }
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     获取设置密码配置
     */
    public void getNetConfig( final HttpResultListener.HttpNetConfigListener listener){
        // Fetches a JSON document with method code 3 and a small body whose type is "1", then
        // passes the non-empty value under the key "huodi" to success_password. A missing or empty
        // value gives fail with the fixed text "erorr"; optString with a null default returns null
        // for a missing key, and isEmpty treats that as empty.
        LogUtils.debug(LOG_TAG, "---get_setting_password----");
        JSONObject params = new JSONObject();
        try {
            params.putOpt("type", "1");
            link.request("http://gps.device-config.example:8099/data-ao/password.txt",
                    3, params.toString(), null,1, new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                String publicKey=json.optString("huodi", null);
                                if(!TextUtils.isEmpty(publicKey)){
                                    if (listener != null) {
                                        listener.success_password(publicKey);
                                    }
                                }else {
                                    if (listener != null) {
                                        listener.fail("erorr");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e.getMessage());

                                }
                            }
                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);

                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr----" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());
            }
        }
    }
    /**
     电动车配置命令
     获取报警配置选项
     */
    public void getNetWarnState(String user_id, final HttpResultListener.HttpWarnStateListener listener) {
        // Reads the user's alarm settings. When Result holds a non-empty SettingDtails array, that
        // array is passed raw to successjson. A Result with no such array, or an empty one, calls
        // success() with no data. A reply without Success or without Result goes to fail.
        JSONObject params = new JSONObject();
        try {
            params.putOpt("WxUser", user_id);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxMessageList/GetAlarmSetting", 1, params.toString(), null,0, new HttpLink.ReqCallBack<String>() {

                @Override
                public void onReqSuccess(String result) {
                    try {
                        LogUtils.debug(LOG_TAG, "GetnetWarnState  onReqSuccess---->"+result);
                        JSONObject jobj = new JSONObject(result);
                        JSONObject object_result = jobj.optJSONObject("Result");
                        String message = jobj.optString("Message");
                        if (jobj.optBoolean("Success") && object_result != null) {
                            JSONArray SettingDtails = object_result.optJSONArray("SettingDtails");
                            if (SettingDtails != null && SettingDtails.length() > 0) {
                                if (listener != null) {

                                    listener.successjson(SettingDtails);
                                }
                            } else {
                                if (listener != null) {

                                    listener.success();
                                }
                            }
                        } else {
                            if (listener != null) {

                                listener.fail(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.i(LOG_TAG, "------GetnetWarnState---erorr--" + e.getMessage());
                        if (listener != null) {
                            listener.fail(e.getMessage());
                        }
                    }
                }

                @Override
                public void onReqFailed(String errorMsg, int code) {
                    listener.fail(errorMsg);
                }

            });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----GetnetWarnState----" + e.getMessage());
        }
    }

    /**
     * Queries card details using method code 0 with a parameter map (sim as cNo, boxId as token)
     * and a null body. On code 0 the six fields are copied into a map keyed by their server names;
     * opState and sdState default to 0 and lPFlow to NaN when missing. Any other code gives fail
     * with the literal prefix and the number, so code 3 gives "数据错误 code = 3".
     */
    public void getSimInfo(String boxId, String sim,final HttpResultListener.HttpSimInfoListener listener) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cNo",sim);
             params.put("token",boxId);
            link.request("https://api.sim-portal.example//v1/card",
                    0, null, params, 0,new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // getInt and getJSONObject throw when code or result is missing.
                                // The catch of Exception below turns that into fail with the
                                // exception message.
                                int code = json.getInt("code");
                                JSONObject jsonObject = json.getJSONObject("result");
                                if (jsonObject != null && code == 0) {
                                    int opState = jsonObject.optInt("opState");
                                    String aDate = jsonObject.optString("aDate");
                                    String invDate = jsonObject.optString("invDate");
                                    String cState = jsonObject.optString("cState");
                                    double lPFlow = jsonObject.optDouble("lPFlow");
                                    int sdState = jsonObject.optInt("sdState");
                                    HashMap<String, Object> sim_info = new HashMap<String, Object>();
                                    sim_info.put("opState", opState);
                                    sim_info.put("aDate", aDate);
                                    sim_info.put("cState", cState);
                                    sim_info.put("sdState", sdState);
                                    sim_info.put("lPFlow", lPFlow);
                                    sim_info.put("invDate", invDate);
                                    if (listener != null) {
                                        listener.success_Siminfo(sim_info);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.fail("数据错误 code = " + code);

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "---erorr---get_sim_info---" + e.getMessage());
                                if (listener != null) {
                                    listener.fail(e.getMessage());
                                }
                            }

                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);
                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr---get_sim_info---" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());
            }
        }
    }

    /**
     * Lists purchasable packages for a card, sending business and current as the string "false".
     * Packages are read from the array under the key "1" inside result; null entries and entries
     * with an empty name are skipped. An empty array, or one in which every entry is skipped,
     * still calls success with an empty list. A missing "1" array goes to fail, even when code is
     * 0.
     */
    public void getSimPackages(String boxId, String sim, final HttpResultListener.HttpSimInfoListener listener) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cNo",sim);
            params.put("token",boxId);
            params.put("business","false");
            params.put("current","false");
            link.request("https://api.sim-portal.example//v1/purchase",
                    0, null, params, 0,new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                ArrayList<HashMap<String, Object>> maplist = new ArrayList<HashMap<String, Object>>();
                                JSONObject json = new JSONObject(result);
                                int code = json.getInt("code");
                                JSONObject jsonObject = json.getJSONObject("result");
                                JSONArray jsonArray = jsonObject.optJSONArray("1");
                                if (jsonArray != null && code == 0) {
                                    if (jsonArray.length() == 0) {
                                        if (listener != null) {
                                            listener.success(maplist);

                                        }
                                    } else {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object_pkg = jsonArray.optJSONObject(i);
                                            if (object_pkg != null) {
                                                long pkgNo = object_pkg.optLong("pkgNo");
                                                String name = object_pkg.optString("name");
                                                int pType = object_pkg.optInt("pType");
                                                int bType = object_pkg.optInt("bType");
                                                double price = object_pkg.optDouble("price");
                                                if (!TextUtils.isEmpty(name)) {
                                                    HashMap<String, Object> PkgInfo = new HashMap<String, Object>();
                                                    PkgInfo.put("pkgNo", pkgNo);
                                                    PkgInfo.put("name", name);
                                                    PkgInfo.put("pType", pType);
                                                    PkgInfo.put("price", price);
                                                    PkgInfo.put("bType", bType);
                                                    maplist.add(PkgInfo);
                                                }
                                            }

                                        }
                                        if (listener != null) {
                                            listener.success(maplist);

                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.fail("数据错误 code = " + code);

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "---erorr---get_sim_taocan---" + e.getMessage());
                                if (listener != null) {
                                    listener.fail(e.getMessage());
                                }
                            }

                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);
                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr---get_sim_taocan---" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());
            }
        }
    }

    /**
     * Asks for renewal packages, with boxId as the last path segment and pkgNo, count and effImm
     * as parameters. result is an array of arrays, and it is flattened into one list. Example:
     * [[{p}, {}], [{q}]] yields p and q, because an empty object fails the length check and an
     * entry without a name fails the name check.
     */
    public void getRenewPackages(String boxId, long pkgId, int months, int autorenew, final HttpResultListener.HttpSimInfoListener listener) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("pkgNo", String.valueOf(pkgId));
            params.put("count", String.valueOf(months));
            // effImm carries the autorenew value as a decimal string, such as "1".
            params.put("effImm",String.valueOf(autorenew));
            String url="https://m.sim-portal.example/renew/order/" + boxId;
            link.request(url,
                    0, null, params, 0,new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                ArrayList<HashMap<String, Object>> maplist = new ArrayList<HashMap<String, Object>>();
                                JSONObject json = new JSONObject(result);
                                int code = json.getInt("code");
                                JSONArray jsonArray = json.optJSONArray("result");
                                if (jsonArray != null && code == 0) {
                                    if (jsonArray.length() == 0) {
                                        if (listener != null) {

                                            listener.success(maplist);
                                        }
                                    } else {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONArray innerJsonArray = jsonArray.optJSONArray(i);
                                            for (int x = 0; x < innerJsonArray.length(); x++) {
                                                JSONObject object_pkg = innerJsonArray.optJSONObject(x);
                                                if (object_pkg.length()>0) {
                                                    long pkgNo = object_pkg.optLong("pkgNo");
                                                    String name = object_pkg.optString("name");
                                                    int pType = object_pkg.optInt("pType");
                                                    int bType = object_pkg.optInt("bType");
                                                    double price = object_pkg.optDouble("price");
                                                    if (!TextUtils.isEmpty(name)) {
                                                        HashMap<String, Object> PkgInfo = new HashMap<String, Object>();
                                                        PkgInfo.put("pkgNo", pkgNo);
                                                        PkgInfo.put("name", name);
                                                        PkgInfo.put("pType", pType);
                                                        PkgInfo.put("price", price);
                                                        PkgInfo.put("bType", bType);
                                                        maplist.add(PkgInfo);
                                                    }
                                                }
                                            }

                                        }
                                        if (listener != null) {
                                            listener.success(maplist);
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.fail("数据错误 code = " + code);

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "---erorr---get_sim_taocan---" + e.getMessage());
                                if (listener != null) {

                                    listener.fail(e.getMessage());
                                }
                            }

                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);
                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr---get_sim_taocan_xufei---" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());
            }
        }
    }

    /**
     * Loads one store's details with mode flag 1. The reply is judged by Code being 0 and Result
     * being an object, and here Items is a single object rather than an array. A Result without an
     * Items object is logged, and the method returns without any callback.
     */
    public void getShopInfo(int ShopId, final HttpResultListener.HttpShoppingListener listener) {
        LogUtils.debug(LOG_TAG, "---shop_getShopInfo----");
        JSONObject params = new JSONObject();
        try {
            params.putOpt("Id", ShopId);
            link.request("https://www.fleet-platform.example/apis/NodeStoreApi/getStoreInfo",
                    1, params.toString(), null, 1,new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {

                                JSONObject json = new JSONObject(result);
                                boolean success = json.optBoolean("Success");
                                String message = json.optString("Message");
                                JSONObject jsonObject = json.optJSONObject("Result");
                                int code = json.optInt("Code");
                                // Code is read with optInt, so a reply without Code counts as 0
                                // and passes this check whenever Result is an object.
                                if (code == 0 && jsonObject != null) {
                                    JSONObject object_item = jsonObject.optJSONObject("Items");
                                    if (object_item == null) {
                                        LogUtils.i(LOG_TAG, "---erorr--object_item is null--");
                                        return;
                                    }

                                    ShopInfo nearbyShopInfo = new ShopInfo();
                                    // Commoditytype and Id default to -1 when missing; -1 is not
                                    // one of the types getShopListByType sorts into its lists.
                                    nearbyShopInfo.type = object_item.optInt("Commoditytype",-1);
                                    nearbyShopInfo.id = object_item.optInt("Id",-1);
                                    nearbyShopInfo.money = object_item.optString("Present");
                                    nearbyShopInfo.name = object_item.optString("Name");
                                    nearbyShopInfo.image = object_item.optString("CoverSrc");

                                    String mDetails = object_item.optString("Details");
                                    if (!TextUtils.isEmpty(mDetails)) {
                                        try {
                                            // Details is URL-decoded as UTF-8, so "a%20b+c"
                                            // becomes "a b c". If decoding throws
                                            // UnsupportedEncodingException, details stays unset.
                                            mDetails = URLDecoder.decode(mDetails, "utf-8");
                                            nearbyShopInfo.details = mDetails;
                                        } catch (UnsupportedEncodingException e) {
                                            LogUtils.i(LOG_TAG, "---erorr--URLDecoder--" + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                    nearbyShopInfo.link = object_item.optString("WebAddress",null);
                                    nearbyShopInfo.storeAddress = object_item.optString("StoreAddress",null);

                                    String Photos = object_item.optString("Photos");
                                    Photos.replace(' ', '\\');
                                    // Photos must hold a JSON array in string form. A missing
                                    // value yields the empty string, which the JSONArray
                                    // constructor rejects, so the catch below reports fail.
                                    JSONArray array = new JSONArray(Photos);
                                    if (array.length() > 0) {
                                        JSONObject item = array.optJSONObject(0);
                                        if (item != null) {
                                            nearbyShopInfo.photoUrl = item.optString("url");
                                        }
                                        // successInfo is sent only when the first photo has a
                                        // non-empty url. Otherwise there is no callback at all.
                                        // Without photos successInfo comes too.
                                        if (listener != null && !TextUtils.isEmpty(nearbyShopInfo.photoUrl)) {
                                            listener.successInfo(nearbyShopInfo);
                                        }
                                    }else{
                                        if (listener != null) {
                                            listener.successInfo(nearbyShopInfo);
                                        }

                                    }
                                } else {
                                    if (listener != null) {
                                        listener.fail(message);

                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e.getMessage());
                                }
                            }

                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);

                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr----" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());

            }
        }
    }

    /**
     * Loads up to 50 stores filtered by StatusSearch = Typeid and sorts them into the app's shop
     * lists by Commoditytype: 2 to carShops, 3 to peijianShops, 4 to nearbyShops, 7 to advShops
     * and 6 to shopList; other types are dropped. The five lists are cleared only when Items is
     * non-empty. An empty reply keeps the previous lists and reports success(0), while a filled
     * one reports success(1).
     */
    public void getShopListByType(int Typeid, final HttpResultListener.HttpShoppingListener listener) {
        LogUtils.debug(LOG_TAG, "---shop_getShopType----");
        JSONObject params = new JSONObject();
        try {
            JSONObject filter = new JSONObject();
            filter.putOpt("action", "0");
            filter.putOpt("name", "StatusSearch");
            filter.putOpt("value", Typeid);
            JSONArray array = new JSONArray();
            array.put(filter);
            params.putOpt("filters", array);
            params.putOpt("skip", 0);
            params.putOpt("limit", 50);
            params.putOpt("trigger", "查询");

            link.request("https://www.fleet-platform.example/apis/NodeStoreApi/Search",
                    1, params.toString(), null, 1,new HttpLink.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {

                                JSONObject json = new JSONObject(result);
                                boolean success = json.optBoolean("Success");
                                String message = json.optString("Message");
                                JSONObject jsonObject = json.optJSONObject("Result");
                                int code = json.optInt("Code");
                                if (code == 0 && jsonObject != null) {
                                    JSONArray Items = jsonObject.optJSONArray("Items");
                                    if (Items!=null&&Items.length() > 0) {
                                        app.nearbyShops.clear();
                                        app.carShops.clear();
                                        app.peijianShops.clear();
                                        app.advShops.clear();
                                        app.shopList.clear();
                                        for (int i = 0; i < Items.length(); i++) {

                                            ShopInfo nearbyShopInfo = new ShopInfo();

                                            nearbyShopInfo.type = Items.optJSONObject(i).optInt("Commoditytype",-1);
                                            nearbyShopInfo.id = Items.optJSONObject(i).optInt("Id",-1);
                                            nearbyShopInfo.money = Items.optJSONObject(i).optString("Present");
                                            nearbyShopInfo.name = Items.optJSONObject(i).optString("Name");
                                            // The image comes from StoreCover here, whereas
                                            // getShopInfo reads CoverSrc.
                                            nearbyShopInfo.image = Items.optJSONObject(i).optString("StoreCover");
                                             String mDetails = Items.optJSONObject(i).optString("Details","");
                                            if (!TextUtils.isEmpty(mDetails)) {
                                                 // Details is stored in the form
                                                 // Uri.parse(...).toString() returns, not passed
                                                 // through URLDecoder as in getShopInfo.
                                                 nearbyShopInfo.details = Uri.parse(mDetails).toString();
                                            }
                                            nearbyShopInfo.link = Items.optJSONObject(i).optString("WebAddress",null);
                                            nearbyShopInfo.storeAddress = Items.optJSONObject(i).optString("StoreAddress",null);
                                            Items.optJSONObject(i).optInt("Hot",-1);
                                            if (nearbyShopInfo.type == 2) {
                                                app.carShops.add(nearbyShopInfo);
                                            } else if (nearbyShopInfo.type == 3) {
                                                app.peijianShops.add(nearbyShopInfo);
                                            } else if (nearbyShopInfo.type == 4) {
                                                app.nearbyShops.add(nearbyShopInfo);
                                            } else if (nearbyShopInfo.type == 7) {
                                                app.advShops.add(nearbyShopInfo);
                                            } else if (nearbyShopInfo.type == 6) {
                                                app.shopList.add(nearbyShopInfo);
                                                if (!TextUtils.isEmpty(nearbyShopInfo.name)) {
                                                    TextUtils.isEmpty(nearbyShopInfo.image);
                                                }
                                            }
                                        }
                                        if (listener != null) {
                                            listener.success(1);
                                        }
                                    }else{
                                        if (listener != null) {
                                            listener.success(0);
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.fail(message);

                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e.getMessage());
                                }
                            }

                        }

                        /**
                         * 请求失败回调
                         * @param errorMsg 请求失败的错误信息
                         */
                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {
                                listener.fail(errorMsg);

                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr----" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());

            }
        }
    }
    /**
     电动车配置命令
     设置报警提醒
     */
    public void setNetWarnState(String user_id, int warnType, boolean warnState, final HttpResultListener.HttpWarnStateListener listener) {
        // Turns one alarm type on or off for the user, sending warnState as IsValid. Only the
        // Success flag matters; the Result of the reply is not used.
        JSONObject params = new JSONObject();
        try {
            params.putOpt("WxUser", user_id);
            params.putOpt("AlarmType", warnType);
            params.putOpt("IsValid", warnState);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxMessageList/AlarmSetting", 1, params.toString(), null, 0,new HttpLink.ReqCallBack<String>() {

                @Override
                public void onReqSuccess(String result) {
                    try {
                        LogUtils.debug(LOG_TAG, "SettingnetWarnState  onReqSuccess---->"+result);
                        JSONObject jobj = new JSONObject(result);
                        JSONObject object_result = jobj.optJSONObject("Result");
                        String message = jobj.optString("Message");
                        if (jobj.optBoolean("Success")) {
                            if (listener != null) {

                                listener.success();
                            }
                        } else {
                            if (listener != null) {

                                listener.fail(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.i(LOG_TAG, "------SettingnetWarnState---erorr--" + e.getMessage());
                        if (listener != null) {

                            listener.fail(e.getMessage());
                        }
                    }
                }

                @Override
                public void onReqFailed(String errorMsg, int code) {
                    listener.fail(errorMsg);
                }

            });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----GetnetWarnState----" + e.getMessage());
        }
    }

    /**
     * Fetches alarm log entries for a terminal: min is sent as Id, max as Limit, and AlarmArray is
     * copied into a JSON array of alarm types. A non-empty Result goes raw to successjson. Every
     * other parsed reply, including one with Success false, calls success() with no data, so only
     * a parse error or a transport failure reaches fail.
     */
    public void getNetWarnList(String id, int min, int max, final ArrayList AlarmArray, final boolean refresh, final HttpResultListener.HttpWarnStateListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("TerminalId", id);
            params.putOpt("Id", min);
            params.putOpt("Limit", max);
            // new JSONArray(Collection) copies the elements of the raw list, so each element must
            // be a value org.json accepts, such as an Integer or a String.
            params.putOpt("AlarmType", new JSONArray(AlarmArray));
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxTerminalApi/AlarmlogList", 1, params.toString(), null,0, new HttpLink.ReqCallBack<String>() {

                @Override
                public void onReqSuccess(String result) {
                    try {
                       LogUtils.debug(LOG_TAG, "GetNetWarnList  onReqSuccess---->"+result);
                        JSONObject jobj = new JSONObject(result);
                        JSONArray object_result = jobj.optJSONArray("Result");
                        String message = jobj.optString("Message");
                        if (jobj.optBoolean("Success") && object_result != null && object_result.length() > 0) {
                            if (listener != null) {

                                listener.successjson(object_result);
                            }
                        } else {
                            if (listener != null) {

                                listener.success();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.i(LOG_TAG, "------GetNetWarnList---erorr--" + e.getMessage());
                        if (listener != null) {

                            listener.fail(e.getMessage());
                        }
                    }
                }

                @Override
                public void onReqFailed(String errorMsg, int code) {
                    listener.fail(errorMsg);
                }

            });
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "----GetNetWarnList----" + e.getMessage());
        }
    }

    /**
     * Checks whether the terminal's DeveloperMode is on, using mode flag 1. A value of exactly 1
     * calls success. Any other value, including 0 when the field is missing, calls fail with the
     * literal "未激活". A reply without Success or Result passes its Message to fail.
     */
    public void checkDeveloperMode(String terminalId, final HttpResultListener.HttpRemoteControlListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("TerminalId", terminalId);
            link.setContentType(0);
            link.request("https://www.fleet-platform.example/apis/WxTerminalApi/SearchTerminals",
                    1, json.toString(), null, 1,new HttpLink.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                LogUtils.debug(LOG_TAG, "SearchTerminals_fxft  onReqSuccess---->" + result);
                                JSONObject jobj = new JSONObject(result);
                                JSONObject object_result = jobj.optJSONObject("Result");
                                String message = jobj.optString("Message");
                                if (jobj.optBoolean("Success") && object_result != null) {
                                    int status = object_result.optInt("DeveloperMode");
                                    if (listener != null) {
                                        if (status == 1) {
                                            if (listener != null) {

                                                listener.success();
                                            }
                                        } else {
                                            if (listener != null) {

                                                listener.fail("未激活");
                                            }
                                        }
                                    }

                                } else {
                                    if (listener != null) {

                                        listener.fail(message);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(LOG_TAG, "------SearchTerminals_fxft---erorr--" + e.getMessage());
                                if (listener != null) {

                                    listener.fail(e.getMessage());
                                }

                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg, int code) {
                            if (listener != null) {

                                listener.fail(errorMsg);
                            }
                        }

                    });
        } catch (Exception e1) {
            LogUtils.i(LOG_TAG, "----SearchTerminals_fxft----" + e1.getMessage());
        }

    }
}
