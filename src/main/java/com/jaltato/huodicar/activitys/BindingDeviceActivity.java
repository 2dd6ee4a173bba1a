/*
 * Drives the screen where a logged-in user binds a vehicle's BLE unit to their account. It scans
 * through the shared BleCTools instance and auto-connects to the strongest result when only a few
 * are found. It then asks the server who already owns the unit's bind id, and either has the unit
 * confirm the bind or registers it through BindDevicePresenter. BLE callbacks, scan reports and
 * timed retries are all posted as messages to one main-looper Handler, which runs the screen's
 * state machine and re-posts MSG_UI_UPDATE as a polling loop while disconnected. Static bindStep
 * and the fields bindStage, notFoundCount and finishOnPause carry state between those messages and
 * the lifecycle callbacks.
 */
package com.jaltato.huodicar.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.ble.BTUPDateLissenner;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.ble.ScannedDevice;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.IBaseCallback;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.login.BindDevicePresenter;
import com.jaltato.huodicar.service.UpdateService;
import com.jaltato.huodicar.utils.GpsUtils;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.CustomPromissDialog;
import com.jaltato.huodicar.views.DialogView;
import com.jaltato.huodicar.views.LoadingView;
import com.jaltato.unistepnet.main.LinkService;

import java.util.List;

public class BindingDeviceActivity extends BaseActivity {

    /**
     * Message codes for uiHandler: a BLE state change, a delayed scan restart, the authentication
     * retry check, a debounced list refresh, and the screen-text refresh that also serves as the
     * polling timer.
     */
    private static final int MSG_BLE_STATE = 1;
    private static final int MSG_START_SCAN = 2;
    private static final int MSG_BIND_STEP = 3;
    private static final int MSG_REFRESH_LIST = 4;
    private static final int MSG_UI_UPDATE = 5;
    public static final boolean DEBUG = true;


    private ImageView back;
    private TextView bleStateText;
    private TextView bleNameText;
    private Button bindBleButton;
    private RelativeLayout bleTipsLayout;
    private LoadingView loadingView;
    private TextView hintText;
    private String terminalName = "";
    private Context context;
    private BleCTools bleTools;
    public static String lastTerminalId;
    // 绑定认证步骤：1、2为认证重试阶段，100、200时直接发送绑定请求
    public static int bindStep;
    /**
     * Marks a bind attempt in progress. startBinding sets it to 1, and onResume and the error and
     * progress branches of MSG_UI_UPDATE reset it to 0. The connected branch of MSG_UI_UPDATE
     * reads it to choose between the binding title with a spinner and the plain vehicle title.
     */
    private int bindStage = -1;

    /**
     * When true, onPause ends the activity. It is set to false just before opening the system
     * Bluetooth or location settings, so leaving for them does not finish the screen. onResume
     * sets it back to true and, having seen it false, keeps an existing connection instead of
     * resetting it.
     */
    private boolean finishOnPause = true;
    /**
     * 0 for the normal scan-and-connect flow, 1 when the starting intent passes bindMode=1. Mode 1
     * skips the link and permission checks in startBinding, ignores MSG_UI_UPDATE entirely and
     * returns early from onResume.
     */
    private int bindMode = 0;
    private BindDevicePresenter bindApi;


    private DialogView codeDialog;
    private CustomDialog bluetoothDialog;
    private CustomPromissDialog permissionDialog;

    private TextView titleText;
    private ProgressBar progressBar;
    private TextView btSettingsText;
    private TextView scanButtonText;
    private TextView bindMsgText;

    /**
     * dialogShown stops notFoundCount from counting while the not-found dialog is up, and stops
     * showNotFoundDialog from reopening it. Both fields are cleared by the retry actions, and
     * dialogShown is also cleared by startBinding.
     */
    private boolean dialogShown = false;
    private int notFoundCount = 0;
    private AlertDialog searchFailDialog;

    /**
     * Handles the verification-code dialog, and only index 0 acts. The code must be exactly six
     * characters and match the end of the unit's bind id: a bind id ending in 482913 accepts
     * 482913 and rejects 82913. The BLE link must also be up. The server's owner list then
     * decides: an alias equal to the session user binds at once, any other alias only reports the
     * device as bound, and an empty list binds.
     */
    private DialogView.ClickListenerInterface codeListener = new DialogView.ClickListenerInterface() {
        @Override
        public void onclik(int index, String code) {
            if (index == 0) {
                if (code.length() != 6 || !bleTools.getBindId().endsWith(code)) {
                    Toast.makeText(context, "校验码不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!bleTools.isConnected()) {
                    Toast.makeText(BindingDeviceActivity.this, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                HttpManager.getInstance(context).getBoundUsers(bleTools.getBindId(), new HttpResultListener.HttpSearchDeviceListener() {
                    @Override
                    public void success(List<DeviceMsg> list) {
                        if (list.size() > 0) {
                            for (DeviceMsg deviceMsg : list) {
                                if (deviceMsg.alias.equals(app.session.userName)) {
                                    //直接发送绑定请求
                                    bindApi.bindingDevice(Integer.parseInt(app.getLoginId()), bleTools.getBindId(), terminalName);
                                    return;
                                } else {
                                    Toast.makeText(context, "设备已绑定", Toast.LENGTH_SHORT).show();
                                    bindMsgText.setText("设备已绑定\nphone:" + list.get(0).alias + "\nSN:" + app.session.deviceId);
                                }
                            }
                        } else {
                            //直接发送绑定请求
                            bindApi.bindingDevice(Integer.parseInt(app.getLoginId()), bleTools.getBindId(), terminalName);
                            if (app.getServerType() == 1) {
                                int userId = app.getSpHelper().getInt("fxft_login_" + app.session.userName, 0);
                                if (userId != 0) {
                                    HttpManager.getInstance(app).bindDeviceFxft(userId, bleTools.getBindId(), terminalName, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void fail(String error) {
                        bindMsgText.setText(error + "\nphone:" + app.session.userName + "\nSN:" + app.session.deviceId);
                    }
                });
            }
        }
    };

    /**
     * Result of the server bind request. A failure is shown 50 ms later as a -1 MSG_UI_UPDATE
     * error with the retry button, replacing any queued update. Success sets bindSuccess and tells
     * the unit the result: sendBindState with 2 in mode 1, voice mode 26 otherwise. It then opens
     * MainActivity on index 2 and restores the session's device binding before finishing.
     */
    private IBaseCallback bindCallback = new IBaseCallback() {

        @Override
        public void onReqFailed(String msg) {
            uiHandler.removeMessages(MSG_UI_UPDATE);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, -1, 0, msg), 50L);
            Toast.makeText(BindingDeviceActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReqSuccess() {
            Toast.makeText(BindingDeviceActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
            app.session.imageUrl = "";
            app.getSpHelper().putInt("sp_location_carbt_bind", 0);
            bindSuccess = true;
            if (bindMode == 1) {
                app.getBleTools().sendBindState(app.session.userName, 2);
            } else {
                bleTools.setVoiceMode(26);
            }
            Intent in = new Intent(context, MainActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("index", 2);
            startActivity(in);
            app.restoreDeviceBinding(app.session.loginId);
            BindingDeviceActivity.this.finish();
        }
    };
    /**
     * Time of the last startBinding call that got past its 2-second throttle. Next to it, the
     * count of consecutive startBinding calls that found the bind id or login id empty; it resets
     * once both are present.
     */
    private long lastStartTime = 0;
    private int initRetryCount = 0;

    /**
     * Callbacks from BleCTools. onBleState does no work itself: it posts MSG_BLE_STATE with both
     * values, so the handling runs on the main looper 50 ms later.
     */
    private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {

        @Override
        public void onBleState(int i, int i1) {
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BLE_STATE, i, i1), 50L);
        }

        @Override
        public void getdate(byte[] bytes, int i) {

        }

        @Override
        public void onBleCommonMsg(int i) {
            // Value 1 starts an authentication round: bindStep becomes 1, authentication is sent
            // with the user name, and MSG_BIND_STEP checks the outcome after 90 * 20 = 1800 ms.
            // Value 2 shows the not-activated message, and any other value only sets voice mode
            // 26.
            if (i == 1) {
                bindStep = 1;
                bleTools.sendAuthentication(app.session.userName);
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BIND_STEP, 0, 0), 90 * 20);
            } else if (i == 2) {
                // Posted 10 ms later so the text change and the -1 update run through the
                // main-looper handler.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String msg = "设备号未激活\n设备号:" + app.session.deviceId + "\n请联系客服:13800000000";
                        bindMsgText.setText(msg.replace("\\n", "\n"));
                        uiHandler.removeMessages(MSG_UI_UPDATE);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, -1, 0, msg), 50L);
                        bleTools.setVoiceMode(26);
                    }
                }, 10);
            } else {
                bleTools.setVoiceMode(26);
            }
        }

        @Override
        public void onBleHealderMsg() {

        }

        @Override
        public void onBleMsg(int i, String s) {

        }
    };


    /**
     * Debounces scan results. Each report cancels the pending list refresh and schedules a new one
     * 200 ms out, so a burst of reports yields a single notifyDataSetChanged. The reported list is
     * not passed on, because the adapter reads bleTools.scanResults directly.
     */
    private BTUPDateLissenner scanListener = new BTUPDateLissenner() {
        @Override
        public void scanndevices(List<ScannedDevice> devices) {
            uiHandler.removeMessages(MSG_REFRESH_LIST);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_REFRESH_LIST, 101, -1), 200L);
        }
    };

    /**
     * Single state machine for the screen, bound to the main looper so every branch may touch
     * views. It calls super.dispatchMessage first and then switches on msg.what. Most senders
     * remove a pending message of the same code before posting, so only the latest message of each
     * kind stays queued.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            switch (msg.what) {

                case MSG_BLE_STATE:

                    int arg1 = msg.arg1;
                    int arg2 = msg.arg2;
                    // arg1 160 carries the link state in arg2. 0 shows the not-connected tips and
                    // retries scanning after 2 s; 1 shows the unit's phone and refreshes the
                    // screen text after 2 s. Pending messages of the same kind are dropped first,
                    // so rapid state changes do not stack up.
                    if (arg1 == 160) {

                        if (arg2 == 0) {
                            bleStateText.setText("未连接");
                            bleNameText.setText("");
                            bleTipsLayout.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.VISIBLE);
                            uiHandler.removeMessages(MSG_START_SCAN);
                            uiHandler.sendEmptyMessageDelayed(MSG_START_SCAN, 2000L);
                        } else if (arg2 == 1) {
                            bleStateText.setText("已连接");
                            bleNameText.setText(bleTools.getUserPhone());
                            bleTipsLayout.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            uiHandler.removeMessages(MSG_UI_UPDATE);
                            uiHandler.sendEmptyMessageDelayed(MSG_UI_UPDATE, 2000L);
                        }

                    } else if (arg1 == 6) {
                        // arg1 6 carries the unit's answer to a bind request in arg2. 0 asks the
                        // user to connect the phone's classic Bluetooth, using the -2 layout with
                        // the settings link. 1 sends the bind to the server. 0xff and 0xfe show
                        // the two timeout texts with a retry button.
                        if (arg2 == 0) {
                            //未连接蓝牙
                            uiHandler.removeMessages(MSG_UI_UPDATE);
                            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, -2, 0, "请先连接手机蓝牙:" + bleTools.getUserPhone()), 50L);
                        } else if (arg2 == 1) {
                            //绑定成功
                            bindApi.bindingDevice(Integer.parseInt(app.getLoginId()), bleTools.getBindId(), terminalName);
                            // When getServerType() is 1, the device is also registered with the extra
                            // service using the user id saved per user name. A stored id of 0
                            // means that user has no login there, so the call is skipped.
                            if (app.getServerType() == 1) {
                                int userId = app.getSpHelper().getInt("fxft_login_" + app.session.userName, 0);
                                if (userId != 0) {
                                    HttpManager.getInstance(app).bindDeviceFxft(userId, bleTools.getBindId(), terminalName, null);
                                }
                            }
                        } else if (arg2 == 0xff) {

                            uiHandler.removeMessages(MSG_UI_UPDATE);
                            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, -1, 0, "绑定超时，请在启动三十秒内绑定"), 50L);
                        } else if (arg2 == 0xfe) {
                            uiHandler.removeMessages(MSG_UI_UPDATE);
                            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, -1, 0, "绑定超时，请长按一键启动按键重新绑定"), 50L);
                        }
                    }


                    break;
                // Fires 2 s after a disconnect and restarts scanning only if the application
                // allows scanning.
                case MSG_START_SCAN:
                    if (app.isScanEnabled()) {
                        bleTools.scanWithListener(true, scanListener);
                    }
                    break;
                case MSG_BIND_STEP:
                    // Decides the outcome of an authentication round. It goes straight to the bind
                    // request when bindStep is 100 or 200 or the unit reports authState 1.
                    // Otherwise a first round (bindStep 1) is retried once as bindStep 2 and
                    // checked again after 1300 ms. A failed second round, or bindStep 0, ends with
                    // the already-bound hint naming contactPhone. Trace from startBinding: auth
                    // sent at 0 ms, first check at 1600 ms, retry, final check at 2900 ms.
                    if (bindStep == 100 || bindStep == 200 || bleTools.authState == 1) {
                        //开始请求绑定
                        bindStep = 0;
                        bleTools.sendBindState(app.session.userName, 1);
                    } else if (bindStep == 1) {
                        bindStep = 2;
                        bleTools.sendAuthentication(app.session.userName);
                        uiHandler.removeMessages(MSG_BIND_STEP);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BIND_STEP, 0, 0), 1300L);
                    } else if (bindStep == 0 || bindStep == 2) {

                        String hint = "设备已绑定\n请联系:" + contactPhone + "\n解绑后重新绑定\nSN:" + app.session.deviceId + "\n如有问题，请联系客服";
                        hint = hint.replace("\\n", "\n");

                        // A non-zero first status byte, outside device mode 1, swaps in the text
                        // asking the user to cycle the key and ignition four times instead of
                        // contacting the owner.
                        if (bleTools.statusBytes[0] > 0 && app.getDeviceMode() != 1) {
                            hint = "绑定失败\n" + contactPhone + "\n请连续开关钥匙,点火四次重新绑定\nSN:" + app.session.deviceId + "\n如有问题，请联系客服";
                            hint = hint.replace("\\n", "\n");
                        }
                        uiHandler.removeMessages(MSG_UI_UPDATE);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, -1, 0, hint), 50L);
                    }
                    break;
                case MSG_REFRESH_LIST:
                    if (deviceAdapter != null) deviceAdapter.notifyDataSetChanged();
                    break;
                case MSG_UI_UPDATE:
                    // Mode 1 shows its own progress text from onCreate, so none of these updates
                    // apply there.
                    if (bindMode == 1) return;

                    scanButtonText.setText("重新绑定");
                    // arg1 selects the layout. -1 is error text with the retry button, and -2 is
                    // error text with the Bluetooth settings link. 100 is progress text that falls
                    // back to the default refresh after 5 s, and 200 is initialising text that
                    // retries startBinding(1) and re-posts itself every 3 s. Anything else,
                    // including the 0 of the empty messages, gives the connected or searching
                    // view.
                    int arg = msg.arg1;
                    if (arg == -1) {
                        bindStage = 0;
                        progressBar.setVisibility(View.GONE);
                        titleText.setText(msg.obj.toString());
                        btSettingsText.setVisibility(TextView.GONE);
                        scanButtonText.setVisibility(TextView.VISIBLE);
                    } else if (arg == -2) {
                        bindStage = 0;
                        progressBar.setVisibility(View.GONE);
                        titleText.setText(msg.obj.toString());
                        btSettingsText.setVisibility(TextView.VISIBLE);
                        scanButtonText.setVisibility(TextView.GONE);
                    } else if (arg == 100) {
                        bindStage = 0;
                        titleText.setText(msg.obj.toString());
                        btSettingsText.setVisibility(TextView.GONE);
                        scanButtonText.setVisibility(TextView.VISIBLE);
                        uiHandler.removeMessages(MSG_UI_UPDATE);
                        uiHandler.sendEmptyMessageDelayed(MSG_UI_UPDATE, 5000);
                    } else if (arg == 200) {
                        titleText.setText(msg.obj.toString());
                        btSettingsText.setVisibility(TextView.GONE);
                        scanButtonText.setVisibility(TextView.VISIBLE);
                        // The 200 loop keeps running until another MSG_UI_UPDATE replaces it, such
                        // as the 100 progress message posted from the server reply. Calls that
                        // fall inside startBinding's 2-second throttle just return and the loop
                        // goes on.
                        startBinding(1);
                        uiHandler.removeMessages(MSG_UI_UPDATE);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, 200, 0, "正在初始化"), 3000);
                    } else {
                        // 已连接
                        if (bleTools.isConnected()) {
                            // Connected: the polling stops here, since pending updates are removed
                            // and none is re-posted, and any open not-found dialog is closed.
                            if (bindStage == 1) {
                                titleText.setText("绑定中：" + bleTools.getUserPhone());
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                titleText.setText("车辆：" + bleTools.getUserPhone());
                                progressBar.setVisibility(View.GONE);
                            }
                            btSettingsText.setVisibility(TextView.GONE);
                            scanButtonText.setVisibility(TextView.VISIBLE);
                            scanButtonText.setText("绑定车辆");
                            if (searchFailDialog != null && searchFailDialog.isShowing()) {
                                searchFailDialog.dismiss();
                            }
                            uiHandler.removeMessages(MSG_UI_UPDATE);
                        } else {// 搜索中
                            // Not connected: the re-post comes first, so the screen keeps polling
                            // every 3 s whichever branch follows.
                            uiHandler.removeMessages(MSG_UI_UPDATE);
                            uiHandler.sendEmptyMessageDelayed(MSG_UI_UPDATE, 3000);
                            //找到信号最强的设备
                            ScannedDevice device = null;
                            // Picks a candidate. Any result with rssi of at least -78 qualifies,
                            // as the -68 and -78 branches do the same thing. The highest rssi
                            // wins, and a tie goes to the later entry. Example: rssi -70, -85 and
                            // -60 gives -60, while -80 and -90 give no candidate.
                            for (int i = 0; i < bleTools.scanResults.size(); i++) {
                                if (bleTools.scanResults.get(i).rssi >= -68) {
                                    if (device != null) {
                                        if (device.rssi <= bleTools.scanResults.get(i).rssi) {
                                            device = bleTools.scanResults.get(i);
                                        }
                                    } else {
                                        device = bleTools.scanResults.get(i);
                                    }
                                } else if (bleTools.scanResults.get(i).rssi >= -78) {
                                    if (device != null) {
                                        if (device.rssi <= bleTools.scanResults.get(i).rssi) {
                                            device = bleTools.scanResults.get(i);
                                        }
                                    } else {
                                        device = bleTools.scanResults.get(i);
                                    }
                                }
                            }

                            // Auto-connect happens only when a candidate exists, scanning has
                            // stopped, and between one and three results were found. More results,
                            // like no candidate, fall through to the searching or not-found view.
                            // The device actually connected is d2: the strongest of all results
                            // regardless of the rssi floor, with ties keeping the earlier entry.
                            if (device != null && !bleTools.isScanning() && bleTools.scanResults.size() > 0 && bleTools.scanResults.size() <= 3) {
                                // 长度大于零,表示搜索到了最近的蓝牙，连接
                                if (bleTools.scanResults.size() > 0 && bleTools.scanResults.size() <= 3) {

                                    ScannedDevice d2 = null;
                                    for (ScannedDevice scannedDevice : bleTools.scanResults) {
                                        if (d2 != null) {
                                            if (d2.rssi < scannedDevice.rssi) {
                                                d2 = scannedDevice;
                                            }
                                        } else {
                                            d2 = scannedDevice;
                                        }
                                    }

                                    bleTools.connectDevice(d2.device.getAddress());
                                    titleText.setText("连接中");

                                    btSettingsText.setVisibility(TextView.GONE);
                                    scanButtonText.setVisibility(TextView.GONE);
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            } else if (bleTools.isScanning()) {
                                titleText.setText("搜索中");
                                btSettingsText.setVisibility(TextView.GONE);
                                scanButtonText.setVisibility(TextView.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                // Not found with scanning stopped. Each pass here counts once
                                // while the dialog is hidden, and the third counted pass resets
                                // the count and opens the not-found dialog.
                                btSettingsText.setVisibility(View.GONE);
                                titleText.setText("未找到设备");
                                btSettingsText.setVisibility(TextView.GONE);
                                scanButtonText.setVisibility(TextView.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                if (!dialogShown) {
                                    notFoundCount++;
                                }
                                if (notFoundCount >= 3) {
                                    notFoundCount = 0;
                                    showNotFoundDialog();
                                }
                            }
                        }
                    }
                    break;
            }

        }
    };
    /**
     * Alias of the first listed owner when the device belongs to someone else; the already-bound
     * and bind-failure hints show it.
     */
    private String contactPhone = "";

    /**
     * Gets a Bluetooth profile proxy from BleCTools. The car counts as linked when the first
     * device connected on that profile is named BleCTools.NAME_TAG_A, case ignored, and then the
     * screen simply finishes. Otherwise, and also when the profile service disconnects, a dialog
     * offers to open the system Bluetooth settings; it is created on first need and reused. Both
     * dialog buttons finish the activity, and errors from showing it are only logged.
     */
    private void checkBluetoothConnection() {
        bleTools.getConnectedProfileDevice(new BluetoothProfile.ServiceListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                boolean isCarConnected = devices != null && devices.size() > 0 && devices.get(0) != null
                        && devices.get(0).getName() != null && devices.get(0).getName().equalsIgnoreCase(BleCTools.NAME_TAG_A);
                if (!isCarConnected) {
                    if (bluetoothDialog == null) {
                        bluetoothDialog = new CustomDialog(BindingDeviceActivity.this);
                        bluetoothDialog.setDialogTitle("提示");
                        if (bindMode == 1) {
                            bluetoothDialog.setContentText("手机经典蓝牙未连接，请连接经典蓝牙");
                        } else {
                            bluetoothDialog.setContentText("手机经典蓝牙未连接，请连接经典蓝牙");
                        }
                        bluetoothDialog.setConfirmText("连接");
                        bluetoothDialog.setCancelText("取消");
                        bluetoothDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                            @Override
                            public void onCancelClick() {
                                finish();
                            }

                            @Override
                            public void onConfirmClick() {
                                finish();
                                //打开蓝牙设置
                                Intent intentBt = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                intentBt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentBt);
                            }

                            @Override
                            public void onTextTitleClick() {

                            }
                        });
                    } else {
                        if (bindMode == 1) {
                            bluetoothDialog.setContentText("手机经典蓝牙未连接，请连接经典蓝牙");
                        } else {
                            bluetoothDialog.setContentText("手机经典蓝牙未连接，请连接经典蓝牙");
                        }
                    }
                    try {
                        if (!bluetoothDialog.isShowing()) {
                            bluetoothDialog.show();
                        }
                    } catch (Exception e) {
                        LogUtils.i("dialog", "---bt dialog erorr---" + e.getMessage());
                    }
                } else {
                    finish();
                }

            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (bluetoothDialog == null) {
                    bluetoothDialog = new CustomDialog(BindingDeviceActivity.this);
                    bluetoothDialog.setDialogTitle("提示");
                    if (bindMode == 1) {
                        bluetoothDialog.setContentText("手机经典蓝牙未连接，请连接经典蓝牙");
                    } else {
                        bluetoothDialog.setContentText("手机经典蓝牙未连接，请连接经典蓝牙");
                    }
                    bluetoothDialog.setConfirmText("连接");
                    bluetoothDialog.setCancelText("取消");
                    bluetoothDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                        @Override
                        public void onCancelClick() {
                            finish();
                        }

                        @Override
                        public void onConfirmClick() {
                            finish();
                            //打开蓝牙设置
                            Intent intentBt = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            intentBt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentBt);
                        }

                        @Override
                        public void onTextTitleClick() {

                        }
                    });
                } else {
                    if (bindMode == 1) {
                        bluetoothDialog.setContentText("手机经典蓝牙未连接，请连接经典蓝牙");
                    } else {
                        bluetoothDialog.setContentText("手机经典蓝牙未连接，请连接经典蓝牙");
                    }
                }

                try {
                    if (!bluetoothDialog.isShowing()) {
                        bluetoothDialog.show();
                    }
                } catch (Exception e) {
                    LogUtils.i("dialog", "---bt dialog erorr---" + e.getMessage());
                }
            }
        });
    }

    /**
     * Setup order matters. bleTools must be set before initViews, because the adapter it attaches
     * reads bleTools.scanResults, and bindListeners needs the views initViews finds. bindStep and
     * authState are reset so a stale authState of 1 cannot send the bind request early in
     * MSG_BIND_STEP. bindMode is read before the mode-1 branch at the end.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_binding_device);
        ImmersionBar.with(this).init();
        context = this;
        bindStep = 0;
        terminalName = getResources().getString(R.string.terminalName);
        bleTools = app.getBleTools();
        bindApi = new BindDevicePresenter(app, bindCallback);
        bleTools.registerListener(bleListener, this.getLocalClassName());
        BleCTools.NAME_SUFFIX = null;
        initViews();
        bindListeners();
        bleTools.authState = -1;
        bindMode = getIntent().getIntExtra("bindMode", 0);
        //判断蓝牙是否开启
        if (BluetoothAdapter.getDefaultAdapter().isEnabled() || !app.hasBluetoothPermissions(this)) {
            // Reached when the adapter is on or Bluetooth permissions are missing, so the enable
            // request below is sent only when permissions are held and the adapter is off. With
            // permissions held, the location switch is checked next.
            if (!app.checkPermissions(this)) {
                if (Build.VERSION.SDK_INT >= 23) {
                    checkPermissions();
                }
            } else if (!GpsUtils.isGpsEnabled(this)) {
                showGpsDialog();
            }
        } else {
            Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBt, 161);
        }

        app.session.sortOrder = 0;
        codeDialog = new DialogView(context);
        codeDialog.setClickListener(codeListener);
        // Mode 1 skips scanning and starts binding at once with stage 10, which goes to the server
        // owner lookup.
        if (bindMode == 1) {
            progressBar.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(app.session.deviceId + "绑定中..");
            btSettingsText.setVisibility(TextView.GONE);
            scanButtonText.setVisibility(TextView.GONE);
            startBinding(10);

        }
    }

    /**
     * Wires the list and buttons, and must run after initViews has found the views.
     */
    private void bindListeners() {
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Tapping a result switches the link when connected to a different address, and
                // does nothing when already connected to it. Otherwise it connects only to names
                // starting with BleCTools.BT_NAME_MARK, which must be longer than six characters,
                // and stops the scan first.
                final BluetoothDevice device = bleTools.scanResults.get(arg2).device;

                if (device != null) {
                    if (bleTools.currentAddress != null && bleTools.isConnected() && !bleTools.currentAddress.equalsIgnoreCase(bleTools.scanResults.get(arg2).device.getAddress())) {
                        bleTools.connectDevice(device.getAddress());
                        Toast.makeText(context, "连接中...", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (bleTools.isConnected()) {
                        return;
                    }
                    if (device != null && BleCTools.BT_NAME_MARK.length() > 6 && device.getName() != null && device.getName().startsWith(BleCTools.BT_NAME_MARK)) {
                        bleTools.scanLeDevice(false);
                        bleTools.connectDevice(device.getAddress());
                        Toast.makeText(context, "连接中...", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(context, "与手机经典蓝牙不匹配，请检查蓝牙连接", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                           long arg3) {

                // A long press on the connected device drops the link, clears currentAddress and
                // starts a fresh scan. The size check guards against a list that shrank since it
                // was drawn.
                if (bleTools.scanResults.size() > arg2) {
                    BluetoothDevice currentDevice = bleTools.scanResults.get(arg2).device;

                    if (currentDevice != null && bleTools.isConnected()) {

                        if (bleTools.currentAddress.equals(currentDevice.getAddress())) {
                            bleTools.currentAddress = null;
                            bleTools.disconnect();
                            bleTools.scanLeDevice(true);
                        }
                    }
                }

                return true;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The bind button clears old failure text and starts the stage 0 flow.
        bindBleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindMsgText.setText("");
                startBinding(0);
            }
        });
    }

    /**
     * Builds the permission dialog once and adds rows only for what is missing. Location is added
     * when neither fine nor coarse is granted (state 0). When one of them is granted, it is added
     * only if the system would show a rationale for fine location (state -2). On API 31+
     * BLUETOOTH_SCAN follows the same pattern, and showIfNeeded then decides whether to display
     * the dialog.
     */
    private void checkPermissions() {
        if (permissionDialog == null) {
            permissionDialog = new CustomPromissDialog(this);
        }
        permissionDialog.setTitle("权限申请");
        permissionDialog.setCancelable(false);
        String appName = getResources().getString(R.string.app_name);
        permissionDialog.setContent(appName + "需要允许以下权限才能正常使用部分功能");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionDialog.addItem("位置权限", "用于扫描和连接(位置信息--始终允许)", Manifest.permission.ACCESS_FINE_LOCATION, CustomPromissDialog.LOCATION_CODE, 0);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionDialog.addItem("位置权限", "用于扫描和连接(位置信息--始终允许)", Manifest.permission.ACCESS_FINE_LOCATION, CustomPromissDialog.LOCATION_CODE, -2);
        }
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            permissionDialog.addItem("蓝牙扫描和连接", "用于连接和扫描设备蓝牙(获取附近设备--允许)", Manifest.permission.BLUETOOTH_SCAN, CustomPromissDialog.BLUETOOTH_CODE, 0);
        } else if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
            permissionDialog.addItem("蓝牙扫描和连接", "用于连接和扫描设备蓝牙(获取附近设备--允许)", Manifest.permission.BLUETOOTH_SCAN, CustomPromissDialog.BLUETOOTH_CODE, -2);
        }
        permissionDialog.showIfNeeded();
    }

    /**
     * Finds the views and installs click handlers. The list adapter is created here and reads
     * bleTools.scanResults, so bleTools must already be set.
     */
    private void initViews() {

        progressBar = findViewById(R.id.loding_new);
        titleText = findViewById(R.id.new_bind_title);
        bindMsgText = findViewById(R.id.bind_msg_hini);
        deviceListView = (ListView) findViewById(R.id.listBLE);
        deviceAdapter = new DeviceListAdapter();
        deviceListView.setAdapter(deviceAdapter);
        btSettingsText = (TextView) findViewById(R.id.new_btn_msg_bt);
        scanButtonText = (TextView) findViewById(R.id.new_btn_msg_scann);
        btSettingsText.setVisibility(TextView.GONE);
        scanButtonText.setVisibility(TextView.GONE);
        progressBar.setVisibility(View.GONE);
        // Opens the system Bluetooth settings without ending the session; setting finishOnPause to
        // false keeps onPause from finishing.
        btSettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finishOnPause = false;
                Intent intentBt = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                intentBt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentBt);
            }
        });
        // Connected: starts binding at stage 1. Not connected: a full restart that empties the
        // shared result list, drops the link, marks the session disconnected, rescans and resumes
        // the 3-second polling. The not-found dialog's retry does the same reset.
        scanButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (bleTools.isConnected()) {
                    notFoundCount = 0;
                    startBinding(1);
                } else {
                    notFoundCount = 0;
                    dialogShown = false;
                    bleTools.scanResults.clear();
                    deviceAdapter.notifyDataSetChanged();
                    bleTools.resetConnection();
                    app.session.connected = false;
                    bleTools.scanWithListener(true, scanListener);
                    uiHandler.removeMessages(MSG_UI_UPDATE);
                    uiHandler.sendEmptyMessageDelayed(MSG_UI_UPDATE, 3000L);
                    titleText.setText("搜索中");
                    btSettingsText.setVisibility(TextView.GONE);
                    scanButtonText.setVisibility(TextView.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        TextView tvActionBarTitle = findViewById(R.id.actionbar_title_tv);
        tvActionBarTitle.setText("绑定设备");
        bleStateText = (TextView) findViewById(R.id.ble_state);
        back = (ImageView) findViewById(R.id.actionbar_back);
        bleNameText = (TextView) findViewById(R.id.ble_name);
        bleTipsLayout = (RelativeLayout) findViewById(R.id.ble_tips);
        bindBleButton = (Button) findViewById(R.id.bind_ble);
        loadingView = (LoadingView) findViewById(R.id.loading);
        hintText = (TextView) findViewById(R.id.tv1);
        findViewById(R.id.bind_hini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent _intent = new Intent(context, WebViewActivity.class);
                _intent.putExtra("web_url", "http://help.example:8099/bind_hini_index.html");
                startActivity(_intent);
            }
        });
    }


    /**
     * Set to true by a successful server bind; being static, it outlives this activity.
     */
    public static boolean bindSuccess;

    /**
     * Overridden so cleanup runs whenever the screen closes through finish(). With a connected
     * session it starts UpdateService. If the BLE link is also up and LinkService's map has no
     * live entry for slot 0 (absent, null or linkState 0), it uses the device id as the token and
     * opens TCP socket 0. A null map skips the socket step.
     */
    @Override
    public void finish() {
        super.finish();
        bindStep = 0;

        if (app.session.connected) {
            Intent intent = new Intent(context.getApplicationContext(), UpdateService.class);
            context.startService(intent);
        }

        if (bleTools.isConnected() && app.session.connected) {
            if (LinkService.ipInfoMap != null
                    && (!LinkService.ipInfoMap.containsKey(0) ||
                    LinkService.ipInfoMap.get(0) == null || LinkService.ipInfoMap.get(0)
                    .linkState == 0)) {
                LinkService.token = app.session.deviceId;
                LinkService.tcpClient.setTcpParams(0, "tcp.example", 5051, "", 0);
                LinkService.tcpClient.createSocket(0);
            }
        }

    }

    /**
     * Prompts to turn on location. Confirming opens location settings for result code 0x378 and
     * clears finishOnPause so the trip to settings does not finish the screen; cancel just
     * dismisses.
     */
    private void showGpsDialog() {

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("GPS定位未打开")
                .setMessage("绑定需要打开定位,请开启定位功能")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        finishOnPause = false;
                        startActivityForResult(intent, 0x378);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Stops scanning only in mode 0, and drops a BLE link the session never adopted.
     * removeCallbacksAndMessages(null) cancels every pending handler message and runnable,
     * including the polling loop, so none of them touch views after destruction. Without a
     * connected session, the first status byte is cleared and the saved device binding restored.
     * The 300 ms sleep blocks the calling thread before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        bindStep = 0;
        if (bleTools.isScanning() && bindMode == 0) {
            bleTools.scanLeDevice(false);
        }
        if (bleTools.isConnected() && !app.session.connected) {
            bleTools.resetConnection();
        }

        bleTools.unregisterListener(bleListener, this.getLocalClassName());
        uiHandler.removeCallbacksAndMessages(null);
        bleTools.setVoiceMode(26);
        if (!app.session.connected) {
            bleTools.statusBytes[0] = 0;
            app.restoreDeviceBinding(app.session.loginId);
        }
        app.running = false;
        app.session.naviAddress = null;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends the bind session. A showing permission dialog and Bluetooth
        // still off are the exceptions, because the system's permission and enable prompts also
        // pause the activity.
        if (finishOnPause && BluetoothAdapter.getDefaultAdapter().isEnabled() && (permissionDialog == null || !permissionDialog.isShowing())) {
            finish();
        }
    }

    /**
     * Only grantResults[0] is read for each code. A location or Bluetooth grant marks the dialog
     * row as granted and, 100 ms later, offers the GPS dialog if location is off. Phone and
     * storage only update their row, and any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CustomPromissDialog.LOCATION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updateState(requestCode, 1);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!GpsUtils.isGpsEnabled(BindingDeviceActivity.this)) {
                            showGpsDialog();
                        }
                    }
                }, 100L);
            } else {
                permissionDialog.updateState(CustomPromissDialog.LOCATION_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.BLUETOOTH_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updateState(requestCode, 1);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!GpsUtils.isGpsEnabled(BindingDeviceActivity.this)) {
                            showGpsDialog();
                        }
                    }
                }, 100L);
            } else {
                permissionDialog.updateState(CustomPromissDialog.BLUETOOTH_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.PHONE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updateState(requestCode, 1);
            } else {
                permissionDialog.updateState(CustomPromissDialog.PHONE_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.STORAGE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updateState(requestCode, 1);
            } else {
                permissionDialog.updateState(CustomPromissDialog.STORAGE_CODE, 0);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Mode 1 keeps its own flow. Otherwise each return to the screen clears the failure text,
     * rechecks permissions in an open dialog, redraws the link state and restarts scanning. A
     * normal resume (finishOnPause true) resets the link and scans. A return from settings
     * restores the flag and keeps an existing link, passing false to scanWithListener when
     * connected. The 2-second MSG_UI_UPDATE restarts the polling loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bindMode == 1) {
            return;
        }
        bindMsgText.setText("");
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.refreshPermissions();
        }
        refreshBleState();
        bindStage = 0;
        if (finishOnPause) {
            bleTools.resetConnection();
            if (bleTools.isConnected()) {
                bleTools.scanWithListener(true, scanListener);
            } else {
                bleTools.scanWithListener(true, scanListener);
            }
        } else {
            finishOnPause = true;
            if (bleTools.isConnected()) {
                bleTools.scanWithListener(false, scanListener);
            } else {
                bleTools.scanWithListener(true, scanListener);
            }
        }
        uiHandler.removeMessages(MSG_UI_UPDATE);
        uiHandler.sendEmptyMessageDelayed(MSG_UI_UPDATE, 2000L);
    }

    /**
     * Shows the not-found help dialog at most once until dialogShown is cleared; the dialog is
     * built on first use and reused. Its negative button performs the full scan restart, and its
     * positive button closes the screen.
     */
    private void showNotFoundDialog() {
        if (dialogShown) return;

        dialogShown = true;
        if (searchFailDialog != null) {
            if (!searchFailDialog.isShowing()) {
                searchFailDialog.show();
            }
            return;
        }

        searchFailDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("未找到设备")
                .setMessage("1.手机蓝牙连接是否已打开,手机不能配对连接带（BLE）的蓝牙,请取消配对\n2.手机要贴近车辆或仪表，车辆蓝牙如果被其它设备或者软件连接，请断开其它设备的蓝牙连接\n3.尝试重新绑定，如果不成功请退出app再绑定")
                .setNegativeButton("重新绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShown = false;
                        notFoundCount = 0;
                        bleTools.scanResults.clear();
                        deviceAdapter.notifyDataSetChanged();
                        bleTools.resetConnection();
                        app.session.connected = false;
                        bleTools.scanWithListener(true, scanListener);
                        uiHandler.removeMessages(MSG_UI_UPDATE);
                        uiHandler.sendEmptyMessageDelayed(MSG_UI_UPDATE, 3000L);
                        titleText.setText("搜索中");
                        btSettingsText.setVisibility(View.GONE);
                        scanButtonText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();

    }

    /**
     * Draws the link state from bleTools.isConnected(), matching what MSG_BLE_STATE with arg1 160
     * shows for each state.
     */
    private void refreshBleState() {
        bleStateText.setText(bleTools.isConnected() ? "已连接" : "未连接");
        bleNameText.setText(bleTools.isConnected() ? bleTools.getUserPhone() : "");
        bleTipsLayout.setVisibility(bleTools.isConnected() ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(bleTools.isConnected() ? View.GONE : View.VISIBLE);
    }

    /**
     * Entry point for every bind attempt. Stage 1 also sets the binding title, stage 4 sends the
     * bind request directly, and other stages go through the server owner lookup. Calls within
     * 2000 ms of the last accepted one return at once: an accepted call at 1000 ms blocks one at
     * 2500 ms and allows one at 3100 ms. lastStartTime is stamped before the login, link and
     * permission checks, so a call that fails them still starts the window.
     */
    private void startBinding(int stage) {
        if (System.currentTimeMillis() - lastStartTime <= 2000) return;
        dialogShown = false;
        if (stage == 1) {
            titleText.setText("绑定中：" + bleTools.getUserPhone());
            progressBar.setVisibility(View.VISIBLE);
        }
        lastStartTime = System.currentTimeMillis();
        bindStage = 1;
        if (!app.session.bound) {
            Toast.makeText(app, "请先登陆账号", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, GuideLoginActivity.class));
            finish();
            return;
        }
        // Mode 1 may proceed without a BLE link or Bluetooth permission, and a disabled location
        // switch only raises a warning.
        if (!bleTools.isConnected() && bindMode == 0) {
            Toast.makeText(this, "蓝牙未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!app.hasBluetoothPermissions(app) && bindMode == 0) {
            Toast.makeText(this, "请在手机设置打开蓝牙权限", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!GpsUtils.isGpsEnabled(app)) {
            ToastUtils.Companion.showToast(this, "GPS定位未打开", Gravity.CENTER);
        }
        // Outside mode 1, nothing can be bound without a bind id and a login id. The first such
        // call shows an initialising toast and posts the 200 update, whose loop calls back here
        // every 3 s. From the second call on, if authState is neither 1 nor 2, authentication is
        // sent instead and the method returns without posting.
        if ((TextUtils.isEmpty(bleTools.getBindId()) || TextUtils.isEmpty(app.getLoginId())) && bindMode != 1) {

            initRetryCount += 1;
            if (bleTools.authState != 2 && bleTools.authState != 1 && initRetryCount >= 2) {
                bleTools.sendAuthentication(app.session.userName);
                return;
            }

            ToastUtils.Companion.showToast(this, "初始化中...", Gravity.CENTER);
            uiHandler.removeMessages(MSG_UI_UPDATE);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, 200, 0, "正在初始化"), 500);
            return;
        }
        initRetryCount = 0;
        if (stage == 4) {
            bleTools.sendBindState(app.session.userName, 1);
        } else {
            bindStage = 1;
            HttpManager.getInstance(context).getBoundUsers(bleTools.getBindId(), new HttpResultListener.HttpSearchDeviceListener() {
                @Override
                public void success(List<DeviceMsg> list) {
                    // Non-empty owner list: a sub-user (bindUserType 1) just closes the screen.
                    // Otherwise each owner is checked. The session's own user name means a rebind,
                    // handled locally in mode 1 (database row, then the success callback) or, in
                    // mode 0, by asking the unit to confirm.
                    if (list.size() > 0) {
                        if (app.session.bindUserType == 1) {
                            Toast.makeText(app, "子用户鉴权", Toast.LENGTH_SHORT).show();
                            uiHandler.removeMessages(MSG_UI_UPDATE);
                            finish();
                            return;
                        }
                        for (DeviceMsg deviceMsg : list) {
                            if (deviceMsg.alias.equals(app.session.userName)) {
                                if (bindMode == 1) {
                                    DbManager.getInstance(context).insertDevice(app.session.userName, app.getLoginId(), app.session.deviceId, app.session.bluetoothImei, app.session.bluetoothMac, app.session.terminalId, false, 0, 1);
                                    bindCallback.onReqSuccess();
                                    return;
                                }
                                uiHandler.removeMessages(MSG_UI_UPDATE);
                                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, 100, 0, "正在绑定"), 500);
                                bleTools.sendBindState(app.session.userName, 1);
                                return;
                            } else {
                                // Another owner: mode 1 only reports it. Mode 0 keeps the first
                                // owner's alias for the hint and starts an authentication round
                                // that MSG_BIND_STEP checks after 80 * 20 = 1600 ms. The loop
                                // continues afterwards, so a later entry matching the session user
                                // still takes the rebind branch.
                                if (bindMode == 1) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "设备已绑定", Toast.LENGTH_SHORT).show();
                                            String msg = "设备已绑定\n请联系:" + list.get(0).alias + "\n解绑后重新绑定\nSN:" + app.session.deviceId + "\n如有问题，请联系客服";
                                            msg = msg.replace("\\n", "\n");
                                            bindMsgText.setText(msg);
                                        }
                                    });
                                    return;
                                }
                                contactPhone = list.get(0).alias;
                                bindStep = 1;
                                bleTools.sendAuthentication(app.session.userName);
                                uiHandler.removeMessages(MSG_BIND_STEP);
                                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BIND_STEP, 0, 0), 80 * 20);
                            }
                        }

                    } else {
                        // No owners: mode 1 binds on the server with the session device id. Mode 0
                        // asks the unit to confirm only for stages 0 and 1.
                        if (bindMode == 1) {
                            bindApi.bindingDevice(Integer.parseInt(app.getLoginId()), app.session.deviceId, terminalName);
                        } else if (stage == 0 || stage == 1) {
                            uiHandler.removeMessages(MSG_UI_UPDATE);
                            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, 100, 0, "正在绑定"), 500);
                            bleTools.sendBindState(app.session.userName, 1);
                        }

                    }
                }

                @Override
                public void fail(String error) {
                    // A device-not-found reply in mode 0 sets voice mode 1, unless the user is a
                    // sub-user, who is sent away. Any other error is shown under the -1 layout
                    // along with the user and device numbers.
                    if (app.isDeviceNotFound(error) && bindMode == 0) {
                        if (app.session.bindUserType == 1) {
                            Toast.makeText(app, "子用户鉴权", Toast.LENGTH_SHORT).show();
                            uiHandler.removeMessages(MSG_UI_UPDATE);
                            finish();
                            return;
                        }
                        bleTools.setVoiceMode(1);
                    } else {
                        String msg = (error + "\nphone:" + app.session.userName + "\nSN:" + app.session.deviceId + "\n如有问题，请联系客服");
                        bindMsgText.setText(msg.replace("\\n", "\n"));
                        uiHandler.removeMessages(MSG_UI_UPDATE);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UI_UPDATE, -1, 0, msg), 50L);
                    }
                }
            });
        }
    }

    /**
     * Requests RECORD_AUDIO with request code 20 when it is not yet granted.
     */
    public void requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 20);
        }
    }

    /**
     * Reads bleTools.scanResults live instead of holding its own list, so every change to that
     * list must be followed by notifyDataSetChanged, as the scan listener and the retry actions
     * do. Item ids are the positions.
     */
    class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bleTools.scanResults.size();
        }

        @Override
        public Object getItem(int i) {
            return bleTools.scanResults.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row shows only the device name; the address view is filled and then hidden. The
            // row whose address equals currentAddress, case ignored, is marked connected in green.
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(
                        R.layout.list_bt_item, viewGroup, false);
                viewHolder.nameText = (TextView) view.findViewById(R.id.name);
                viewHolder.addressText = (TextView) view.findViewById(R.id.adress);
                viewHolder.stateText = (TextView) view.findViewById(R.id.state);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.nameText.setText(bleTools.scanResults.get(i).device.getName());
            viewHolder.addressText.setText(bleTools.scanResults.get(i).device.getAddress());
            viewHolder.addressText.setVisibility(View.GONE);
            if (bleTools.isConnected() && bleTools.currentAddress.equalsIgnoreCase(bleTools.scanResults.get(i).device.getAddress())) {
                viewHolder.stateText.setText("已连接");
                viewHolder.stateText.setTextColor(0xFF00FF00);
            } else {
                viewHolder.stateText.setText("未连接");
                viewHolder.stateText.setTextColor(Color.parseColor("#FF69C4F9"));
            }
            return view;
        }

        private class ViewHolder {
            TextView nameText;
            TextView addressText;
            TextView stateText;
        }


    }

    DeviceListAdapter deviceAdapter;
    private ListView deviceListView;
    BluetoothDevice pendingDevice = null;

}
