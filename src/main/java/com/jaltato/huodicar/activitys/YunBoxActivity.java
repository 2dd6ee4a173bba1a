/*
 * Runs the screen that adds, removes and updates a cloud box tied to the session's vehicle device.
 * To add a box, the user enters or scans a 10-character ID, which becomes the name "GPS_" plus
 * that ID. A BLE scan then connects straight to the advertiser with that name, turns on
 * notifications and sends a BCD add frame, and the box's 0x05 reply ends that link. After that
 * reply, the tool from app.getBleTools() queries the box name and is polled until mIYunBoxLisnner
 * reports the result. The main-looper Handler sequences these steps with delayed messages, while
 * removal goes through the same tool and firmware update through UpdateManage and OtaController.
 */
package com.jaltato.huodicar.activitys;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.ScannedDevice;
import com.jaltato.huodicar.interfaces.IYunBoxLisnner;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.update.OtaController;
import com.jaltato.huodicar.update.UpdateManage;
import com.jaltato.huodicar.utils.ByteUtils;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.LoadingView;
import com.jaltato.huodicar.views.ProgressDialogView;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.i.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Turns off lint's permission check for every Bluetooth call in the class; no method here checks
 * or requests a runtime permission before it scans, connects or writes.
 */
@SuppressLint("MissingPermission")
public class YunBoxActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = YunBoxActivity.class.getSimpleName();
    /**
     * Holds the activity itself, assigned in onCreate before initViews, and is used for dialogs,
     * toasts, getSystemService and connectGatt.
     */
    private Context context;
    /**
     * Assigned in onCreate before initViews runs, and supplies the session fields, preferences,
     * database helper, BLE tool and update checks that the rest of the class reads.
     */
    private PhoneApplication app;
    private TextView txt_msg;

    /**
     * Taken from BluetoothManager in initViews; connect and scanLeDevice need it for
     * getRemoteDevice and the LE scanner, and both return early when it is null before use.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Posted 900 ms after the box's service is found with a notify characteristic, and it sends
     * the add frame built by sendBoxAdd.
     */
    private static final int MSG_SEND_BOX_ADD = 1;
    private static final int MSG_RESERVED = 2;
    /**
     * Posted 500 ms after the box answers the 0x05 frame with a non-empty payload; its handler
     * hands the name query to the shared tool and starts status polling.
     */
    private static final int MSG_SEND_NAME_QUERY = 3;
    /**
     * Polling step that reschedules itself: it reconnects the shared tool when that tool is
     * disconnected, and sends pollStatus while an add is in progress.
     */
    private static final int MSG_POLL_STATUS = 4;
    /**
     * Asks the shared tool to refresh status; it is posted from onResume, from
     * checkVehicleIgnition and 5 s after an OTA stops, so ignitionState and headerCount are
     * current on the next tap.
     */
    private static final int MSG_POLL_IGNITION = 5;

    /**
     * Service that must hold both characteristics below; notifications from any other service are
     * not parsed, and the MTU request is sent only when this service is present.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("0000ae3a-0000-1000-8000-00805F9B34FB");

    /**
     * Characteristic whose notifications carry the box's replies to parseResponse;
     * onServicesDiscovered writes the enable value to each of its descriptors.
     */
    public final static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ae3c-0000-1000-8000-00805F9B34FB");
    /**
     * Characteristic that the add frame is written to; writeBleData looks it up again from the
     * service when this reference has been cleared.
     */
    public final static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ae3b-0000-1000-8000-00805F9B34FB");

    /**
     * Set when services are discovered and cleared to null on disconnect, so a write after a
     * reconnect goes through the lookup in writeBleData.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Set by connect from connectGatt; closeGatt(true) closes it and sets it to null, while
     * closeGatt(false) only disconnects and keeps the object.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Lets scanLeDevice(true) ignore a start request while a scan is already running; a stop
     * request clears it whether or not a scan was running.
     */
    private boolean mScanning = false;
    private ArrayList<ScannedDevice> mScanResults = new ArrayList<>();

    /**
     * connect clears this name, the GATT connect callback sets it from the device's advertised
     * name, and a 0x32 reply overwrites it; it is passed to queryBoxName and saved in preferences
     * after an add.
     */
    private String yunboxName = null;

    /**
     * Registered with the shared BLE tool in initViews; both callbacks post their view changes
     * with runOnUiThread, so they behave the same whatever thread the tool calls them from.
     */
    private IYunBoxLisnner mIYunBoxLisnner = new IYunBoxLisnner() {
        // Handles the tool's reply to an add (code 0x30) or a delete (code 0x31), where state 0
        // means success; the result is echoed back through reportResult with 1 for success and 0
        // for failure.
        @Override
        public void bt_yunbox_state(final int code, final int state) {
            // The loading spinner shown when the add started is hidden for every code, including
            // codes other than 0x30 and 0x31, which change nothing else.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadView.setVisibility(View.GONE);
                    loadTxt.setVisibility(View.GONE);
                    if (code == 0x30) {
                        // Clearing adding stops MSG_POLL_STATUS from rescheduling pollStatus,
                        // whatever the add result is.
                        adding = false;
                        if (state == 0) {
                            ToastUtils.Companion.showToast(context, "添加成功", Gravity.CENTER);
                            // Preference key "yunbox_name_" plus the session deviceId; initViews
                            // reads it back and shows the name only when it is exactly 14
                            // characters long.
                            app.getSpHelper().put("yunbox_name_" + app.session.deviceId, yunboxName);
                            rel_yunbox_info.setVisibility(View.VISIBLE);
                            lin_yunbox_add.setVisibility(View.GONE);
                            rel_version_info.setVisibility(View.GONE);
                            txt_yunbox_name.setText(yunboxName);
                            // deviceType 21 is the value initViews tests to show the box-info
                            // panel on the next launch; the stored user record is updated only
                            // while the session is connected.
                            if (app.session.deviceType != 21) {
                                app.session.deviceType = 21;
                                if (app.session.connected) {
                                    app.getDbHelper().updateUser(app.session.userName, app.session.loginId, null, null, null, null, false, 0, app.session.deviceId, 10000
                                            , null, null, null, String.valueOf(app.session.deviceType), null, null);
                                }
                            }

                            // Status is refreshed before the success is reported, so the tool
                            // holds the new box state when reportResult(0x30, 1) goes out.
                            app.getBleTools().refreshStatus();
                            app.getBleTools().reportResult(0x30, 1);

                        } else {
                            ToastUtils.Companion.showToast(context, "添加失败", Gravity.CENTER);
                            txt_yunbox_name.setText(yunboxName + ":添加失败");
                            app.getBleTools().reportResult(0x30, 0);
                        }
                    } else if (code == 0x31) {
                        if (state == 0) {
                            ToastUtils.Companion.showToast(context, "删除成功", Gravity.CENTER);
                            // The literal text "null" is stored rather than an empty string; at 4
                            // characters it fails initViews' 14-character check, so if deviceType
                            // is still 21 the screen shows "null" and polls.
                            app.getSpHelper().put("yunbox_name_" + app.session.deviceId, "null");
                            rel_yunbox_info.setVisibility(View.GONE);
                            lin_yunbox_add.setVisibility(View.VISIBLE);
                            rel_version_info.setVisibility(View.VISIBLE);
                            app.getBleTools().refreshStatus();
                            app.getBleTools().reportResult(0x31, 1);

                        } else {
                            ToastUtils.Companion.showToast(context, "删除失败", Gravity.CENTER);
                            app.getBleTools().reportResult(0x31, 0);
                        }
                    }
                }
            });
        }

        // Receives raw frames from the shared tool, where byte 2 is the method and byte 3 is the
        // payload length; only method 0x32, which carries the box name, is handled.
        @Override
        public void bt_yunbox_data_rcv(final byte[] bytes) {
            // Frames shorter than 4 bytes have no method and length bytes, so they are dropped
            // before any index is read.
            if (bytes == null || bytes.length < 4) {
                return;
            }
            if ((bytes[2] & 0xff) == 0x32) {
                final byte len = bytes[3];
                // len is a signed byte, so lengths of 0x80 and above read as negative and are
                // rejected by len > 0; for example, an 18-byte frame accepts len up to 14 and
                // rejects 15.
                if (len > 0 && len <= bytes.length - 4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The copy runs inside the UI runnable, using the bytes and len
                            // captured from the callback.
                            byte[] name = new byte[len];
                            System.arraycopy(bytes, 4, name, 0, len);
                            yunboxName = ByteUtils.bytesToString(name, "utf-8");

                            LogUtils.info("xhd", "get_yunboxname= " + yunboxName + ",len = " + len);

                            // Only decoded names longer than 10 characters are used, and shorter
                            // or empty names are ignored; a 14-character name of the form "GPS_"
                            // plus 10 characters passes this check.
                            if (!TextUtils.isEmpty(yunboxName) && yunboxName.length() > 10) {
                                // While an add is in progress, this name reply completes it the
                                // same way as a 0x30 success, except that no reportResult is sent.
                                if (adding) {//添加
                                    ToastUtils.Companion.showToast(context, "添加成功", Gravity.CENTER);
                                    app.getSpHelper().put("yunbox_name_" + app.session.deviceId, yunboxName);
                                    rel_yunbox_info.setVisibility(View.VISIBLE);
                                    lin_yunbox_add.setVisibility(View.GONE);
                                    rel_version_info.setVisibility(View.GONE);
                                    txt_yunbox_name.setText(yunboxName);
                                    if (app.session.deviceType != 21) {
                                        app.session.deviceType = 21;
                                        if (app.session.connected) {
                                            app.getDbHelper().updateUser(app.session.userName, app.session.loginId, null, null, null, null, false, 0, app.session.deviceId, 10000
                                                    , null, null, null, String.valueOf(app.session.deviceType), null, null);
                                        }
                                    }

                                    app.getBleTools().refreshStatus();
                                }
                                // Whether or not an add was in progress, any name that passes the
                                // check is saved and shown, and adding is cleared, which ends the
                                // status polling.
                                adding = false;
                                app.getSpHelper().put("yunbox_name_" + app.session.deviceId, yunboxName);
                                txt_yunbox_name.setText(yunboxName);
                            }
                        }
                    });

                }
            }
        }
    };
    /**
     * The scan uses an empty filter list, so every advertiser is reported, and this callback picks
     * out the box by comparing names.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogUtils.info(TAG, "--new--onBatchScanResults---" + results == null ? "result == null" : results.toString());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtils.info(TAG, "--new--onScanFailed--errorCode-" + errorCode);
        }

        // For each named advertiser whose name matches deviceId, connect runs on the UI thread,
        // and connect stops the scan before it opens GATT.
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result == null) {
                return;
            }
            final BluetoothDevice device = result.getDevice();
            final ScanRecord scan = result.getScanRecord();
            // Advertisers without a name cannot match deviceId, so they are skipped before any
            // logging.
            if (device.getName() == null) {
                return;
            }
            if (matchesDeviceName(device.getName())) {
                LogUtils.info(TAG, "--new--onScanResult---" + (result == null ? "result == null" : result.toString()));
                LogUtils.info(TAG, "--new--onScanResult--scan--" + (scan == null ? "scan == null" : ByteUtils.bytesToHexUpper(scan.getBytes())));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connect(device.getAddress());
                    }
                });
            }
        }
    };
    /**
     * Set when the name query is sent, and cleared by a 0x30 result or by an accepted name reply;
     * MSG_POLL_STATUS keeps polling only while it is true.
     */
    private boolean adding = false;
    /**
     * Bound to the main looper, so every step below runs on the UI thread. Each reschedule removes
     * pending messages of the same kind first, which leaves at most one of each queued.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_SEND_BOX_ADD:
                    sendBoxAdd(app.session.userName, app.session.deviceId);
                    break;
                // The name query marks the add as in progress and schedules the first status poll
                // 12 s later; after that, polls repeat every 3 s (at 15 s, 18 s and so on) while
                // connected.
                case MSG_SEND_NAME_QUERY:
                    app.getBleTools().queryBoxName(yunboxName);
                    adding = true;
                    handler.removeMessages(MSG_POLL_STATUS);
                    handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 12000);
                    break;
                // If the shared tool is disconnected, it reconnects to the session's bluetoothMac
                // and checks again in 5 s; if connected with an add in progress, it polls every 3
                // s; otherwise the loop ends.
                case MSG_POLL_STATUS:
                    if (!app.getBleTools().isConnected()) {
                        app.getBleTools().connectDevice(app.session.bluetoothMac);
                        handler.removeMessages(MSG_POLL_STATUS);
                        handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 5000);

                    } else if (adding) {
                        //发查询
                        app.getBleTools().pollStatus();
                        handler.removeMessages(MSG_POLL_STATUS);
                        handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 3000);
                    } else {
                        handler.removeMessages(MSG_POLL_STATUS);
                    }
                    break;
                case MSG_POLL_IGNITION:
                    app.getBleTools().refreshStatus();
                    break;
            }
        }
    };

    /**
     * Compares without regard to case against deviceId, which stays "GPS_GPS" until the dialog or
     * a QR scan replaces it.
     */
    private boolean matchesDeviceName(String name) {
        return name != null && name.equalsIgnoreCase(deviceId);
    }

    /**
     * Builds a 17-byte add frame: AA 11 20 0C, then 6 BCD bytes of the user name, 6 BCD bytes of
     * the device ID and a checksum byte. It returns without sending when either input is null.
     */
    private void sendBoxAdd(String usename, String sn) {
        if (usename == null || sn == null) {
            LogUtils.i(TAG, "---sendBoxADD--is null--");
            return;
        }
        LogUtils.info(TAG, "---sendBoxADD:" + usename + ",mac_sn:" + sn);
        // Indexes 0 to 5 of each result are copied, so each conversion must yield at least 6
        // bytes.
        byte[] bytes = ByteUtils.digitsToBcd(usename, 6);
        byte[] bytes1 = ByteUtils.digitsToBcd(sn, 6);
        // The 0x0C length byte counts the 12 data bytes, 6 + 6, which sit between the 4-byte
        // header and the final checksum.
        int len = 17;
        byte[] dataBs = new byte[len];
        dataBs[0] = (byte) 0xAA;
        dataBs[1] = 0x11;
        dataBs[2] = 0x20;
        dataBs[3] = 0x0c;

        dataBs[4] = bytes[0];
        dataBs[5] = bytes[1];
        dataBs[6] = bytes[2];
        dataBs[7] = bytes[3];
        dataBs[8] = bytes[4];
        dataBs[9] = bytes[5];
        dataBs[10] = bytes1[0];
        dataBs[11] = bytes1[1];
        dataBs[12] = bytes1[2];
        dataBs[13] = bytes1[3];
        dataBs[14] = bytes1[4];
        dataBs[15] = bytes1[5];
        // This byte must be 0 because checksum sums all 17 bytes, this one included, before
        // sendPacket overwrites it; the header alone adds 0xAA + 0x11 + 0x20 + 0x0C = 231.
        dataBs[16] = 0;
        sendPacket(dataBs, len);
    }

    /**
     * Any running BLE scan is stopped before the camera screen opens; the scanned text comes back
     * through onActivityResult.
     */
    private void startQrScan() {
        scanLeDevice(false);
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setPrompt("将二维码/条码放入框内，即可自动扫描")//写扫描之后的提示文字
                .setOrientationLocked(false)
                .setCaptureActivity(QRcodeSanActivity.class)
                .initiateScan();
    }

    /**
     * Each dialog is created and given its listener once, then reused; its texts are set again on
     * every show.
     */
    private CustomDialog deleteDialog;
    private CustomDialog addDialog;

    /**
     * Opens a numeric input dialog; a confirmed ID starts the scan for the box, and the loading
     * views stay visible until mIYunBoxLisnner hides them.
     */
    private void showAddDialog() {
        if (addDialog == null) {
            addDialog = new CustomDialog(context);
            addDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onTextTitleClick() {

                }

                @Override
                public void onCancelClick() {
                    addDialog.dismiss();
                }

                @Override
                public void onConfirmClick() {
                    String id = addDialog.getInputText();
                    if (TextUtils.isEmpty(id)) {
                        ToastUtils.Companion.showToast(context, "设备号不能为空", Gravity.CENTER);
                        return;
                    } else {
                        // The ID must be exactly 10 characters after trimming; "GPS_" plus 10
                        // characters gives a 14-character name, the same length initViews expects
                        // of a stored box name.
                        if (id.trim().length() != 10) {
                            ToastUtils.Companion.showToast(context, "设备号格式不对", Gravity.CENTER);
                            return;
                        }
                    }
                    // deviceId must be set before the scan starts, because each scan result is
                    // matched against it.
                    deviceId = "GPS_" + id.trim();
                    scanLeDevice(true);
                    txt_msg.setText("添加中：" + deviceId);
                    loadView.setVisibility(View.VISIBLE);
                    loadTxt.setVisibility(View.VISIBLE);
                    addDialog.dismiss();
                }
            });
        }

        addDialog.setTitleColor(0, 1);
        addDialog.setDialogTitle("添加云盒");
        addDialog.setContentText("请输入云盒设备码");
        addDialog.setConfirmText("确定");
        addDialog.setCancelText("取消");
        addDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        addDialog.setInputVisible(true, "");
        // Any exception from show is caught and logged, so a failed show leaves the screen as it
        // was.
        try {
            if (!addDialog.isShowing()) {
                addDialog.show();
            }
        } catch (Exception e) {
            LogUtils.i("costom_dialog", "---bt dialog erorr---" + e.getMessage());
        }
    }

    /**
     * Confirming sends deleteBox through the shared tool; the outcome comes back to
     * mIYunBoxLisnner as code 0x31.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new CustomDialog(context);
            deleteDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onTextTitleClick() {

                }

                @Override
                public void onCancelClick() {
                    deleteDialog.dismiss();
                }

                @Override
                public void onConfirmClick() {
                    app.getBleTools().deleteBox();
                    deleteDialog.dismiss();
                }
            });
        }
        deleteDialog.setDialogTitle("删除云盒");
        deleteDialog.setContentText("是否删除智能云盒");
        deleteDialog.setConfirmText("确定");
        deleteDialog.setCancelText("取消");
        // Any exception from show is caught and dropped here without logging.
        try {
            if (!deleteDialog.isShowing()) {
                deleteDialog.show();
            }
        } catch (Exception e) {

        }
    }

    private LoadingView loadView;
    private TextView txt_yunbox_name;
    private RelativeLayout rel_yunbox_info;
    private LinearLayout lin_yunbox_add;
    /**
     * Scan target name; the dialog and the QR result replace it with "GPS_" followed by the
     * trimmed 10-character ID.
     */
    private String deviceId = "GPS_GPS";
    private Button btn_yunbox_add, btn_yunbox_del,btn_yunbox_add_qcord;

    /**
     * Binds views and click handlers, registers mIYunBoxLisnner with the shared tool, and chooses
     * the info panel or the add panel from deviceType. It needs context and app, so it must run
     * after onCreate assigns them.
     */
    private void initViews() {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        loadView = findViewById(R.id.load_view);
        txt_msg = findViewById(R.id.txt_msg);
        btn_yunbox_add = findViewById(R.id.btn_box_add);
        btn_yunbox_del = findViewById(R.id.btn_box_del);
        btn_yunbox_add_qcord = findViewById(R.id.btn_box_add_qcord);
        rel_yunbox_info = findViewById(R.id.rel_yunbox_info);
        lin_yunbox_add = findViewById(R.id.lin_yunbox_add);
        txt_yunbox_name = findViewById(R.id.txt_yunbox_name);
        txt_yunbox_updata = findViewById(R.id.txt_yunbox_updata);
        versonText = findViewById(R.id.zk_name);
        versonHiniText = findViewById(R.id.zk_name_hini);
        btn_yunbox_updata = findViewById(R.id.btn_box_update);
        loadTxt = findViewById(R.id.load_view_txt);
        // Both branches make the hint visible; only its text depends on supportsCloudBox.
        versonText.setText(app.getVersion());
        if (app.supportsCloudBox()) {
            versonHiniText.setVisibility(View.VISIBLE);
            versonHiniText.setText("该版本支持云盒,请添加云盒");
        } else {
            versonHiniText.setVisibility(View.VISIBLE);
            versonHiniText.setText("该版本不支持云盒,请升级版本");
        }
        rel_version_info = findViewById(R.id.rel_version_info);
        txt_yunbox_updata.setOnClickListener(this);
        TextView tv = findViewById(R.id.common_title);
        tv.setText("智能升级");
        findViewById(R.id.common_backicon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_yunbox_add.setOnClickListener(this);
        btn_yunbox_del.setOnClickListener(this);
        btn_yunbox_add_qcord.setOnClickListener(this);
        btn_yunbox_updata.setOnClickListener(this);
        app.getBleTools().setListener(mIYunBoxLisnner);

        // An empty string is returned when no name has been stored for this deviceId.
        String devname = app.getSpHelper().getString("yunbox_name_" + app.session.deviceId, "");

        if (app.session.deviceType == 21) {
            rel_yunbox_info.setVisibility(View.VISIBLE);
            lin_yunbox_add.setVisibility(View.GONE);
            rel_version_info.setVisibility(View.GONE);
            //YUNBOX长度为14
            LogUtils.info("xhd", "yunboxname_load = " + devname + ",len = " + devname.length());
            // A stored name that is empty, "null" or any length other than 14 is shown as "null",
            // and the shared tool is asked to poll status.
            if (TextUtils.isEmpty(devname) || devname.length() != 14) {
                txt_yunbox_name.setText("null");
                app.getBleTools().pollStatus();
            } else {
                txt_yunbox_name.setText(devname);
            }
        } else {
            rel_yunbox_info.setVisibility(View.GONE);
            lin_yunbox_add.setVisibility(View.VISIBLE);
            rel_version_info.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Gets the shared UpdateManage instance with the application context; checkUpdate and the
     * download path use it.
     */
    private void initUpdateManager() {//ota更新的类管理里
        updateManager = UpdateManage.getInstance(getApplicationContext());
    }

    /**
     * context and app are assigned before initViews because initViews reads both; yunBoxScreenOpen
     * stays true until onDestroy resets it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yun_box);
        ImmersionBar.with(this).init();
        context = this;
        app = (PhoneApplication) getApplication();
        app.yunBoxScreenOpen = true;
        initViews();
        initUpdateManager();

    }

    /**
     * Pending handler messages are removed first, so no delayed step such as an add frame or a
     * poll runs after the link and the shared tool have been shut down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // The GATT link is closed fully before the shared tool is released; yunBoxScreenOpen is set only
        // while this screen exists.
        closeGatt(true);
        app.getBleTools().release();
        app.yunBoxScreenOpen = false;
    }

    /**
     * When the shared tool is disconnected, a poll in 2 s reconnects it and a refresh follows at 6
     * s; when it is connected, only the refresh runs, at 2 s.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!app.getBleTools().isConnected()) {
            handler.removeMessages(MSG_POLL_STATUS);
            handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 2000);
            handler.removeMessages(MSG_POLL_IGNITION);
            handler.sendEmptyMessageDelayed(MSG_POLL_IGNITION, 6000);
        } else {
            handler.removeMessages(MSG_POLL_IGNITION);
            handler.sendEmptyMessageDelayed(MSG_POLL_IGNITION, 2000);
        }

    }

    /**
     * Only the LE scan is stopped on pause, so an open GATT link and any queued handler steps stay
     * active.
     */
    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
    }

    private TextView txt_yunbox_updata;
    private UpdateManage updateManager;
    private OtaController otaManager;
    private TextView versonText;
    private RelativeLayout rel_version_info;

    /**
     * Checks ignition and connection, then asks UpdateManage for a new version and drives the
     * progress dialog from its result codes. A confirmed update continues in
     * progressClickListener.
     */
    private void checkUpdate() {
        int ignition = app.getBleTools().ignitionState;

        // This check blocks only when headerCount is at least 1 and ignition is not 1, so with
        // headerCount 0 it passes, while checkVehicleIgnition returns false in that case.
        if (ignition != 1 && app.getBleTools().headerCount >= 1) {
            ToastUtils.Companion.showToast(app, "请先将车辆点火", Gravity.CENTER);
            return;
        }
        if (!app.session.connected || !app.getBleTools().isConnected()) {
            ToastUtils.Companion.showToast(app, "请先检查蓝牙连接或者设备是否绑定成功", Gravity.CENTER);
            return;
        }

        // The controller is created on first use and reused; onStopOTA releases it and sets it to
        // null, so the next check builds a new one.
        if (otaManager == null) otaManager = new OtaController(this);
        if (otaManager != null) {
            // The previous check's JSON is cleared before a new check; onStopOTA later reads this
            // field to find the downloaded file to delete.
            updateManager.updateJson = null;
            if (progressDialog == null) progressDialog = new ProgressDialogView(this);
            progressDialog.setTitle("检测中");
            progressDialog.setProgressState(-1, null);
            if (!progressDialog.isShowing()) progressDialog.show();
            // Code 0 means no update, 1 a new version, 2 still checking, and 6 is ignored; every
            // other code closes the dialog with an error toast. Every UI change is posted to the
            // UI thread.
            updateManager.checkUpdate(new UpdateManage.UPdateChekLissenner() {
                @Override
                public void updateChekResult(int codeType, String errorstr) {
                    switch (codeType) {
                        default:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    ToastUtils.Companion.showToast(app, "更新异常", Gravity.CENTER);
                                }
                            });

                            break;
                        case 0://不用更新
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    ToastUtils.Companion.showToast(app, "未检测到新版本", Gravity.CENTER);
                                }
                            });

                            break;
                        case 2:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setTitle("检测中");
                                    progressDialog.setProgressState(-1, null);
                                    if (!progressDialog.isShowing()) progressDialog.show();
                                }
                            });

                            break;
                        case 1:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setTitle("检测到新版本，确认升级");
                                    progressDialog.setProgressState(-1, null);
                                    progressDialog.updateButtons("确认");
                                    // dialogMode is a static field, so this value is shared by
                                    // every ProgressDialogView; it is set before the confirm
                                    // listener is attached.
                                    ProgressDialogView.dialogMode = 0;
                                    progressDialog.setClickListener(progressClickListener);
                                    if (!progressDialog.isShowing()) progressDialog.show();
                                }
                            });

                            break;
                        case 6:
                            break;
                    }
                }
            }, 2);
        }
    }

    private ProgressDialogView progressDialog;

    /**
     * Handles progress-dialog buttons: position 1 closes the dialog and finishes the activity,
     * position 0 switches the dialog to mode 2 with an upgrade button, and any other position
     * starts the download and the OTA.
     */
    private ProgressDialogView.ClickListenerInterface progressClickListener = new ProgressDialogView.ClickListenerInterface() {
        @Override
        public void onclik(int pos, String str) {
            if (pos == 1) {//取消
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
            } else if (pos == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setTitle("");
                        progressDialog.setProgressState(-2, null);
                        ProgressDialogView.dialogMode = 2;
                        progressDialog.updateButtons("升级");
                        if (!progressDialog.isShowing()) progressDialog.show();
                    }
                });

            } else {//其他
                // initOta runs before the download, followed by a 1 s sleep that blocks whichever
                // thread delivers this click.
                otaManager.initOta();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressDialog.setTitle("正在下载更新软件");
                progressDialog.setProgressState(-1, null);
                progressDialog.updateButtons(null);
                if (!progressDialog.isShowing()) progressDialog.show();
                // On state 1, msg is the downloaded file's path: it is set on the controller, the
                // thread waits 1.5 s, and the OTA starts. State -1 closes the dialog with a
                // failure toast.
                updateManager.download(new UpdateManage.UPdateLissenner() {
                    @Override
                    public void updateState(int state, String msg) {
                        if (state == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setTitle("下载成功,开始升级");
                                    progressDialog.setProgressState(-1, null);
                                    progressDialog.updateButtons(null);
                                    if (!progressDialog.isShowing()) progressDialog.show();
                                }
                            });

                            try {
                                // The path and the sleep run on the download callback's thread,
                                // not in the UI runnable above, so startOTA can begin before the
                                // dialog text changes.
                                otaManager.getBluetoothOption().setFilePath(msg);
                                Thread.sleep(1500);
                                otaManager.startOTA(upgradeCallback);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if (state == -1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setTitle("下载失败");
                                    progressDialog.setProgressState(-1, null);
                                    progressDialog.updateButtons(null);
                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    ToastUtils.Companion.showToast(app, "下载失败", Gravity.CENTER);
                                }
                            });

                        }
                    }
                }, 2);
            }
        }
    };

    /**
     * Receives OTA events from OtaController and mirrors them in the progress dialog; several
     * handlers create the dialog with the application context if none exists yet.
     */
    private IUpgradeCallback upgradeCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) progressDialog = new ProgressDialogView(app);
                    progressDialog.setTitle("开始固件更新");
                    progressDialog.updateButtons(null);
                    if (!progressDialog.isShowing()) progressDialog.show();
                }
            });

        }

        // Releases the controller and clears it, then after 5 s shows completion, refreshes the
        // version text and restarts status polling (2 s) and ignition refresh (5 s).
        @Override
        public void onStopOTA() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) progressDialog = new ProgressDialogView(app);
                    otaManager.release();
                    otaManager = null;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setTitle("更新完成");
                            ProgressDialogView.dialogMode = 1;
                            progressDialog.setProgressState(-3, null);
                            progressDialog.updateButtons("返回");
                            versonText.setText(app.getVersion());
                            versonHiniText.setText("该版本支持云盒,请添加云盒");
                            ToastUtils.Companion.showToast(app, "更新完成", Gravity.CENTER);
                            handler.removeMessages(MSG_POLL_STATUS);
                            handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 2000);
                            handler.removeMessages(MSG_POLL_IGNITION);
                            handler.sendEmptyMessageDelayed(MSG_POLL_IGNITION, 5000);
                        }
                    }, 5000);
                }
            });
            // The downloaded file for the reported yunbox_ota_version is deleted once OTA stops; this
            // runs on the callback thread, not the UI thread.
            if (UpdateManage.getInstance(app).updateJson != null) {
                String ota_version = UpdateManage.getInstance(app).updateJson.optString("yunbox_ota_version");
                if (!TextUtils.isEmpty(ota_version)) {
                    // The file is looked for in the Update folder under the parent of the external
                    // cache directory, named after the version string; only a regular file is
                    // deleted.
                    String path = app.getExternalCacheDir().getParent() + "/Update/" + ota_version;
                    File file = new File(path);
                    if (file.exists()) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelOTA() {

        }

        // Switches the dialog to mode 2 with a retry button and an error message; the click
        // listener set when the update was confirmed handles that retry.
        @Override
        public void onError(b_2 error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setTitle("");
                    ProgressDialogView.dialogMode = 2;
                    progressDialog.updateButtons("重新升级");
                    progressDialog.setProgressState(-4, "升级出错\n" +
                            "请不要解绑车辆，重新升级。\n" +
                            "若一直升级不成功，请断开空开电源30s后重新升级或联系客服");
                    if (!progressDialog.isShowing()) progressDialog.show();
                }
            });

        }

        @Override
        public void onNeedReconnect(String address, boolean isNewReconnectWay) {
        }

        // type 0 is shown as file verification and any other type as firmware upgrading; progress
        // is truncated to an int, so 42.9 appears as 42.
        @Override
        public void onProgress(int type, final float progress) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == progressDialog) {
                        progressDialog = new ProgressDialogView(app);
                    }
                    if (type == 0) {
                        progressDialog.setTitle("文件校验中");
                        progressDialog.updateButtons(null);
                        progressDialog.setProgressState((int) progress, null);
                        if (!progressDialog.isShowing()) progressDialog.show();
                    } else {
                        progressDialog.setTitle("固件升级中");
                        progressDialog.updateButtons(null);
                        progressDialog.setProgressState((int) progress, null);
                        if (!progressDialog.isShowing()) progressDialog.show();
                    }
                }
            });


        }
    };
    private TextView versonHiniText, loadTxt;
    private Button btn_yunbox_updata;

    /**
     * Adding by dialog or by QR needs cloud-box support and an ignition check, while deleting
     * needs neither.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_box_add_qcord:
                if (!app.supportsCloudBox()) {
                    ToastUtils.Companion.showToast(app, "中控版本不支持", Gravity.CENTER);
                    return;
                } else {
                    if (checkVehicleIgnition()) {
                        startQrScan();
                    }
                }
                break;
            case R.id.btn_box_add:
                if (!app.supportsCloudBox()) {
                    ToastUtils.Companion.showToast(app, "中控版本不支持", Gravity.CENTER);
                    return;
                } else {
                    if (checkVehicleIgnition()) {
                        showAddDialog();
                    }
                }
                break;
            case R.id.btn_box_del:
                showDeleteDialog();
                break;
            case R.id.btn_zhiling_05:
                sendBoxAdd(app.session.userName, app.session.deviceId);
                break;
            case R.id.btn_zhiling_03:
                app.getBleTools().queryBoxName(yunboxName);

                break;
            case R.id.txt_yunbox_updata:
                // Starts YunBtUpdateActivity with FLAG_ACTIVITY_NEW_TASK added to the intent.
                Intent intent = new Intent(context, YunBtUpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case R.id.btn_box_update:
                checkUpdate();
                break;

        }
    }

    /**
     * Returns true only when ignitionState is 1 and headerCount is at least 1. Otherwise it shows
     * a toast and schedules a status refresh in 600 ms, so a second tap reads fresh values.
     */
    private boolean checkVehicleIgnition() {

        int ignition = app.getBleTools().ignitionState;
        if (ignition == 1 && app.getBleTools().headerCount >= 1) {
            return true;
        }
        handler.removeMessages(MSG_POLL_IGNITION);
        handler.sendEmptyMessageDelayed(MSG_POLL_IGNITION, 600);

        ToastUtils.Companion.showToast(app, "请先将车辆点火", Gravity.CENTER);
        return false;
    }

    /**
     * 检查设备是否支持BLE
     *
     * @return 返回是否支持
     */
    private boolean isBleSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Set true when GATT connects and false on disconnect or closeGatt; it starts as true before
     * any connection and is only logged in the shown code.
     */
    private boolean connected = true;
    /**
     * Reset on each connect and on closeGatt, and set when a requested MTU of at least 50 is
     * confirmed.
     */
    private boolean mtuReady = false;

    /**
     * The link steps run in order: connect, discover services, enable notifications and schedule
     * the add frame, write descriptors, request an MTU of 128. Notifications from SERVICE_UUID
     * then go to parseResponse.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // On a new connection, the advertised name is taken as yunboxName, the scan is stopped and
        // service discovery starts on mBluetoothGatt, the field set by connect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.info(TAG, "status:" + status + ",newState:" + newState + ",address = " + gatt.getDevice().getAddress() + ",name = " + gatt.getDevice().getName());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.info(TAG, "连接GATT server");
                connected = true;
                mtuReady = false;

                yunboxName = gatt.getDevice().getName();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_msg.setText("云盒名称:" + yunboxName);
                    }
                });
                LogUtils.info(TAG, "连接GATT send BT_NAME = " + gatt.getDevice().getName());
                //停止扫描
                scanLeDevice(false);

                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.info(TAG, "---断开连接---");

                // A disconnect closes and releases the GATT object, and clearing both
                // characteristics makes the next write look them up from a fresh link.
                connected = false;
                closeGatt(true);
                notifyCharacteristic = null;
                writeCharacteristic = null;

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.info(TAG, "---GattServices--number----" + gatt.getServices().size());
                // Both characteristics are read fresh from this service; when the service is
                // missing, nothing is enabled and no add frame is scheduled.
                BluetoothGattService server = gatt.getService(SERVICE_UUID);
                if (server != null) {
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                    notifyCharacteristic = server
                            .getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                    writeCharacteristic = server
                            .getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                    if (notifyCharacteristic != null) {
                        // setCharacteristicNotification only enables delivery on this side, so the
                        // enable value is also written to each descriptor of the notify
                        // characteristic.
                        boolean success = gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        if (success) {
                            List<BluetoothGattDescriptor> descriptorList = notifyCharacteristic.getDescriptors();
                            if (descriptorList != null && descriptorList.size() > 0) {
                                for (BluetoothGattDescriptor descriptor : descriptorList) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                }
                            }
                        }
                        // The add frame is scheduled once the notify characteristic exists, even
                        // when enabling notifications failed; that failure only skips the
                        // descriptor writes.
                        handler.removeMessages(MSG_SEND_BOX_ADD);
                        handler.sendEmptyMessageDelayed(MSG_SEND_BOX_ADD, 900);

                    }
                } else {
                    LogUtils.info(TAG, "---UUID server is null----");
                }
            } else {
                LogUtils.info(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }


        // Null gatt, device or characteristic values end the callback early; only values from
        // SERVICE_UUID reach parseResponse, and others are just logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (gatt == null) {
                return;
            }
            if (gatt.getDevice() == null) {
                return;
            }
            if (characteristic == null) {
                return;
            }

            final UUID characteristicUuid = characteristic.getUuid();
            final byte[] val = characteristic.getValue();
            UUID sUUID = null;
            BluetoothGattService mBluetoothGattService = characteristic.getService();
            if (mBluetoothGattService != null) {
                sUUID = mBluetoothGattService.getUuid();
            }
            LogUtils.info(TAG, "-----onCharacteristicChanged: getValue=" + ByteUtils.bytesToHex(val)
                    + ",serviceUUID = " + sUUID + ",characteristicUUID = " + characteristicUuid);
            if (sUUID != null && sUUID.equals(SERVICE_UUID)) {
                parseResponse(val);

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

        }


        // A successful descriptor write on a link that has the box service leads to an MTU request
        // of 128.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (gatt == null) {
                return;
            }
            LogUtils.info(TAG, "onDescriptorWrite: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt.getService(SERVICE_UUID) != null) {
                    gatt.requestMtu(128);
                }
            }
        }

        // Status 0 is GATT_SUCCESS; mtuReady is set only when that status comes with an MTU of 50
        // or more.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.info(TAG, "-----onMtuChanged: name = " + gatt.getDevice().getName()
                    + ",mtu = " + mtu + ",state = " + status);
            if (status == 0 && mtu >= 50) {
                mtuReady = true;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtils.info(TAG, "onReadRemoteRssi: " + status);
        }
    };

    /**
     * When closeFully is true, it disconnects, closes and releases the GATT object; when false, it
     * only disconnects, leaving the object for the disconnect callback to close. With no GATT
     * object, it returns before changing connected.
     */
    private void closeGatt(boolean closeFully) {
        LogUtils.info(TAG, "---close----" + connected + ",mBluetoothGatt = " + (mBluetoothGatt == null ? "null null" : "ok ok ") +",isscann = "+closeFully);
        mtuReady = false;
        if (mBluetoothGatt == null) {
            return;
        }
        if (closeFully) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        } else {
            mBluetoothGatt.disconnect();
        }
        connected = false;

    }

    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * 把发送的包数据加校验后通过蓝牙发送数据
     */
    private void sendPacket(byte[] message, int len) {
        // The checksum is the low 8 bits of the sum of all len bytes; for example, a sum of 0x3A7
        // leaves 0xA7 in the last byte after the cast.
        message[len - 1] = (byte) checksum(message, len);
        writeBleData(message);
    }

    /**
     * 校验
     *
     * @param len     合并后，总的字节数len
     */
    private int checksum(byte[] message, int len) {
        // The int sum is not reduced here; sendPacket truncates it to a byte, and the last byte
        // still holds its 0 placeholder when the sum is taken.
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += message[i] & 0xFF;
        }
        return sum;
    }

    /**
     * Returns false when Bluetooth is off, the adapter is null or the address is empty. Otherwise
     * it stops the scan, clears yunboxName and starts a direct connection (autoConnect false);
     * true means only that the attempt started.
     */
    public boolean connect(final String address) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        LogUtils.info(TAG, "连接" + " box" + address);
        //停止扫描
        scanLeDevice(false);
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            LogUtils.info(TAG, "BluetoothAdapter不能初始化 or 未知 address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtils.i(TAG, "设备没找到，不能连接");
            return false;
        }
        yunboxName = null;
        mBluetoothGatt = device.connectGatt(context, false, gattCallback);
        LogUtils.info(TAG, "开始连接");

        return true;
    }

    /**
     * Starts or stops an LE scan; for both requests it first checks for BLE support and shows a
     * toast when the device has none. A start request also needs Bluetooth to be enabled and the
     * adapter to exist.
     */
    public void scanLeDevice(boolean enable) {
        LogUtils.info(TAG, "---scanLeDevice---enable = " + enable + ",mScanning = " + mScanning);
        if (enable && (!BluetoothAdapter.getDefaultAdapter().isEnabled() || mBluetoothAdapter == null)) {

            LogUtils.i(TAG, "---scanLeDevice---isEnabled = false");
            return;
        }

        if (!isBleSupported()) {
            LogUtils.i(TAG, "-------no----BLEBluetooth-------------");
            Toast.makeText(context, "该设备不支持BLE蓝牙通讯", Toast.LENGTH_SHORT).show();
            return;
        }

        if (enable) {
            // A start request while a scan is already running is ignored, so only one scan
            // callback is registered at a time.
            if (mScanning) {
                return;
            }
            mScanResults.clear();
            mScanning = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The empty filter list reports every advertiser; scanCallback does the name
                // matching.
                List<ScanFilter> filters = new ArrayList<>();
                new ScanFilter.Builder();
                BluetoothLeScanner mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                mBluetoothAdapter.getBluetoothLeAdvertiser();
                ScanSettings settings = new ScanSettings.Builder().build();
                if (mLEScanner != null) {
                    mLEScanner.startScan(filters, settings, scanCallback);
                }
            }
        } else {
            // mScanning is cleared before stopScan, and stopScan is skipped when the adapter
            // returns no scanner.
            mScanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                BluetoothLeScanner mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (mLEScanner != null)
                    mLEScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * Returns false when the write characteristic cannot be found or there is no GATT object; true
     * only means writeCharacteristic accepted the request, not that the box received it.
     */
    public boolean writeBleData(byte[] bytes) {
        LogUtils.info(TAG, "----writeBleThread---" + ByteUtils.bytesToHex(bytes));
        boolean b = false;

        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(bytes);
            b = writeGattCharacteristic(writeCharacteristic);
        } else {
            LogUtils.i(TAG, "-----writeBleThread is null---");
            // The service lookup can only work after service discovery has run on the current
            // link.
            if (mBluetoothGatt != null && mBluetoothGatt.getService(SERVICE_UUID) != null) {
                writeCharacteristic = mBluetoothGatt.getService(SERVICE_UUID).getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            }
            if (writeCharacteristic != null) {
                writeCharacteristic.setValue(bytes);
                b = writeGattCharacteristic(writeCharacteristic);
            }
        }
        return b;
    }

    private boolean writeGattCharacteristic(BluetoothGattCharacteristic characteristic) {//实际写数据的方法
        if (mBluetoothGatt == null) {
            LogUtils.i(TAG, "---writeCharacteristicWrite---BluetoothAdapter not initialized");
            return false;
        }

        boolean writeCharacteristic = mBluetoothGatt.writeCharacteristic(characteristic);
        LogUtils.info(TAG, "BluetoothAdapter_writeCharacteristic = " + writeCharacteristic);

        return writeCharacteristic;
    }

    /**
     * Reads frames of the form AA 11, then a method byte, a length byte and the payload; only
     * method 0x05 is handled, and it always ends the direct link.
     */
    private void parseResponse(byte[] value) {
        if (value == null || value.length < 4) {
            return;
        }
        LogUtils.info(TAG, "---ProtocolPaserBox----" + ByteUtils.bytesToHex(value));
        short header = (short) (value[0] & 0xff);
        short service = (short) (value[1] & 0xff);
        if (header == 0xaa && service == 0x11) {
            final short method = (short) (value[2] & 0xff);
            final short length = (short) (value[3] & 0xff);
            if (method == 0x05) {
                // length counts the payload including one trailing byte, which is left out of the
                // copy; with length 21, 20 bytes are copied, so the frame must be at least 24
                // bytes long or the link is dropped.
                if (length < 1 || length - 1 > value.length - 4) {
                    closeGatt(false);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] value1 = new byte[length - 1];
                        System.arraycopy(value, 4, value1, 0, length - 1);
                        String iccid = ByteUtils.bytesToString(value1, "utf-8");
                        LogUtils.info(TAG, "------iccid-----" + (TextUtils.isEmpty(iccid) ? "----is null----" : iccid));
                        // A non-empty payload counts as success and schedules the name query on
                        // the shared tool in 500 ms; an empty one shows the failure text.
                        if (!TextUtils.isEmpty(iccid)) {
                            ToastUtils.Companion.showToast(context, "云盒鉴权成功", Gravity.CENTER);
                            handler.removeMessages(MSG_SEND_NAME_QUERY);
                            handler.sendEmptyMessageDelayed(MSG_SEND_NAME_QUERY, 500);
                        } else {
                            txt_msg.setText("云盒鉴权失败");
                            ToastUtils.Companion.showToast(context, "云盒鉴权失败", Gravity.CENTER);
                        }
                    }
                });
                // This disconnect runs straight away, before the UI runnable above; the disconnect
                // callback that follows then closes the GATT object fully.
                closeGatt(false);
            }
        }
    }

    /**
     * A scanner result with null contents, such as a cancelled scan, does nothing. Scanned text is
     * checked by the same 10-character rule as the dialog and starts the same scan, and results
     * not from the scanner go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {//接收到返回值
            if (intentResult.getContents() != null) {
                String id = intentResult.getContents();
                if (TextUtils.isEmpty(id)) {
                    ToastUtils.Companion.showToast(context, "设备号不能为空", Gravity.CENTER);
                    return;
                } else {
                    if (id.trim().length() != 10) {
                        ToastUtils.Companion.showToast(context, "设备号格式不对", Gravity.CENTER);
                        return;
                    }
                }
                deviceId = "GPS_" + id.trim();
                scanLeDevice(true);
                txt_msg.setText("添加中：" + deviceId);
                loadView.setVisibility(View.VISIBLE);
                loadTxt.setVisibility(View.VISIBLE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
