/*
 * Manages one BLE link to a vehicle device. It scans, connects over GATT, finds the service
 * characteristics, authenticates with the session user name, and then exchanges frames that start
 * with 0xAA 0x7D. Outgoing frames go through sendData into a queue that SendThread writes out one
 * at a time, 400 ms apart. Incoming notifications go from gattCallback to parseProtocol, which
 * updates the public fields, the application session and the preferences, and then notifies the
 * registered listeners. A main-looper Handler runs the delayed steps: authentication after
 * discovery, then the heartbeat timer, keepalive, info query and status polls, and the reconnect
 * or rescan retries after a disconnect. authState gates most commands, and otaNotify moves writes
 * onto the OTA characteristic.
 */
package com.jaltato.huodicar.ble;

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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.activitys.OTAToolsActivity;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.IBleDateCallback;
import com.jaltato.huodicar.interfaces.IYiBiaoLisnner;
import com.jaltato.huodicar.interfaces.IYunBoxLisnner;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.update.OtaController;
import com.jaltato.huodicar.utils.ByteUtils;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.utils.TimeUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Permission lint is switched off for the whole class. Only connectDevice and scanWithListener
 * check hasBluetoothPermissions, so every other entry point relies on the caller already holding
 * the Bluetooth permissions.
 */
@SuppressLint("MissingPermission")
public class BleCTools {
    public static final boolean DEBUG_ENABLED = false;
    /**
     * deviceName is reset to this value on disconnect and in closeConnection. MSG_RESOLVE_NAME
     * fills the name in again only while deviceName is empty.
     */
    public static final String EMPTY_NAME = "";
    /**
     * Code that sendNaviInfo sends when the direction state is 9 or has no entry in its switch.
     */
    private static final int DEFAULT_NAVI_CODE = 25;
    /**
     * Created lazily by getInstance with the first context it is given. destroy sets it back to
     * null, so the next getInstance call builds a fresh object with a new handler state.
     */
    private static BleCTools instance;
    /**
     * The what codes for the handler below. Each one runs a single delayed step, and most senders
     * remove any queued copy first, so only one of each is pending. Code 2 has no case in
     * dispatchMessage and falls through to default.
     */
    private static final int MSG_AUTHENTICATE = 1;
    private static final int MSG_RESERVED_2 = 2;
    private static final int MSG_SCAN_TIMEOUT = 3;
    private static final int MSG_CONNECT_DEVICE = 4;
    private static final int MSG_START_SCAN = 5;
    private static final int MSG_SEND_QUERY = 6;
    private static final int MSG_BIND_STATE = 7;
    private static final int MSG_SEND_KEEPALIVE = 8;
    private static final int MSG_CHECK_ADAPTER = 9;
    private static final int MSG_RESOLVE_NAME = 10;
    private static final int MSG_QUERY_INFO = 11;
    private static final int MSG_POLL_STATUS = 12;
    private static final int MSG_CONNECT_HID = 13;
    private static final int MSG_START_TIMER = 14;
    /**
     * Scan auto-connect needs an rssi at or above this value. For example, a result at -60 passes
     * and one at -70 does not. A device that matches the bound MAC is connected whatever its rssi.
     */
    public static final int RSSI_THRESHOLD = -68;
    public static final int RSSI_THRESHOLD_LOW = -78;
    public static final UUID UUID_ALT_SERVICE_1 = UUID.fromString("c5ee17e9-dff5-4ed0-a6c7-437dc1dc4d8f");
    public static final UUID UUID_ALT_SERVICE_2 = UUID.fromString("2891f364-c365-4328-8549-77a26abef6ac");
    public static final UUID UUID_ALT_SERVICE_3 = UUID.fromString("e210b057-ed5e-4f04-9f52-114dbb0fedd9");
    public static final UUID UUID_ALT_SERVICE_4 = UUID.fromString("fb261372-700a-4dba-b4af-d7b84b5706fb");
    public static final UUID UUID_ALT_SERVICE_5 = UUID.fromString("f70332ae-69aa-4013-a64e-28060f2110c4");
    /**
     * Notifications from a characteristic in this service go to otaListener instead of
     * parseProtocol. enableOtaNotify and writeOta look up their read and write characteristics in
     * this service.
     */
    public static final UUID UUID_OTA_SERVICE = UUID.fromString("3612c8c1-d755-4fbd-88cc-d49d36b38829");
    /**
     * The same characteristic UUID serves as the command write target in UUID_MAIN_SERVICE and as
     * the OTA data target in UUID_OTA_SERVICE.
     */
    public static UUID UUID_WRITE_CHAR = UUID.fromString("c411edac-a9ad-454a-aa14-245aadf9dbe6");
    // receives the data delivered through notifications
    public static UUID UUID_READ_CHAR = UUID.fromString("2a40d464-8167-4669-bd0d-57c515a5782b");
    /**
     * onServicesDiscovered needs this service to take the notify and write characteristics and to
     * schedule authentication. writeBleThread also looks its write characteristic up here again
     * when the cached one is null.
     */
    public static final UUID UUID_MAIN_SERVICE = UUID.fromString("475651fe-7236-48ca-ae00-694104a01b1d");
    /**
     * Holds the status read characteristic and a second write characteristic. readBleEba2 and
     * writeBleEba fall back to looking them up here when discovery did not cache them.
     */
    public static final UUID UUID_EBA_SERVICE = UUID.fromString("c3bf1787-5427-435b-886d-cc3569f9b8ae");
    public static UUID UUID_EBA_WRITE_CHAR = UUID.fromString("d199208f-46d0-47bc-a9ad-42f4f1970717");
    // has to be read actively
    public static UUID UUID_EBA_READ_CHAR = UUID.fromString("df194af2-70a0-4c8c-b9f7-c6a776f0c027");
    // bt device name prefix
    public static String NAME_PREFIX_A = "EM-BT2-A";
    public static String NAME_PREFIX_B = "EM-BT2-B";
    public static String NAME_PREFIX_C = "EM-BT2-C";
    public static String NAME_PREFIX_D = "EM-BT2-D";
    /**
     * When non-empty, matchesDeviceName also requires the name to end with this suffix. onEvent's
     * first-bind branch for state 2 sends bind type 2 only while it is set.
     */
    public static String NAME_SUFFIX = null;
    public static String BT_NAME_MARK = "EM-BT2-";
    public static String NAME_TAG_A = "EM-BT2-";
    public static String NAME_TAG_B = "-ble";
    /**
     * Each of these slots holds one listener, replaced by its setter and cleared by its clear
     * method. Callers check for null before every use, so an empty slot just drops the event.
     */
    private IBleDateCallback bleDateCallback;
    private IYiBiaoLisnner yiBiaoListener;
    private IYunBoxLisnner yunBoxListener;
    private BTUPDateLissenner btUpdateListener;
    private OTALissener otaListener;
    /**
     * Address given to the last connectDevice call. It is set to null when the device is rejected
     * or unbound. A MSG_CONNECT_DEVICE message without an address reconnects to it, and onEvent
     * stores it as the bound MAC once authentication succeeds.
     */
    public String currentAddress;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created by startSendThread and dropped by resetSendState. sendData starts a new one whenever
     * this is null.
     */
    private SendThread sendThread;
    /**
     * Heartbeat timer from startTimer. cancelTimer nulls both fields so that the next startTimer
     * can schedule again.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Replaced on each connectDevice call. closeConnection(true) closes and nulls it.
     * closeConnection(false) and disconnect only disconnect, and keep the object until the next
     * connectDevice closes it.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Cached in onServicesDiscovered and set to null on disconnect. writeBleThread looks it up
     * again if it is missing.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * OTA data write target, cached by enableOtaNotify and refreshed by writeOta after repeated
     * failures. clearOtaListener and disconnect clear it.
     */
    private BluetoothGattCharacteristic otaWriteCharacteristic;
    private BluetoothGattCharacteristic ebaWriteCharacteristic;
    private BleLissenner_jxs jxsListener;
    private BluetoothGattCharacteristic ebaReadCharacteristic;
    private BleNetLissenner netListener;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Device from the last scan match or connectDevice call, or from the gatt when a connection
     * comes up without one. It is cleared when the link drops, and its name feeds deviceName.
     */
    public BluetoothDevice connectedDevice;
    /**
     * Set to connectedDevice when a disconnect happens with autoPairing on. MSG_CONNECT_HID falls
     * back to it when connectedDevice is already null.
     */
    public BluetoothDevice pendingDevice;
    private String deviceName = EMPTY_NAME;
    private boolean scanning = false;
    /**
     * -1 until the device answers authentication. onEvent then sets 0, 1, 2 or 3 from the reply's
     * state. Most senders require 1, sendBindState requires 2 unless the type is 1, and any
     * disconnect or close sets it back to -1.
     */
    public int authState = -1;
    /**
     * Addresses that answered authentication with state 2 while another MAC was bound. The legacy
     * scan callback skips them, and event 7 with state 1 clears the list.
     */
    private ArrayList<String> ignoredAddresses = new ArrayList<String>();
    private HashMap<String, BleLissenner> bleListeners = new HashMap<>();
    /**
     * Devices shown to btUpdateListener. scanLeDevice clears the list each time a scan starts. The
     * newer scan callback removes duplicates by name, the legacy one by contains.
     */
    public ArrayList<ScannedDevice> scanResults = new ArrayList<>();
    /**
     * When true, a disconnect schedules a reconnect: after 10 s, or after 1 s when the link had
     * been up and the session is bound and not a sub user.
     */
    public boolean autoPairing = false;
    public String deviceSerial = null;
    /**
     * Consecutive failed queued writes. SendThread resets it on any success. At 15 it clears the
     * queue and closes the connection.
     */
    public int sendFailCount = 0;
    /**
     * True from STATE_CONNECTED until disconnect or close. sendData drops every frame while it is
     * false, and isConnected returns it.
     */
    private boolean gattConnected = false;
    /**
     * Becomes true once an MTU of at least 50 is granted. Until then, each accepted status read
     * requests an MTU of 128 again.
     */
    private boolean mtuNegotiated = false;
    /**
     * These switches mirror bits of the 178 header frame and are written to preferences when they
     * change. sendDistanceAuto also sets some of them locally.
     */
    public int distanceAutoSwitch = 0;
    public int limitSpeechSwitch = 0;
    public int btVoiceSwitch = 1;
    public int btToneSwitch = 1;
    public int jingyingshefangSwitch = 1;
    public int beepSwitch = 1;
    public int beterryType = 0;             // 0..2 without, 3..5 with bit 4 of the flags byte
    public int batteryLevel = 0;
    /**
     * Decoded from bytes 5..7 of a header frame, divided by ten.
     */
    public int distanceMeters = 0;
    public float sensorValue = 0;
    /**
     * Set to the low seven bits of header byte 8 only when bit 7 of that byte is set, and to -1
     * otherwise.
     */
    public float sensorRatio = -1;
    public int statusCodeA = -1;
    public int statusCodeB = -1;
    /**
     * Copy of the first 15 bytes of the last accepted status read. getStatusValue decodes it.
     * MSG_QUERY_INFO checks byte 0 for 0x14, and closeConnection zeroes the whole array.
     */
    public byte[] statusBytes = new byte[15];
    public byte[] deviceInfoBytes = new byte[15];
    /**
     * Only the first ten bytes are written, by a 189 frame, and the array is then passed to each
     * listener's getdate.
     */
    public byte[] nameBytes = new byte[25];
    /**
     * Receives the payload of a 193 frame. Frames claiming more than 30 bytes are dropped, and
     * bytes past the received count keep values from earlier frames.
     */
    public byte[] jxsBytes = new byte[30];
    /**
     * Set by a valid status read. It stops the MSG_POLL_STATUS retries and is cleared on connect,
     * disconnect and close.
     */
    public boolean responseReceived = false;
    /**
     * Counts unanswered status polls. It returns to 0 only when a poll finds responseReceived set.
     */
    private int resendCount = 0;
    /**
     * setVoiceMode sets it with type 1 and clears it with type 26. A 180 frame notifies listeners
     * only while it is true.
     */
    public boolean voiceEnabled = false;
    public int workMode = 0;                // 1 keeps the link open when MainActivity is destroyed

    // processes the delayed work of the connection
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Uses the session user name. sendAuthentication itself drops calls that come
                // within 800 ms of the last one it sent.
                case MSG_AUTHENTICATE:
                    sendAuthentication(application.session.userName);
                    break;
                case MSG_SCAN_TIMEOUT:
                    scanLeDevice(false);
                    break;
                // Messages posted with sendEmptyMessageDelayed carry no obj, so reconnect retries
                // after a disconnect fall back to currentAddress.
                case MSG_CONNECT_DEVICE: {
                    String bltAddress = (String) msg.obj;
                    if (TextUtils.isEmpty(bltAddress)) {
                        connectDevice(currentAddress);
                    } else {
                        connectDevice(bltAddress);
                    }
                    break;
                }
                case MSG_START_SCAN:
                    scanLeDevice(true);
                    break;
                case MSG_SEND_QUERY:
                    refreshStatus();
                    break;
                // Empty messages have arg1 0, so the 50 ms post from onEvent sends bind type 1.
                // Only the first-bind path posts arg1 2.
                case MSG_BIND_STATE:
                    if (msg.arg1 == 2) {
                        sendBindState(application.session.userName, 2);
                    } else {
                        sendBindState(application.session.userName, 1);
                    }
                    break;
                // Same command as the heartbeat, with payload 1 or 2 instead of 0. onEvent posts
                // an empty message, so payload 1 is the one sent after authentication.
                case MSG_SEND_KEEPALIVE:
                    if (msg.arg1 == 2) {
                        sendData(new byte[]{-86, 125, 2, 1, 2});
                    } else {
                        sendData(new byte[]{-86, 125, 2, 1, 1});
                    }
                    break;
                case MSG_CHECK_ADAPTER:
                    BluetoothAdapter.getDefaultAdapter().isEnabled();
                    break;
                case MSG_RESOLVE_NAME:
                    // the device may be null, so the name is resolved later
                    if (connectedDevice != null && TextUtils.isEmpty(deviceName)) {
                        deviceName = connectedDevice.getName();
                    }
                    break;
                // Syncs the clock first. In device mode 1 it asks for the ICCID (13,1) and IMEI
                // (13,2) when the session value is empty or shorter than ten characters; the
                // answers come back as 184 frames. When status byte 0 is 0x14, it also asks for
                // the three 13,x values through sendSmartSwitch, which has no authState check.
                case MSG_QUERY_INFO:
                    sendTimeSync();
                    if (application.getDeviceMode() == 1) {
                        // request ICCID
                        if (TextUtils.isEmpty(application.session.iccid) || application.session.iccid.length() < 10) {
                            sendEventState(13, 1);
                        }
                        // request IMEI
                        if (TextUtils.isEmpty(application.session.imei) || application.session.imei.length() < 10) {
                            sendEventState(13, 2);
                        }
                    }
                    if (statusBytes[0] == 0x14) {
                        sendSmartSwitch(13, 1);
                        sendSmartSwitch(13, 2);
                        sendSmartSwitch(13, 3);
                    }
                    break;
                // Retries the status read every second until onCharacteristicRead sets
                // responseReceived. For example, the first poll runs 100 ms after discovery, and
                // the counter then reaches 5 on the fifth unanswered poll, which stops the
                // rescheduling. Because the counter is reset only when a response is seen, a later
                // trigger after five misses reads once and does not reschedule.
                case MSG_POLL_STATUS:
                    if (!responseReceived) {
                        if (isConnected()) readBleEba2();
                        if (++resendCount < 5) {
                            handler.removeMessages(MSG_POLL_STATUS);
                            handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 1000L);
                        }
                    } else {
                        resendCount = 0;
                    }
                    break;
                // Prefers the connected device and falls back to the device saved by the last
                // auto-pairing disconnect.
                case MSG_CONNECT_HID:
                    if (connectedDevice != null) connectHid(connectedDevice);
                    else connectHid(pendingDevice);
                    break;
                case MSG_START_TIMER:
                    startTimer();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Scan callback used below Lollipop. A matching device is added once, then connected directly
     * unless it is in ignoredAddresses. With no bound MAC any match is taken, otherwise only the
     * bound address.
     */
    private BluetoothAdapter.LeScanCallback legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            LogUtils.info("", "----mLeScanCallback-----name:" + (name == null ? "null" : name.trim()) + ",rssi:" + rssi + ",address:" + device.getAddress());
            if (matchesDeviceName(device.getName())) {
                ScannedDevice info = new ScannedDevice(device, rssi);
                if (!scanResults.contains(info)) {
                    scanResults.add(info);
                    if (btUpdateListener != null) {
                        btUpdateListener.scanndevices(scanResults);
                    }
                }
                // Any address rejected earlier by onEvent during binding is never reconnected from
                // this callback.
                boolean isConnect = true;
                for (String str : ignoredAddresses) {
                    if (str.equals(device.getAddress())) {
                        isConnect = false;
                        break;
                    }
                }
                LogUtils.info("", "----mLeScanCallback-----isConnect---" + isConnect);
                if (isConnect) {
                    if (TextUtils.isEmpty(application.session.bluetoothMac)) {
                        connectedDevice = device;
                        scanLeDevice(false);
                        connectDevice(connectedDevice.getAddress());
                    } else if (application.session.bluetoothMac.equalsIgnoreCase(device.getAddress())) {
                        connectedDevice = device;
                        scanLeDevice(false);
                        connectDevice(connectedDevice.getAddress());
                    } else {
                        return;
                    }
                }
            }
        }
    };
    /**
     * Scan callback used on Lollipop and later. Batch results and failures are only logged.
     * onScanResult updates the list and decides whether to auto-connect.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogUtils.info("", "--new--onBatchScanResults---" + (results == null ? "result == null" : results.toString()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtils.info("", "--new--onScanFailed--errorCode-" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result != null) {
                BluetoothDevice device = result.getDevice();
                ScanRecord scan = result.getScanRecord();
                if (device.getName() != null) {
                    if (matchesDeviceName(device.getName())) {
                        LogUtils.info("", "--new--onScanResult---" + (result == null ? "result == null" : result.toString()));
                        LogUtils.info("", "--new--onScanResult--scan--" + (scan == null ? "scan == null" : ByteUtils.bytesToHexUpper(scan.getBytes())));
                    }
                }
                // Sub-user mode skips addresses listed in subUserNames. Entries are matched by
                // name, case-insensitively, and a match only refreshes its rssi, so two devices
                // with the same name share one entry.
                if (matchesDeviceName(device.getName())) {
                    if (application.subUserMode) {
                        for (String s : application.session.subUserNames) {
                            if (!TextUtils.isEmpty(device.getAddress()) && s.equals(device.getAddress()))
                                return;
                        }
                    }
                    boolean hasFind = false;
                    for (ScannedDevice find : scanResults) {
                        if (!TextUtils.isEmpty(find.device.getName()) && find.device.getName().equalsIgnoreCase(device.getName())) {
                            hasFind = true;
                            find.rssi = result.getRssi();
                        }
                    }
                    if (!hasFind) {
                        ScannedDevice info = new ScannedDevice(device, result.getRssi());
                        scanResults.add(info);
                    }
                    if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
                }
                // Auto-connect rules. With no bound MAC and a bound session, connect unless the
                // address is the parked naviAddress, then clear naviAddress. With no bound MAC and
                // no session, connect at rssi ≥ -68. A different MAC, or sub-user mode, connects
                // at rssi ≥ -68, but in a bound session only for sub users. The bound MAC connects
                // at any rssi. Nothing connects while the OTA tool screen runs.
                if (matchesDeviceName(device.getName())) {
                    // auto connect mode
                    if (!OTAToolsActivity.running) {
                        LogUtils.info("", "----mLeScanCallbackNew-----application.mUserInfo.mac---" + application.session.bluetoothMac + ",BT_NAME_Mark_EM = " + BT_NAME_MARK);
                        if (TextUtils.isEmpty(application.session.bluetoothMac)) {// first time to bind
                            if (application.session.connected) {
                                if (TextUtils.isEmpty(application.session.naviAddress) || !application.session.naviAddress.equals(device.getAddress())) {
                                    connectedDevice = device;
                                    scanLeDevice(false);
                                    connectDevice(connectedDevice.getAddress());
                                    application.session.naviAddress = null;
                                }
                            } else if (result.getRssi() >= RSSI_THRESHOLD) {
                                connectedDevice = device;
                                scanLeDevice(false);
                                connectDevice(connectedDevice.getAddress());
                            }
                        } else if (!application.session.bluetoothMac.equalsIgnoreCase(device.getAddress()) || application.subUserMode) {
                            if (application.session.connected) {
                                if (application.subUserMode && result.getRssi() >= RSSI_THRESHOLD) {
                                    connectedDevice = device;
                                    scanLeDevice(false);
                                    connectDevice(connectedDevice.getAddress());
                                }
                            } else if (result.getRssi() >= RSSI_THRESHOLD) {
                                connectedDevice = device;
                                scanLeDevice(false);
                                connectDevice(connectedDevice.getAddress());
                            }
                        } else {
                            connectedDevice = device;
                            scanLeDevice(false);
                            connectDevice(connectedDevice.getAddress());
                        }
                    }
                }
            }
        }
    };
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (gatt == null) {
                return;
            }
            BluetoothDevice devices = gatt.getDevice();
            if (devices == null) {
                return;
            }
            if (characteristic == null) {
                return;
            }
            // The service may be null, and then the data goes to parseProtocol. Only notifications
            // whose service is the OTA service reach otaListener.
            UUID serviceUUID = null;
            UUID characteristicUUID = characteristic.getUuid();
            byte[] data = characteristic.getValue();
            BluetoothGattService service = characteristic.getService();
            if (service != null) {
                serviceUUID = service.getUuid();
            }
            LogUtils.info("", "-----onCharacteristicChanged: getValue=" + ByteUtils.bytesToHex(data) + ",serviceUUID = " + serviceUUID);
            if (serviceUUID != null && serviceUUID.equals(UUID_OTA_SERVICE)) {
                if (otaListener != null) {
                    otaListener.onRcvData(devices, serviceUUID, characteristicUUID, data);
                }
            } else {
                parseProtocol(data);
            }
        }

        // Only the status characteristic is handled. A read counts when it has at least 15 bytes
        // and a positive first byte; the byte is signed, so 0x80..0xFF are refused. The MTU
        // request is chained here because this read follows discovery and the GATT queue is then
        // free.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            UUID uuid = characteristic.getUuid();
            if (uuid != null && uuid.equals(UUID_EBA_READ_CHAR)) {
                LogUtils.info("", "onCharacteristicRead: " + status + ",data = " + ByteUtils.bytesToHexUpper(data) + ",data str= " + new String(data) + ",UUID:" + characteristic.getUuid());
                if (data != null && data.length >= 15 && data[0] > 0) {
                    responseReceived = true;
                    System.arraycopy(data, 0, statusBytes, 0, 15);
                    application.refreshDeviceState();
                    if (bleDateCallback != null) {
                        bleDateCallback.ble_rcv_BEA2(statusBytes);
                    }
                }
                if (!mtuNegotiated) {
                    gatt.requestMtu(128);
                }
            }
        }

        // Logging only. Queued frames are not re-sent from here; SendThread decides retries from
        // the immediate return of writeCharacteristic.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            if (uuid != null && uuid.equals(UUID_EBA_WRITE_CHAR)) {
                byte[] data = characteristic.getValue();
                new StringBuilder(data.length).append(String.valueOf(data));
                LogUtils.info("", "onCharacteristicWrite: " + status + ",data = " + ByteUtils.bytesToHexUpper(data) + ",data str= " + new String(data) + ",UUID:" + characteristic.getUuid());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.info("", "status:" + status + ",newState:" + newState + ",address = " + gatt.getDevice().getAddress() + ",name = " + gatt.getDevice().getName());
            // Order matters here. The flags are reset and the scan stopped before discovery is
            // requested. Clearing every pending handler message cancels reconnect, rescan and poll
            // steps left over from the last link, and the send thread is then ready for the
            // authentication that discovery schedules.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.info("", "连接GATT server");
                gattConnected = true;
                mtuNegotiated = false;
                if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
                if (connectedDevice == null) connectedDevice = gatt.getDevice();
                if (connectedDevice != null) deviceName = connectedDevice.getName();
                LogUtils.info("", "连接GATT send BT_NAME = " + deviceName);

                // Event 160 is not handled specially in onEvent, so this only tells each
                // BleLissenner onBleState(160, 1).
                onEvent(160, 1, "");
                responseReceived = false;
                scanLeDevice(false);
                bluetoothGatt.discoverServices();
                handler.removeCallbacksAndMessages(null);
                startSendThread();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.info("", "");
                if (otaListener != null) {
                    if (gatt.getDevice() != null)
                        otaListener.onBleConnection(gatt.getDevice(), newState);
                    else LogUtils.i("", "onConnectionStateChange: name is null" + status + ",newState:" + newState);
                }
                handler.removeMessages(MSG_RESOLVE_NAME);
                handler.sendEmptyMessageDelayed(MSG_RESOLVE_NAME, 1000);
                headerCount = 0;
                // With autoPairing, a reconnect to currentAddress is posted for 10 s later before
                // any of the checks below. The later branches may replace it with a 1 s one.
                if (autoPairing) {
                    pendingDevice = connectedDevice;
                    handler.removeMessages(MSG_CONNECT_DEVICE);
                    handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 10000);
                }
                responseReceived = false;
                // When isStubFalseQ is false, the gatt is fully closed and released, no retry is
                // scheduled apart from the autoPairing one above, and the method ends.
                if (!application.isStubFalseQ()) {
                    deviceName = EMPTY_NAME;
                    connectedDevice = null;
                    authState = -1;
                    gattConnected = false;
                    closeConnection(true);
                    if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
                    onEvent(160, 0, "");
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                    otaWriteCharacteristic = null;
                    return;
                }
                // For status 133 the gatt is closed and released with no reconnect or rescan
                // scheduled, and the fields below are not reset here.
                if (status == 133) {
                    closeConnection(true);
                } else {
                    // gattConnected is read before it is cleared below. If the link had been up, a
                    // bound session that is not a sub user reconnects after 1 s (autoPairing) or
                    // 10 s. If it never came up, the address is dropped and a rescan is posted
                    // after 10 s instead.
                    if (currentAddress != null) {
                        if (gattConnected) {
                            if (application.session.connected && !application.subUserMode) {
                                if (autoPairing) {
                                    handler.removeMessages(MSG_CONNECT_DEVICE);
                                    handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 1000);
                                } else {
                                    handler.removeMessages(MSG_CONNECT_DEVICE);
                                    handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 10000);
                                }
                            }
                        } else {
                            currentAddress = null;
                            if (application.session.connected && !application.subUserMode) {
                                handler.removeMessages(MSG_START_SCAN);
                                handler.sendEmptyMessageDelayed(MSG_START_SCAN, 10000);
                            }
                        }
                    } else if (application.session.connected) {
                        handler.removeMessages(MSG_START_SCAN);
                        handler.sendEmptyMessageDelayed(MSG_START_SCAN, 10000);
                    }
                    deviceName = EMPTY_NAME;
                    connectedDevice = null;
                    authState = -1;
                    gattConnected = false;
                    // Only disconnects and keeps the BluetoothGatt object. The next connectDevice
                    // call closes it before opening a new one.
                    closeConnection(false);
                    if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                    otaWriteCharacteristic = null;
                    onEvent(160, 0, "");
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == null) {
                return;
            }
            LogUtils.info("", "onDescriptorWrite: " + status + "" + otaNotify);
            // In OTA mode, once a notification descriptor write succeeds on a gatt that has the
            // OTA service, a larger MTU of 256 is requested. onMtuChanged then sends the OTA
            // authentication.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(UUID_OTA_SERVICE) != null) {
                if (otaNotify) {
                    gatt.requestMtu(256);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.info("", "-----onMtuChanged: name = " + gatt.getDevice().getName() + "" + mtu + ",state = " + status);
            // With an OTA listener set, every successful MTU change sends the OTA authentication
            // with the user name, or with an empty string when the user name is empty. An MTU
            // below 50, for example the default 23, leaves mtuNegotiated false, so the next status
            // read asks again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (otaListener != null) {
                    otaListener.onOTAMtuChanged(gatt, mtu, status);
                    if (TextUtils.isEmpty(application.session.userName)) sendAuthenticationOta("");
                    else if (!TextUtils.isEmpty(application.session.userName)) {
                        sendAuthenticationOta(application.session.userName);
                    }
                }
                if (mtu >= 50) mtuNegotiated = true;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtils.info("", "onReadRemoteRssi: " + status);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // In OTA mode only the OTA notification is enabled. No authentication, status poll
                // or characteristic caching takes place.
                if (otaNotify) {
                    enableOtaNotify(true);
                } else {
                    // Loops through available GATT Services.
                    List<BluetoothGattService> gattServices = gatt.getServices();
                    LogUtils.info("", "---GattServices--number----" + gattServices.size());
                    BluetoothGattService mainService = gatt.getService(UUID_MAIN_SERVICE);
                    if (mainService != null) {
                        notifyCharacteristic = null;
                        writeCharacteristic = null;

                        ebaReadCharacteristic = null;
                        ebaWriteCharacteristic = null;

                        notifyCharacteristic = mainService.getCharacteristic(UUID_READ_CHAR);
                        writeCharacteristic = mainService.getCharacteristic(UUID_WRITE_CHAR);

                        // Authentication is scheduled 800 ms later, unless this link is already
                        // authenticated as owner. Without the write characteristic nothing is
                        // scheduled, and writes would fail until writeBleThread finds it again.
                        if (writeCharacteristic != null) {
                            if (authState != 1) {
                                handler.removeMessages(MSG_AUTHENTICATE);
                                handler.sendEmptyMessageDelayed(MSG_AUTHENTICATE, 800);
                            }
                            // Descriptor writes are issued one after another for each descriptor.
                            // onDescriptorWrite only acts on them in OTA mode.
                            if (notifyCharacteristic != null && gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                                List<BluetoothGattDescriptor> descriptors = notifyCharacteristic.getDescriptors();
                                if (descriptors != null && descriptors.size() > 0) {
                                    for (BluetoothGattDescriptor descriptor : descriptors) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the main service, the OTA tool screen switches to OTA
                        // notification and ends discovery handling. Otherwise the walk below still
                        // runs.
                        LogUtils.info("", "---UUID server is null----");
                        if (OTAToolsActivity.running) {
                            enableOtaNotify(true);
                            return;
                        }
                    }
                    // Walks every characteristic of every service. It caches the status read and
                    // extra write characteristics by UUID and turns on notifications for every
                    // characteristic that supports them.
                    for (BluetoothGattService service : gattServices) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        LogUtils.info("", "---gattService UUID  is ----" + service.getUuid());
                        for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                            // get the properties
                            int property = gattCharacteristic.getProperties();
                            // readable
                            if (BluetoothGattCharacteristic.PROPERTY_READ == (BluetoothGattCharacteristic.PROPERTY_READ & property)) {
                                LogUtils.info("", "gattCharacteristic的UUID为:" + gattCharacteristic.getUuid());
                                LogUtils.info("", "gattCharacteristic的属性为:  可读");
                                if (gattCharacteristic.getUuid().equals(UUID_EBA_READ_CHAR)) {
                                    ebaReadCharacteristic = gattCharacteristic;
                                }
                            }
                            // writable
                            if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                                LogUtils.info("", "gattCharacteristic的UUID为:" + gattCharacteristic.getUuid());
                                LogUtils.info("", "gattCharacteristic的属性为:  可写");
                                if (gattCharacteristic.getUuid().equals(UUID_EBA_WRITE_CHAR)) {
                                    ebaWriteCharacteristic = gattCharacteristic;
                                }
                            }
                            if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                                LogUtils.info("", "gattCharacteristic的UUID为:" + gattCharacteristic.getUuid());
                                LogUtils.info("", "gattCharacteristic的属性为:  具备通知属性");
                                if (gatt.setCharacteristicNotification(gattCharacteristic, true)) {
                                    List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                                    if (descriptors != null && descriptors.size() > 0) {
                                        for (BluetoothGattDescriptor descriptor : descriptors) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            gatt.writeDescriptor(descriptor);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The first status poll runs 100 ms after discovery and then retries once a
                    // second until it is answered.
                    handler.removeMessages(MSG_POLL_STATUS);
                    handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 100);
                }
            } else {
                LogUtils.info("", "onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Loop flag for SendThread. startSendThread sets it before starting the thread, and
     * resetSendState clears it.
     */
    private boolean sendingActive = false;
    /**
     * FIFO of frames waiting for SendThread. Failed frames are put back at the tail.
     */
    private Queue<byte[]> sendQueue = new LinkedList<>();
    /**
     * Counts failed OTA writes across writeOta calls. Reaching 2 makes writeOta look up the OTA
     * characteristic again.
     */
    private int writeFailCount = 0;
    /**
     * True once enableOtaNotify has enabled the OTA notification. It routes writeBleThread to
     * writeOta and limits sendData to authentication and foreign frames. clearOtaListener clears
     * it.
     */
    private boolean otaNotify = false;
    /**
     * Time of the last authentication frame sent, used by sendAuthentication's 800 ms throttle.
     */
    private long lastSendTime = 0;
    private long startTime = System.currentTimeMillis();
    /**
     * Bits 1 and 0 of header byte 4, and -1 until the first header frame arrives.
     */
    public int lockState = -1, ignitionState = -1;
    public int headerCount = 0;               // counts header packets, capped at 100
    /**
     * While true, sendControl drops its frame.
     */
    public boolean otaBusy = false;
    BluetoothDevice foundDevice = null;
    /**
     * Device that the HID profile proxy connects once MyBluetoothStateListener receives the proxy.
     */
    private BluetoothDevice hidDevice = null;
    private BluetoothProfile.ServiceListener profileListener = new MyBluetoothStateListener();
    private Context context;
    private PhoneApplication application;
    private SpHelper spHelper;

    /**
     * Private; get the object through getInstance. this.context is the context passed in, while
     * application comes from its application context. statusBytes[0] is zeroed so that
     * MSG_QUERY_INFO does not see the 0x14 type before a status read.
     */
    private BleCTools(Context context) {
        this.context = context;
        application = (PhoneApplication) context.getApplicationContext();
        if (spHelper == null) {
            spHelper = new SpHelper(this.context);
        }
        statusBytes[0] = 0;
        initAdapter();
    }

    /**
     * Acts only when both timer and task are set. It then nulls both, so the next startTimer
     * builds a new Timer.
     */
    private void cancelTimer() {
        if (timer != null && timerTask != null) {
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * The running SendThread leaves its loop once it wakes and sees the flag cleared, and sendData
     * starts a new thread the next time it is called.
     */
    private void resetSendState() {
        sendingActive = false;
        sendThread = null;
    }

    /**
     * A null name never matches. A name that passes the first test matches outright unless
     * NAME_SUFFIX is non-empty, in which case it must also end with NAME_SUFFIX.
     */
    private boolean matchesDeviceName(String name) {
        if (name != null) {
            if (name.startsWith(NAME_PREFIX_A) || name.startsWith(NAME_PREFIX_B) || name.startsWith(NAME_PREFIX_C) || name.startsWith(NAME_PREFIX_D) || name.endsWith(EMPTY_NAME)) {
                if (!TextUtils.isEmpty(NAME_SUFFIX)) {
                    return name.endsWith(NAME_SUFFIX);
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * removeBond is not part of the public BluetoothDevice API, so it is called by reflection. Any
     * failure is only logged.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("", e.getMessage());
        }
    }

    /**
     * Not synchronized. Call it from the main thread so that only one instance is created.
     */
    public static BleCTools getInstance(Context context) {
        if (instance == null) {
            instance = new BleCTools(context);
        }
        return instance;
    }

    /**
     * Dispatches events decoded by parseProtocol or raised locally. For 177 (authentication
     * reply), state is the role and phoneNumber is the device text; dropping its first three
     * characters gives deviceId. 6 and 7 are bind and unbind replies, 18 goes to netListener, and
     * every other code, such as 160 link state or a refused key, is passed to each BleLissenner.
     */
    private void onEvent(int result, int state, String phoneNumber) {
        LogUtils.info("", "---EventResulte --id = " + result + ",phoneNumber = " + phoneNumber + ",state = " + state);
        if (result == 177) {
            if (OTAToolsActivity.running) return;
            // Outside binding steps 1 and 2, only state 10 with an unbound session stores the
            // device id. During those steps, states 1 and 2 set bindStep to 100, and state 10
            // outside device mode 1 sets it to 200. Any other state ends handling here.
            if (BindingDeviceActivity.bindStep != 1 && BindingDeviceActivity.bindStep != 2) {
                if (state == 10) {
                    if (!application.session.connected) {
                        // substring(3) drops the first three characters. For example, "ABC123456"
                        // becomes "123456"; text shorter than three characters throws.
                        application.session.deviceId = phoneNumber.substring(3);
                        application.session.bluetoothImei = phoneNumber;
                    }
                }
            } else if (state != 2 && state != 1) {
                if (state != 10 || application.getDeviceMode() == 1) return;
                BindingDeviceActivity.bindStep = 200;
            } else {
                BindingDeviceActivity.bindStep = 100;
            }
            // A sub user's device listed in subUserNames is parked in naviAddress and
            // disconnected. The scan callback skips that address on a first bind.
            if (application.subUserMode) {
                for (String s : application.session.subUserNames) {
                    if (s.equals(currentAddress)) {
                        application.session.naviAddress = s;
                        currentAddress = null;
                        closeConnection(false);
                        return;
                    }
                }
            }
            switch (state) {
                // State 0: with sortOrder 1 the device is parked and dropped. Otherwise the
                // sub-user preferences are reset, authState becomes 0, and the server is asked who
                // is bound to this device id.
                case 0:
                    LogUtils.info("", "" + currentAddress + ",isbind = " + application.session.connected);
                    if (application.session.sortOrder == 1) {
                        application.session.naviAddress = currentAddress;
                        currentAddress = null;
                        closeConnection(false);
                        return;
                    }
                    application.session.bindUserType = 0;
                    application.getSpHelper().putString("sp_phone_sub_user_id", "null");
                    application.getSpHelper().putString("sp_phone_sub_user_mac", "null");
                    authState = 0;
                    if (application.session.connected && !application.isSpecialModel()) {
                        // Bound session: if the server lists bound users, listeners get code 3;
                        // otherwise the device id is adopted. A failed request drops the link.
                        HttpManager.getInstance(context).getBoundUsers(phoneNumber.substring(3), new HttpResultListener.HttpSearchDeviceListener() {

                            @Override
                            public void success(List<DeviceMsg> list) {
                                if (list.size() > 0) {
                                    for (Map.Entry<String, BleLissenner> next : bleListeners.entrySet()) {
                                        BleLissenner bleLissenner = next.getValue();
                                        if (bleLissenner != null) bleLissenner.onBleCommonMsg(3);
                                    }
                                } else {
                                    application.session.deviceId = phoneNumber.substring(3);
                                    application.session.bluetoothImei = phoneNumber;
                                }
                            }

                            @Override
                            public void fail(String result) {
                                LogUtils.i("", result + "--fail--," + currentAddress);
                                currentAddress = null;
                                closeConnection(false);
                            }
                        });
                    } else if (BindingDeviceActivity.bindStep == 0 && !application.isSpecialModel()) {
                        // During a fresh bind, a listed user whose alias equals our user name
                        // makes us send bind type 1 and stop. In every other case the device id is
                        // adopted, whether the server answers or fails.
                        HttpManager.getInstance(context).getBoundUsers(phoneNumber.substring(3), new HttpResultListener.HttpSearchDeviceListener() {
                            @Override
                            public void success(List<DeviceMsg> list) {
                                boolean isEmpty = true;
                                if (list.size() > 0) {
                                    for (DeviceMsg bean : list) {
                                        if (bean.alias.equals(application.session.userName)) {
                                            sendBindState(application.session.userName, 1);
                                            return;
                                        }
                                        isEmpty = false;
                                    }
                                }
                                if (!isEmpty) {
                                    application.session.deviceId = phoneNumber.substring(3);
                                    application.session.bluetoothImei = phoneNumber;
                                } else {
                                    application.session.deviceId = phoneNumber.substring(3);
                                    application.session.bluetoothImei = phoneNumber;
                                }
                            }

                            @Override
                            public void fail(String result) {
                                LogUtils.i("", result + "--fail--," + currentAddress);
                                application.session.deviceId = phoneNumber.substring(3);
                                application.session.bluetoothImei = phoneNumber;
                            }
                        });
                    } else if (application.isSpecialModel()) {
                        if (!application.session.connected) {
                            application.session.deviceId = phoneNumber.substring(3);
                            application.session.bluetoothImei = phoneNumber;
                        } else {
                            for (Map.Entry<String, BleLissenner> next : bleListeners.entrySet()) {
                                BleLissenner bleLissenner = next.getValue();
                                if (bleLissenner != null) bleLissenner.onBleCommonMsg(3);
                            }
                        }
                    }
                    break;
                // State 1 is owner. With sortOrder 1, a device whose id differs from the session's
                // is parked and dropped instead.
                case 1:
                    if (application.session.sortOrder == 1 && !application.session.deviceId.equals(phoneNumber.substring(3))) {
                        application.session.naviAddress = currentAddress;
                        currentAddress = null;
                        closeConnection(false);
                        return;
                    }
                    authState = 1;
                    application.getSpHelper().putString("sp_phone_sub_user_id", "null");
                    application.getSpHelper().putString("sp_phone_sub_user_mac", "null");
                    break;
                // State 2 adopts the device id first. In a bound session, the bound MAC gets bind
                // type 1 after 50 ms. Another MAC outside sub-user mode is ignored from now on and
                // dropped. No MAC with NAME_SUFFIX set gets bind type 2 after 100 ms.
                case 2:
                    if (application.session.sortOrder == 1 && !application.session.deviceId.equals(phoneNumber.substring(3))) {
                        application.session.naviAddress = currentAddress;
                        currentAddress = null;
                        closeConnection(false);
                        return;
                    }
                    application.getSpHelper().putString("sp_phone_sub_user_id", "null");
                    application.getSpHelper().putString("sp_phone_sub_user_mac", "null");
                    authState = 2;
                    application.session.deviceId = phoneNumber.substring(3);
                    application.session.bluetoothImei = phoneNumber;
                    if (application.session.connected) {
                        if (!TextUtils.isEmpty(application.session.bluetoothMac) && application.session.bluetoothMac.equalsIgnoreCase(currentAddress)) {
                            application.session.bluetoothMac = currentAddress;
                            handler.removeMessages(MSG_BIND_STATE);
                            handler.sendEmptyMessageDelayed(MSG_BIND_STATE, 50);
                        } else if (!TextUtils.isEmpty(application.session.bluetoothMac) && !application.subUserMode) {// keep other devices from reconnecting and binding
                            LogUtils.info("", "--EventResulte--bt colse ---" + currentAddress);
                            authState = -1;
                            if (!ignoredAddresses.contains(currentAddress)) {
                                ignoredAddresses.add(currentAddress);
                            } else {
                                LogUtils.info("", "--EventResulte--bt add is aleay---" + currentAddress);
                            }
                            currentAddress = null;
                            closeConnection(false);
                        } else if (TextUtils.isEmpty(application.session.bluetoothMac) && !TextUtils.isEmpty(NAME_SUFFIX)) {// first bind
                            LogUtils.i("", "--EventResulte--mac is null BLE_NAME_Scan---" + currentAddress);
                            handler.removeMessages(MSG_BIND_STATE);
                            Message msg = new Message();
                            msg.what = MSG_BIND_STATE;
                            msg.arg1 = 2;
                            handler.sendMessageDelayed(msg, 100);
                        } else {
                            LogUtils.i("", "--EventResulte--au on no ---" + currentAddress);
                        }
                    }

                    break;
                // State 3 is a sub user. It counts as authenticated, and the sub user's name and
                // the device address are stored in preferences.
                case 3:
                    application.session.bindUserType = 1;
                    authState = 1;
                    application.getSpHelper().putString("sp_phone_sub_user_id", application.session.userName);
                    application.getSpHelper().putString("sp_phone_sub_user_mac", currentAddress);
                    break;
            }
            // After authentication as owner or sub user, the parked state is cleared and the MAC
            // is recorded. The follow-up steps are staggered: heartbeat timer at 100 ms, keepalive
            // at 1 s, time and info query at 2 s, name at 3 s.
            if (authState == 1) {
                application.session.sortOrder = 0;
                application.session.naviAddress = null;
                // Sub users do not update the stored user record. For owners, the record is
                // written only when the session is bound and the MAC is empty or differs from this
                // address.
                if (application.session.bindUserType != 1) {     // except sub user
                    application.session.deviceId = phoneNumber.substring(3);
                    application.session.bluetoothImei = phoneNumber;
                    if (application.session.connected && TextUtils.isEmpty(application.session.bluetoothMac) && !TextUtils.isEmpty(application.session.deviceId)) {
                        DbManager.getInstance(context).updateUser(application.session.userName, application.session.loginId, null, phoneNumber, currentAddress, null, false, 0, application.session.deviceId, 10000, null, null, null, null, null, null);
                    } else if (application.session.connected && !TextUtils.isEmpty(application.session.deviceId) && !TextUtils.isEmpty(application.session.bluetoothMac) && !application.session.bluetoothMac.equals(currentAddress)) {
                        DbManager.getInstance(context).updateUser(application.session.userName, application.session.loginId, null, phoneNumber, currentAddress, null, false, 0, application.session.deviceId, 10000, null, null, null, null, null, null);
                    }
                }
                if (application.session.connected && TextUtils.isEmpty(application.session.bluetoothMac)) {
                    int bindType = application.deviceCount;
                }
                application.session.deviceId = phoneNumber.substring(3);
                application.session.bluetoothImei = phoneNumber;
                application.session.bluetoothMac = currentAddress;
                handler.removeMessages(MSG_START_TIMER);
                handler.sendEmptyMessageDelayed(MSG_START_TIMER, 100);
                handler.removeMessages(MSG_SEND_KEEPALIVE);
                handler.sendEmptyMessageDelayed(MSG_SEND_KEEPALIVE, 1000);
                handler.removeMessages(MSG_QUERY_INFO);
                handler.sendEmptyMessageDelayed(MSG_QUERY_INFO, 2000);
                handler.removeMessages(MSG_RESOLVE_NAME);
                handler.sendEmptyMessageDelayed(MSG_RESOLVE_NAME, 3000);
            }
        } else if (result == 6) {
            if (state == 1) {
                application.session.bindUserType = 0;
                handler.removeMessages(MSG_AUTHENTICATE);
                handler.sendEmptyMessageDelayed(MSG_AUTHENTICATE, 300);
                DbManager.getInstance(application).clearTable("user_sub_message");
                handler.removeMessages(MSG_POLL_STATUS);
                handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, 100);
            }
            for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                BleLissenner bleLissenner = rs.getValue();
                if (bleLissenner != null) bleLissenner.onBleState(result, state);
            }
        } else if (18 == result) {
            if (state == 0) {
                if (netListener != null) netListener.onBleNetMsg(result, "resend");
            }
        } else {
            // Unbind confirmed: authState becomes 2, the ignore and scan lists are emptied, the
            // heartbeat stops and the link is dropped before listeners hear event 7.
            if (result == 7 && state == 1) {
                authState = 2;
                ignoredAddresses.clear();
                scanResults.clear();
                if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
                cancelTimer();
                currentAddress = null;
                closeConnection(false);
            }
            for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                BleLissenner bleLissenner = rs.getValue();
                if (bleLissenner != null) bleLissenner.onBleState(result, state);
            }
        }
    }

    /**
     * Checks that count bytes starting at offset fit inside data. It is written as offset ≤ length
     * − count so that offset + count cannot overflow. For example, with length 10, offset 5 and
     * count 5 it returns true, and with count 6 it returns false.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * A frame is 0xAA 0x7D, then a type byte, a length byte and the payload from byte 4. Frames
     * starting 0x55 0xAA go unchanged to yiBiaoListener, and anything else is only logged. Each
     * branch checks the length it reads, so short frames are ignored.
     */
    private void parseProtocol(byte[] paramArrayOfByte) {
        if (paramArrayOfByte == null || paramArrayOfByte.length < 2) {
            return;
        }
        LogUtils.info("", "---ProtocolPaser----" + ByteUtils.bytesToHex(paramArrayOfByte));
        if (((paramArrayOfByte[0] & 0xFF) == 170) && ((paramArrayOfByte[1] & 0xFF) == 125) && paramArrayOfByte.length > 2) {
            int type = paramArrayOfByte[2] & 0xFF;
            // The length byte counts the state byte plus the text. For example, AA 7D B1 04 02 31
            // 32 33 gives k = 4, state 2 and the text "123".
            if (type == 177) {
                if (paramArrayOfByte.length < 5) return;
                int k = paramArrayOfByte[3] & 0xFF;
                if (k < 1 || !hasBytes(paramArrayOfByte, 5, k - 1)) return;
                byte btByte = paramArrayOfByte[4];
                byte[] arrayOfByte1 = new byte[k - 1];
                System.arraycopy(paramArrayOfByte, 5, arrayOfByte1, 0, arrayOfByte1.length);
                onEvent(type, btByte, ByteUtils.bytesToString(arrayOfByte1, "utf-8"));
            } else if (type == 176) {
                if (paramArrayOfByte.length < 6) return;
                onEvent(paramArrayOfByte[4] & 0xFF, paramArrayOfByte[5] & 0xFF, "");
            } else if (type == 48) {
                if (paramArrayOfByte.length < 5) return;
                if (yunBoxListener != null) {
                    yunBoxListener.bt_yunbox_state(48, paramArrayOfByte[4] & 0xFF);
                }
            } else if (type == 50) {
                if (yunBoxListener != null) {
                    yunBoxListener.bt_yunbox_data_rcv(paramArrayOfByte);
                }
            } else if (type == 49) {
                if (paramArrayOfByte.length < 5) return;
                if (yunBoxListener != null) {
                    yunBoxListener.bt_yunbox_state(49, paramArrayOfByte[4] & 0xFF);
                }
            } else if (type == 178) {  // header
                if (paramArrayOfByte.length < 5) return;
                int i = paramArrayOfByte[4] & 0xFF;
                byte i3;
                byte i4;
                if (paramArrayOfByte.length > 10) {
                    i3 = paramArrayOfByte[9];
                    i4 = paramArrayOfByte[10];
                } else {
                    i3 = 0;
                    i4 = 0;
                }
                ignitionState = getFaultBit(i, 0);
                lockState = getFaultBit(i, 1);
                // The counter grows by one per header frame and stops at 100. A disconnect resets
                // it to 0.
                if (++headerCount >= 100) headerCount = 100;
                int originB = (i >> 4) & 1;
                int currentTerminal = (i >> 5) & 3;
                limitSpeechSwitch = getFaultBit(i, 2);
                distanceAutoSwitch = getFaultBit(i, 7);
                btVoiceSwitch = getFaultBit(i, 3) == 1 ? 0 : 1;
                btToneSwitch = getFaultBit(i3, 0);
                beepSwitch = getFaultBit(i3, 1);
                jingyingshefangSwitch = getFaultBit(i3, 2);
                application.senseBindRequired = getFaultBit(i3, 3);
                application.stateG = getFaultBit(i3, 5);
                application.stateJ = getFaultBit(i3, 6);
                application.singleDevicePaired = getFaultBit(i3, 7);
                application.carBtSenseSwitch = getFaultBit(i4, 0);
                application.timeSyncSwitch = getFaultBit(i4, 1);
                application.turnSwitch = getFaultBit(i4, 4);
                application.dcfSwitch = getFaultBit(i4, 3);
                if (distanceAutoSwitch != spHelper.getInt("sp_distance_auto_switch", 0)) {
                    spHelper.putInt("sp_distance_auto_switch", distanceAutoSwitch);
                }
                if (limitSpeechSwitch != spHelper.getInt("sp_limite_speech", 0)) {
                    spHelper.putInt("sp_limite_speech", limitSpeechSwitch);
                }
                if (btVoiceSwitch != spHelper.getInt("sp_btvoice_switch", 1)) {
                    spHelper.putInt("sp_btvoice_switch", btVoiceSwitch);
                }
                if (btToneSwitch != spHelper.getInt("sp_bttone_switch", 1)) {
                    spHelper.putInt("sp_bttone_switch", btToneSwitch);
                }
                if (jingyingshefangSwitch != spHelper.getInt("sp_jingyingshefang_switch", 1)) {
                    spHelper.putInt("sp_jingyingshefang_switch", jingyingshefangSwitch);
                }
                // The battery group picks 3..5 or 0..2, and the terminal picks one within the
                // group. For example, flags 0x30 give group 1 and terminal 1, so type 4. Terminal
                // value 3 keeps the previous type.
                if (originB == 1) {
                    if (currentTerminal == 0) beterryType = 3;
                    else if (currentTerminal == 1) beterryType = 4;
                    else if (currentTerminal == 2) beterryType = 5;
                } else {
                    if (currentTerminal == 0) beterryType = 0;
                    else if (currentTerminal == 1) beterryType = 1;
                    else if (currentTerminal == 2) beterryType = 2;
                }
                // Distance is bytes 5..7 big-endian divided by ten: 00 03 E8 is 1000, so 100.
                // Battery is the low seven bits of byte 8. For example, 0xD5 gives battery 85 and
                // ratio 85, and 0x55 gives battery 85 and ratio -1.
                if (paramArrayOfByte.length > 8) {
                    distanceMeters = (((paramArrayOfByte[5] & 255) << 16) | ((paramArrayOfByte[6] & 255) << 8) | (paramArrayOfByte[7] & 255)) / 10;
                    batteryLevel = paramArrayOfByte[8] & 255 & 0x7F;
                    if (getFaultBit(paramArrayOfByte[8], 7) == 1) {
                        sensorRatio = paramArrayOfByte[8] & 255 & 0x7F;
                    } else sensorRatio = -1;
                }
                spHelper.putInt("sp_beterry_type", beterryType);
                // Extended fields need more than 15 bytes. Byte 12 packs the settings that
                // sendJsonState writes back, using the same bit positions.
                if (paramArrayOfByte.length > 15) {
                    int i5 = paramArrayOfByte[12] & 255;
                    application.autoFlameMinutes = paramArrayOfByte[11] & 255;
                    application.countD = i5 & 1;            // bit 0
                    application.levelType = (i5 >> 1) & 3;  // bits 1..2
                    application.shockLevel = (i5 >> 3) & 3;     // bits 3..4
                    application.findVoiceType = (i5 >> 5) & 1;     // bit 5
                    application.startVoiceType = (i5 >> 6) & 3;    // bits 6..7
                    int i6 = paramArrayOfByte[13] & 255;
                    int i7 = paramArrayOfByte[14] & 255;
                    application.countL = (i6 >> 1) & 3;
                    application.hornSoundType = (i6 >> 3) & 3;
                    if (paramArrayOfByte.length >= 18) {
                        // Bytes 16..17 big-endian divided by ten: 01 F4 is 500, so 50.0.
                        sensorValue = (((paramArrayOfByte[16] & 255) << 8) | (paramArrayOfByte[17] & 255)) / 10f;
                    }
                    if (paramArrayOfByte.length >= 20) {
                        statusCodeA = paramArrayOfByte[18] & 255;
                        statusCodeB = paramArrayOfByte[19] & 255;
                    }
                    application.stateP2 = i7;
                }
                // Each listener is told onBleState(178, 1), then onBleHealderMsg, and can then
                // read the updated fields.
                for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                    BleLissenner bleLissenner = rs.getValue();
                    if (bleLissenner != null) {
                        bleLissenner.onBleState(type, 1);
                        bleLissenner.onBleHealderMsg();
                    }
                }
            } else if (type == 179) {
                if (paramArrayOfByte.length < 9) return;
                String deviceNumber;
                if (paramArrayOfByte[7] == 0) {
                    deviceNumber = EMPTY_NAME;
                } else {
                    deviceNumber = null;
                }
                if (!TextUtils.isEmpty(deviceNumber)) {
                    String s = deviceNumber + (paramArrayOfByte[4] & 0xFF) + "." + (paramArrayOfByte[5] & 0xFF) + "." + (paramArrayOfByte[6] & 0xFF);
                    spHelper.putString("sp_t_version", s);
                    if (TextUtils.isEmpty(application.session.deviceVersion) || !application.session.deviceVersion.equalsIgnoreCase(s)) {
                        application.session.deviceVersion = s;
                        DbManager.getInstance(context).updateUser(application.session.userName, String.valueOf(application.session.loginId), null, null, null, null, false, 0, application.session.deviceId, 10000, null, null, null, null, application.session.deviceVersion, null);
                    }
                }
                // Byte 8 is saved as the dialog selector for every 179 frame of at least nine
                // bytes.
                byte dialogSelector = paramArrayOfByte[8];
                spHelper.putInt("sp_is_dialog_selector", dialogSelector);
            } else if (type == 180) {
                if (paramArrayOfByte.length < 4) return;
                // The length byte counts one byte more than the text. A length byte of 0 gives -1,
                // which hasBytes refuses, so the frame is dropped.
                int i8 = (paramArrayOfByte[3] & 0xFF) - 1;
                if (!hasBytes(paramArrayOfByte, 4, i8)) return;
                byte[] versionBytes = new byte[i8];
                System.arraycopy(paramArrayOfByte, 4, versionBytes, 0, i8);
                String deviceNumber = ByteUtils.bytesToString(versionBytes, "utf-8");
                BindingDeviceActivity.lastTerminalId = deviceNumber;
                // Only an owner-authenticated link stores the version and updates the user record.
                // The last frame byte is then saved as the dialog selector.
                if (authState == 1) {
                    if (!TextUtils.isEmpty(deviceNumber)) {
                        spHelper.putString("sp_t_version", deviceNumber);
                        if (TextUtils.isEmpty(application.session.deviceVersion) || !application.session.deviceVersion.equalsIgnoreCase(deviceNumber)) {
                            application.session.deviceVersion = deviceNumber;
                            DbManager.getInstance(context).updateUser(application.session.userName, String.valueOf(application.session.loginId), null, null, null, null, false, 0, application.session.deviceId, 10000, null, null, null, null, application.session.deviceVersion, null);
                        }
                    }
                    byte dialogSelector = paramArrayOfByte[paramArrayOfByte.length - 1];
                    spHelper.putInt("sp_is_dialog_selector", dialogSelector);
                }
                // Listeners get code 1 on special models with text, otherwise code 2, and only
                // while voiceEnabled is set.
                if (!TextUtils.isEmpty(deviceNumber) && application.isSpecialModel() && voiceEnabled) {
                    application.session.deviceVersion = deviceNumber;
                    for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                        BleLissenner bleLissenner = rs.getValue();
                        if (bleLissenner != null) bleLissenner.onBleCommonMsg(1);
                    }
                } else if (voiceEnabled) {
                    for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                        BleLissenner bleLissenner = rs.getValue();
                        if (bleLissenner != null) bleLissenner.onBleCommonMsg(2);
                    }
                }
            } else if (type == 181) {
                if (paramArrayOfByte.length < 8) return;
                String deviceNumber;
                if (paramArrayOfByte[4] == 0 && paramArrayOfByte[5] == 0)
                    deviceNumber = null;
                else
                    deviceNumber = (paramArrayOfByte[4] & 0xFF) + "." + (paramArrayOfByte[5] & 0xFF) + "."
                            + (paramArrayOfByte[6] & 0xFF) + "." + (paramArrayOfByte[7] & 0xFF);
                if (netListener != null) netListener.onBleNetMsg(type, deviceNumber);
            } else if (type == 182) {
                // The device asks for the clock, and the answer is sent only if authenticated and
                // connected.
                sendTimeSync();
            } else if (type == 185) { // system info
                if (paramArrayOfByte.length < 8) return;
                byte i8 = paramArrayOfByte[5];
                byte i9 = paramArrayOfByte[6];
                byte i10 = paramArrayOfByte[7];
                for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                    BleLissenner bleLissenner = rs.getValue();
                    if (bleLissenner != null) bleLissenner.onBleCommonMsg(12);
                }
            } else if (type == 193) {
                // Byte 4 is the state, byte 5 a flag and byte 6 the number of data bytes from byte
                // 7. State 1 hands the data to getdate, and any other state goes to
                // onBle_JxsState.
                if (paramArrayOfByte.length < 7) return;
                int i11 = paramArrayOfByte[4] & 0xFF;
                int i12 = paramArrayOfByte[6] & 0xFF;
                if (i12 > jxsBytes.length || !hasBytes(paramArrayOfByte, 7, i12)) return;
                if (i12 > 0) System.arraycopy(paramArrayOfByte, 7, jxsBytes, 0, i12);
                if (jxsListener != null) {
                    if (i11 == 1) {
                        if (jxsBytes != null) {
                            jxsListener.getdate(paramArrayOfByte[5], jxsBytes);
                        }
                    } else jxsListener.onBle_JxsState(i11, paramArrayOfByte[5]);
                }
            } else if (type == 189) {
                // Needs ten bytes from offset 4. Each listener receives the shared nameBytes array
                // with result 1.
                if (!hasBytes(paramArrayOfByte, 4, 10)) return;
                System.arraycopy(paramArrayOfByte, 4, nameBytes, 0, 10);
                for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                    BleLissenner bleLissenner = rs.getValue();
                    if (bleLissenner != null) bleLissenner.getdate(nameBytes, 1);
                }
            } else if (type == 184) {
                // Byte 4 selects the value: 1 ICCID, 2 IMEI, 3 MCU serial. The ICCID and IMEI use
                // the length byte minus one, and the serial is a fixed 15 bytes. Session values
                // and the stored record change only when the text differs.
                if (paramArrayOfByte.length < 5) return;
                int len = (paramArrayOfByte[3] & 0xFF) - 1;
                int iccid = (paramArrayOfByte[4] & 0xFF);
                String nullText = "----is null----";
                if (iccid == 1) {// ICCID
                    if (!hasBytes(paramArrayOfByte, 5, len)) return;
                    byte[] valueBytes = new byte[len];
                    System.arraycopy(paramArrayOfByte, 5, valueBytes, 0, len);
                    String deviceNumber = ByteUtils.bytesToString(valueBytes, "utf-8");
                    LogUtils.info("", "------iccid-----" + (!TextUtils.isEmpty(deviceNumber) ? deviceNumber : nullText));
                    if (!TextUtils.isEmpty(deviceNumber) && (TextUtils.isEmpty(application.session.iccid) || !application.session.iccid.equals(deviceNumber))) {
                        application.session.iccid = deviceNumber;
                        DbManager.getInstance(context).updateUser(application.session.userName, String.valueOf(application.session.loginId), null, null, null, null, false, 0, application.session.deviceId, 10000, null, application.session.iccid, null, null, null, null);
                    }
                    for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                        BleLissenner bleLissenner = rs.getValue();
                        if (bleLissenner != null) bleLissenner.onBleCommonMsg(10);
                    }
                } else if (iccid == 2) {// IMEI
                    if (!hasBytes(paramArrayOfByte, 5, len)) return;
                    byte[] valueBytes = new byte[len];
                    System.arraycopy(paramArrayOfByte, 5, valueBytes, 0, len);
                    String deviceNumber = ByteUtils.bytesToString(valueBytes, "utf-8");
                    LogUtils.info("", "------imei-----" + (!TextUtils.isEmpty(deviceNumber) ? deviceNumber : nullText));
                    if (!TextUtils.isEmpty(deviceNumber) && (TextUtils.isEmpty(application.session.imei) || !application.session.imei.equals(deviceNumber))) {
                        application.session.imei = deviceNumber;
                        DbManager.getInstance(context).updateUser(application.session.userName, String.valueOf(application.session.loginId), null, null, null, null, false, 0, application.session.deviceId, 10000, application.session.imei, null, null, null, null, null);
                    }
                    for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                        BleLissenner bleLissenner = rs.getValue();
                        if (bleLissenner != null) bleLissenner.onBleCommonMsg(11);
                    }
                } else if (iccid == 3) {// mcu serial
                    if (!hasBytes(paramArrayOfByte, 5, 15)) return;
                    byte[] valueBytes = new byte[15];
                    System.arraycopy(paramArrayOfByte, 5, valueBytes, 0, 15);
                    deviceSerial = ByteUtils.bytesToString(valueBytes, "utf-8");
                    LogUtils.info("", "" + (!TextUtils.isEmpty(deviceSerial) ? deviceSerial : nullText));
                    if (!TextUtils.isEmpty(deviceSerial) && !spHelper.getString("carSN", "null").equals(deviceSerial)) {
                        spHelper.putString("carSN", deviceSerial);
                    }
                    for (Map.Entry<String, BleLissenner> rs : bleListeners.entrySet()) {
                        BleLissenner bleLissenner = rs.getValue();
                        if (bleLissenner != null) bleLissenner.onBleCommonMsg(10);
                    }
                }
            }
        } else if (((paramArrayOfByte[0] & 0xFF) == 85) && ((paramArrayOfByte[1] & 0xFF) == 170)) {
            if (yiBiaoListener != null) {
                yiBiaoListener.bt_yibiao_data_rcv(paramArrayOfByte);
            }
        } else LogUtils.i("", "---ProtocolPaser--chek is fiale--");
    }

    /**
     * Starts nothing if a thread exists. sendingActive must be set before start, or run would exit
     * at once.
     */
    private void startSendThread() {
        if (sendThread == null) {
            sendingActive = true;
            sendThread = new SendThread();
            sendThread.start();
        }
    }

    /**
     * Returns TRUE whenever the reflective call does not throw, whatever the boolean createBond
     * itself returned.
     */
    private Boolean createBond(BluetoothDevice btDevice) {
        try {
            btDevice.getClass().getMethod("createBond").invoke(btDevice);
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * The return value only says whether the stack accepted the request. The outcome arrives later
     * in onCharacteristicWrite.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            LogUtils.i("", "---writeCharacteristicWrite---BluetoothAdapter not initialized");
            return false;
        }
        LogUtils.info("", "---writeCharacteristicWrite---OTA isOTANotiy = " + otaNotify);
        boolean rs = bluetoothGatt.writeCharacteristic(characteristic);
        LogUtils.info("", "BluetoothAdapter_writeCharacteristic = " + rs);
        return rs;
    }

    private boolean hasBleFeature() {
        return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    // starts the periodic task
    private void startTimer() {
        // Sends one heartbeat at once when authenticated. Then, after 50 ms and every 3.5 s, it
        // sends one only while authenticated, the cloud box screen is closed and the OTA tool is
        // not running. A second call while the timer exists only sends the immediate heartbeat.
        if (authState == 1) sendData(new byte[]{-86, 125, 2, 1, 0});
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (!application.yunBoxScreenOpen && authState == 1 && !OTAToolsActivity.running) {
                        sendData(new byte[]{-86, 125, 2, 1, 0});
                    }
                }
            };

            timer.schedule(timerTask, 50, 3500);
        }
    }

    /**
     * Same frame as sendAuthentication: 0xAA 0x7D, command 1, length 7, the six bytes
     * ByteUtils.digitsToBcd returns, then 0. It is written straight to the characteristic,
     * skipping the queue, the throttle and the gattConnected check.
     */
    public void sendAuthenticationOta(String address) {
        if (address == null) {
            LogUtils.i("", "---sendAuthentication_ota--is null--");
            return;
        }
        LogUtils.info("", "---sendAuthentication_ota---" + address);
        byte[] arrayOfByte = ByteUtils.digitsToBcd(address, 6);
        byte[] authendication = new byte[11];
        authendication[0] = -86;
        authendication[1] = 125;
        authendication[2] = 1;
        authendication[3] = 7;
        authendication[4] = arrayOfByte[0];
        authendication[5] = arrayOfByte[1];
        authendication[6] = arrayOfByte[2];
        authendication[7] = arrayOfByte[3];
        authendication[8] = arrayOfByte[4];
        authendication[9] = arrayOfByte[5];
        authendication[10] = 0;
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(authendication);
            writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Command 25 with a key byte and a value byte, dropped unless authenticated as owner.
     */
    public void sendBatteryNumber(int key, int value) {
        if (authState != 1) {
            LogUtils.i("", "---sendBeterryNumber--is null--" + authState);
            return;
        }
        byte[] beterryType = new byte[6];
        beterryType[0] = -86;
        beterryType[1] = 125;
        beterryType[2] = 25;
        beterryType[3] = 2;
        beterryType[4] = (byte) key;
        beterryType[5] = (byte) value;
        sendData(beterryType);
    }

    public void sendBindState(String name, int type) {
        // Type 1 skips the check. Any other type needs a name and authState 2. The frame is
        // command 6 with the six encoded name bytes and the type in the last byte.
        if (type != 1 && (name == null || authState != 2)) {
            LogUtils.i("", "---sendBindSate--is null--" + authState);
            return;
        }
        LogUtils.i("", "---sendBindSate---" + name);
        byte[] bindBuffer = new byte[11];
        byte[] arrayOfByte = ByteUtils.digitsToBcd(name, 6);
        bindBuffer[0] = -86;
        bindBuffer[1] = 125;
        bindBuffer[2] = 6;
        bindBuffer[3] = 7;
        bindBuffer[4] = arrayOfByte[0];
        bindBuffer[5] = arrayOfByte[1];
        bindBuffer[6] = arrayOfByte[2];
        bindBuffer[7] = arrayOfByte[3];
        bindBuffer[8] = arrayOfByte[4];
        bindBuffer[9] = arrayOfByte[5];
        bindBuffer[10] = (byte) type;
        sendData(bindBuffer);
    }

    public void sendData(byte[] data) {
        // Frames are dropped silently while BLE is disabled app-wide or no link is up. Nothing
        // reports the drop to the caller.
        if (PhoneApplication.bleDisabled || !gattConnected) {
            return;
        }

        if (sendThread == null) startSendThread();

        // While OTA notify is on, a frame passes only if it does not start with 0xAA 0x7D or if
        // its command byte is 1. For example, a heartbeat (command 2) is dropped and
        // authentication (command 1) is kept.
        if (otaNotify) {
            // while OTA is active only foreign frames and authentication frames pass
            if (!((data[0] & 0xff) == 0xaa && (data[1] & 0xff) == 125) || ((data[2] & 0xff) == 1)) {
                sendThread.enqueue(data);
            }
        } else {
            sendThread.enqueue(data);
        }
    }

    public void pollStatus() {
        LogUtils.info("", "---sendBoxGetName:");
        // Command 51 with no payload.
        sendData(new byte[]{-86, 125, 51, 0});
    }

    /**
     * The frame is a fixed 20 bytes with length byte 14, so the name's bytes must fit in the 16
     * bytes after offset 4; a longer name makes arraycopy throw.
     */
    public void queryBoxName(String s) {
        if (s == null) {
            LogUtils.i("", "---sendBoxBle--is null--");
            return;
        }
        LogUtils.info("", "---sendBoxBle:" + s);
        byte[] arrayOfByte = ByteUtils.stringToBytes(s, "utf-8");
        byte[] arrayOfByte1 = new byte[20];
        arrayOfByte1[0] = -86;
        arrayOfByte1[1] = 125;
        arrayOfByte1[2] = 48;
        arrayOfByte1[3] = 14;
        System.arraycopy(arrayOfByte, 0, arrayOfByte1, 4, arrayOfByte.length);
        sendData(arrayOfByte1);
    }

    public void deleteBox() {
        LogUtils.info("", "---sendBoxBle_Remove");
        // Command 52 with no payload.
        sendData(new byte[]{-86, 125, 52, 0});
    }

    // status query: the device answers with a B2 status frame; the status characteristic is read
    // again too, as its type byte changes when a cloud box is added or deleted and getDeviceMode
    // takes the session's device type from it (a stale one undid the box)
    public void refreshStatus() {
        sendData(new byte[]{-86, 125, 4, 0});
        readBleEba2();
    }

    // tells the device the cloud box's add (0x30) or delete (0x31) result: 1 success, 0 failure
    public void reportResult(int code, int result) {
        sendData(new byte[]{-86, 125, 53, 2, (byte) code, (byte) result});
    }

    /**
     * Command 11 with 1 or 0. It has no authState check; only otaBusy blocks it.
     */
    public void sendControl(boolean value) {
        if (!otaBusy) sendData(new byte[]{-86, 125, 11, 1, (byte) (value ? 1 : 0)});
    }

    /**
     * Command byte -80 is 0xB0, the same type value parseProtocol reads as an event frame. There
     * is no authState check.
     */
    public void sendDistanceSpeed(int key, int value) {
        byte[] arrayOfByte = new byte[6];
        arrayOfByte[0] = -86;
        arrayOfByte[1] = 125;
        arrayOfByte[2] = -80;
        arrayOfByte[3] = 2;
        arrayOfByte[4] = (byte) key;
        arrayOfByte[5] = (byte) value;
        sendData(arrayOfByte);
    }

    public void sendDistanceAuto(int type) {
        if (authState != 1) {
            LogUtils.i("", "---sendDistanceAuto--is null--" + authState);
            return;
        }
        // The type is sent, then mirrored locally. 0 and 2 switch the speech limit off and on, but
        // the stored preference receives the raw type, 0 or 2. 3 and 4 set distance auto on and
        // off, 5 and 6 voice, 7 and 8 tone. Other types are only sent.
        sendData(new byte[]{-86, 125, 12, 1, (byte) type});
        if (type == 0) {
            limitSpeechSwitch = 0;
            spHelper.putInt("sp_limite_speech", type);
        } else if (type == 2) {
            limitSpeechSwitch = 1;
            spHelper.putInt("sp_limite_speech", type);
        } else if (type == 3) {
            distanceAutoSwitch = 1;
            spHelper.putInt("sp_distance_auto_switch", 1);
        } else if (type == 4) {
            distanceAutoSwitch = 0;
            spHelper.putInt("sp_distance_auto_switch", 0);
        } else if (type == 5) {
            btVoiceSwitch = 1;
            spHelper.putInt("sp_btvoice_switch", 1);
        } else if (type == 6) {
            btVoiceSwitch = 0;
            spHelper.putInt("sp_btvoice_switch", 0);
        } else if (type == 7) {
            btToneSwitch = 1;
            spHelper.putInt("sp_bttone_switch", 1);
        } else if (type == 8) {
            btToneSwitch = 0;
            spHelper.putInt("sp_bttone_switch", 0);
        }
    }

    public void sendEventPassword(int supportPassword) {
        if (authState != 1) {
            LogUtils.i("", "---sendEventPassWord--is null--" + authState);
            return;
        }
        // Command 13 with one byte, only when authenticated as owner.
        sendData(new byte[]{-86, 125, 13, 1, (byte) supportPassword});
    }

    public void sendEventState(int index, int type) {
        if (authState != 1) {
            LogUtils.i("", "---sendEventSate--is null--" + authState);
            return;
        }
        // Index 14 also schedules an HID bond and connect 7 s later, to the connected device or
        // the pending one.
        if (index == 14) {
            handler.removeMessages(MSG_CONNECT_HID);
            handler.sendEmptyMessageDelayed(MSG_CONNECT_HID, 7000);
        }
        byte[] arrayOfByte = new byte[6];
        arrayOfByte[0] = -86;
        arrayOfByte[1] = 125;
        arrayOfByte[2] = 9;
        arrayOfByte[3] = 2;
        arrayOfByte[4] = (byte) index;
        arrayOfByte[5] = (byte) type;
        sendData(arrayOfByte);
    }

    public void sendJxsMode(int key, int value2, int value3, int value4, int value5, int value6) {
        if (authState != 1) {
            LogUtils.i("", "---sendJXSMode--is null--IsAuthentication = " + authState);
            return;
        }
        // Command 28 with length 6: the key and five values fill bytes 4..9, and byte 10 stays 0.
        byte[] arrayOfByte = new byte[11];
        arrayOfByte[0] = -86;
        arrayOfByte[1] = 125;
        arrayOfByte[2] = 28;
        arrayOfByte[3] = 6;
        arrayOfByte[4] = (byte) (key & 0xff);
        arrayOfByte[5] = (byte) value2;
        arrayOfByte[6] = (byte) value3;
        arrayOfByte[7] = (byte) value4;
        arrayOfByte[8] = (byte) value5;
        arrayOfByte[9] = (byte) value6;
        sendData(arrayOfByte);
    }

    public void sendJsonState(int p) {
        if (authState != 1) {
            LogUtils.i("", "---sendJsonSate--is null--" + authState);
            return;
        }
        byte[] arrayOfByte = new byte[11];
        arrayOfByte[0] = -86;
        arrayOfByte[1] = 125;
        arrayOfByte[2] = 32;
        arrayOfByte[3] = 7;
        // Packs the application settings into the bit positions that header byte 12 uses. For
        // example, countD 1, levelType 2, shockLevel 1, findVoice 0 and startVoice 2 give
        // 1|4|8|128 = 141. shockLevel 3 and startVoiceType 3 add no bits.
        int i1 = 0;
        if (application.countD == 1) i1 |= 1;
        if (application.levelType == 1) i1 |= 2;
        else if (application.levelType == 2) i1 |= 4;
        else if (application.levelType == 3) i1 |= 6;
        if (application.shockLevel == 1) i1 |= 8;
        else if (application.shockLevel == 0) {
        } else if (application.shockLevel == 2) i1 |= 16;
        if (application.findVoiceType == 1) i1 |= 32;
        if (application.startVoiceType == 1) i1 |= 64;
        else if (application.startVoiceType == 2) i1 |= 128;
        arrayOfByte[4] = (byte) i1;
        arrayOfByte[5] = 0;
        arrayOfByte[6] = 0;
        arrayOfByte[7] = (byte) (application.autoFlameMinutes & 0xFF);
        arrayOfByte[8] = 0;
        arrayOfByte[9] = 0;
        arrayOfByte[10] = 0;
        sendData(arrayOfByte);
    }

    public void sendJxsSupport(int supportJXS) {
        if (authState != 1) return;
        sendData(new byte[]{-86, 125, 14, 1, (byte) supportJXS});
    }

    public void sendNaviInfo(int state, int countdownTime, int naviType) {
        // Nothing is sent while navigation sync is off or before owner authentication.
        if (application.naviSyncSwitch == 0) return;
        LogUtils.info("", "send navi info--- dir = " + state + "" + countdownTime + ",IsAuthentication = " + authState);
        if (authState != 1) return;
        int supportGso = DEFAULT_NAVI_CODE;
        switch (state) {
            case -2:
                supportGso = 81;
                break;
            case -1:
                supportGso = 80;
                break;
            case 2:
                supportGso = 41;
                break;
            case 3:
                supportGso = 55;
                break;
            case 4:
                supportGso = 49;
                break;
            case 5:
                supportGso = 57;
                break;
            case 6:
                supportGso = 48;
                break;
            case 7:
                supportGso = 56;
                break;
            case 8:
                supportGso = 51;
                break;
            case 9:
                break;
            case 19:
                supportGso = 72;
                break;
            case 29:
                supportGso = 37;
                break;
            case 30:
                supportGso = 53;
                break;
            case 31:
                supportGso = 70;
                break;
            case 32:
                supportGso = 67;
                break;
            case 33:
                supportGso = 54;
                break;
            case 35:
                supportGso = 52;
                break;
            case 39:
                supportGso = 71;
                break;
            case 43:
                supportGso = 40;
                break;
            case 44:
                supportGso = 66;
                break;
            case 45:
                supportGso = 32;
                break;
            case 47:
                supportGso = 69;
                break;
            default:
                break;
        }
        // Countdown and navigation type go as their low 24 bits, big-endian. For example, a
        // countdown of 300 becomes 00 01 2C.
        sendData(new byte[]{-86, 125, 15, 7, (byte) supportGso, (byte) (countdownTime >> 16), (byte) (countdownTime >> 8), (byte) countdownTime,
                (byte) (naviType >> 16), (byte) (naviType >> 8), (byte) naviType});
    }

    public void sendTimeSync() {
        int supportLocation = application.timeSyncSwitch;
        // Requires owner authentication and an up link, because the frame is otherwise dropped by
        // sendData anyway.
        if (authState != 1 || !isConnected()) {
            LogUtils.i("", "---sendTimeSyn--is null--" + authState);
            return;
        }
        byte[] arrayOfByte = new byte[10];
        arrayOfByte[0] = -86;
        arrayOfByte[1] = 125;
        arrayOfByte[2] = 22;
        arrayOfByte[3] = 6;
        int[] ymdhm = TimeUtils.getCurrentDateParts();
        // Parts 3, 4 and 5 are sent first, then part 0 minus 2000, then parts 1 and 2.
        arrayOfByte[4] = (byte) ymdhm[3];
        arrayOfByte[5] = (byte) ymdhm[4];
        arrayOfByte[6] = (byte) ymdhm[5];
        arrayOfByte[7] = (byte) (ymdhm[0] - 2000 & 0xFF);
        arrayOfByte[8] = (byte) ymdhm[1];
        arrayOfByte[9] = (byte) ymdhm[2];
        sendData(arrayOfByte);
    }

    /**
     * Command 7 frame with the six encoded address bytes and the key in the last byte. It has no
     * authState check.
     */
    public void sendUnBindState(String address, int key) {
        if (address == null) {
            LogUtils.i("", "---sendUnBindSate--is null--");
            return;
        }
        LogUtils.i("", "---sendUnBindSate---" + address);
        byte[] arrayOfByte = ByteUtils.digitsToBcd(address, 6);
        byte[] authendication = new byte[11];
        authendication[0] = -86;
        authendication[1] = 125;
        authendication[2] = 7;
        authendication[3] = 7;
        authendication[4] = arrayOfByte[0];
        authendication[5] = arrayOfByte[1];
        authendication[6] = arrayOfByte[2];
        authendication[7] = arrayOfByte[3];
        authendication[8] = arrayOfByte[4];
        authendication[9] = arrayOfByte[5];
        authendication[10] = (byte) key;
        sendData(authendication);
    }

    public boolean sendWifiConfig(String cityName, String wifimac) {
        LogUtils.info("", "-----name = " + (cityName == null ? "null" : "okok") + "-----ssid = " + (cityName != null ? "okok" : "null"));
        if (TextUtils.isEmpty(cityName) || TextUtils.isEmpty(wifimac)) return false;
        if (authState != 1) return false;
        byte[] cityNameBytes = ByteUtils.stringToBytes(cityName, "UTF-8");
        byte[] wifimacSb = ByteUtils.stringToBytes(wifimac, "UTF-8");
        // Layout: header, command 18, a length byte equal to both field lengths plus one, a byte
        // holding the two lengths, then the two fields. For example, fields of 5 and 8 bytes give
        // a length of 14 and the byte 0x58; lengths over 15 do not fit their nibble.
        byte[] arrayOfByte = new byte[cityNameBytes.length + 5 + wifimacSb.length];
        arrayOfByte[0] = -86;
        arrayOfByte[1] = 125;
        arrayOfByte[2] = 18;
        arrayOfByte[3] = (byte) (cityNameBytes.length + wifimacSb.length + 1);
        // high nibble: name length, low nibble: second field length
        arrayOfByte[4] = (byte) ((wifimacSb.length & 0x0f) | ((cityNameBytes.length << 4) & 0xf0));
        System.arraycopy(cityNameBytes, 0, arrayOfByte, 5, cityNameBytes.length);
        System.arraycopy(wifimacSb, 0, arrayOfByte, cityNameBytes.length + 5, wifimacSb.length);
        sendData(arrayOfByte);
        return true;
    }

    public void setNetListener(BleNetLissenner paramBleNetLissenner) {
        netListener = paramBleNetLissenner;
    }

    /**
     * Synchronized because SendThread calls it after repeated write failures. The timer and status
     * are reset even with no gatt; without one it returns before the flags and listeners change.
     * true closes and releases the gatt, and false only disconnects it.
     */
    public synchronized void closeConnection(boolean isscann) {
        LogUtils.info("", "---close----" + gattConnected + ",mBluetoothGatt = " + (bluetoothGatt == null ? "null null" : "") + ",isscann = " + isscann);
        cancelTimer();
        mtuNegotiated = false;
        responseReceived = false;
        statusBytes[0] = 0;
        for (int j = 0; j < statusBytes.length; j++) statusBytes[j] = 0;
        if (bluetoothGatt == null) return;
        if (isscann) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        } else bluetoothGatt.disconnect();
        gattConnected = false;
        resetSendState();
        deviceName = EMPTY_NAME;
        connectedDevice = null;
        authState = -1;
        if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
        // Listeners hear 160 with state 0, the same event the disconnect callback sends.
        onEvent(160, 0, "");
    }

    public void setOtaListener(OTALissener listener) {
        this.otaListener = listener;
    }

    /**
     * Disconnects and keeps the BluetoothGatt object, so connectDevice can reopen the link later.
     */
    public void resetConnection() {
        closeConnection(false);
    }

    public String getProductCode() {
        return application.getProductCode();
    }

    /**
     * Returns true when the connect request was issued or the same address is already up. Another
     * address that is still up is disconnected and false is returned, so the caller must call
     * again. The real link state arrives in onConnectionStateChange.
     */
    public boolean connectDevice(final String paramString) {
        if (application.hasBluetoothPermissions(application) && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            LogUtils.info("", "" + paramString);
            scanLeDevice(false);
            if (bluetoothAdapter == null || TextUtils.isEmpty(paramString)) {
                LogUtils.info("", "BluetoothAdapter不能初始化 or 未知 address.");
                return false;
            }
            if (bluetoothGatt != null) {
                LogUtils.info("", "" + currentAddress + "" + isConnected());
                if (paramString.equals(currentAddress) && isConnected()) {
                    return true;
                }
                if (!paramString.equals(currentAddress) && isConnected()) {
                    closeConnection(false);
                    return false;
                }
            }
            final BluetoothDevice localBluetoothDevice = bluetoothAdapter.getRemoteDevice(paramString);
            if (localBluetoothDevice == null) {
                LogUtils.i("", "设备没找到，不能连接");
                return false;
            }
            currentAddress = paramString;
            connectedDevice = localBluetoothDevice;
            // Any previous gatt is closed before connectGatt so that only one client stays
            // registered. autoConnect is false, so the attempt is direct.
            if (bluetoothGatt != null) bluetoothGatt.close();
            bluetoothGatt = localBluetoothDevice.connectGatt(context, false, gattCallback);
            LogUtils.info("", "");
            return true;
        }
        return false;
    }

    /**
     * Only stops the heartbeat and disconnects. The disconnect callback does the field and
     * listener cleanup.
     */
    public void disconnect() {
        LogUtils.info("", "---disconnect----" + gattConnected);
        cancelTimer();
        if (bluetoothGatt == null) return;
        bluetoothGatt.disconnect();
    }

    /**
     * Like release, but also drops the singleton so the next getInstance builds a new object.
     */
    public void destroy() {
        if (scanning) scanLeDevice(false);
        closeConnection(false);
        instance = null;
        handler.removeCallbacksAndMessages(null);
    }

    public BluetoothDevice getConnectedProfileDevice(BluetoothProfile.ServiceListener paramServiceListener) {
        foundDevice = null;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) return null;
        if (bluetoothAdapter == null) {
            initAdapter();
        }

        // Profile ids 2, 1 and 3 are A2DP, headset and health. The headset wins over health and
        // health over A2DP. When none is connected, the listener gets onServiceDisconnected(-1) at
        // once.
        int a2dpFlag = this.bluetoothAdapter.getProfileConnectionState(2);
        int headsetFalg = this.bluetoothAdapter.getProfileConnectionState(1);
        int healthFag = this.bluetoothAdapter.getProfileConnectionState(3);
        int flag = -1;
        if (headsetFalg == BluetoothProfile.STATE_CONNECTED) {
            flag = 1;
        } else if (healthFag == BluetoothProfile.STATE_CONNECTED) {
            flag = 3;
        } else if (a2dpFlag == BluetoothProfile.STATE_CONNECTED) {
            flag = 2;
        }
        LogUtils.info("", "getConnectBt*********************---flag = " + flag);
        if (flag != -1) this.bluetoothAdapter.getProfileProxy(context, paramServiceListener, flag);
        else paramServiceListener.onServiceDisconnected(-1);
        // foundDevice was reset to null on entry. The connected device reaches the caller through
        // the listener's proxy callback.
        return foundDevice;
    }

    /**
     * Stops any scan, disconnects without releasing the gatt and drops every pending handler step.
     */
    public void release() {
        if (scanning) scanLeDevice(false);
        closeConnection(false);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Type 1 sets the flag and sends on. Type 0 sends off but keeps the flag. Type 26 only clears
     * the flag. Other values do nothing.
     */
    public void setVoiceMode(int type) {
        if (type == 1) {
            voiceEnabled = true;
            sendData(new byte[]{-86, 125, 10, 1, 1});
        } else if (type == 0) {
            sendData(new byte[]{-86, 125, 10, 1, 0});
        } else if (type == 26) {
            voiceEnabled = false;
        }
    }

    /**
     * Leaving OTA mode lets sendData queue every frame again and routes writes back to the main
     * characteristic.
     */
    public void clearOtaListener() {
        otaListener = null;
        otaNotify = false;
        otaWriteCharacteristic = null;
    }

    /**
     * Same command 9 frame as sendEventState, but with no authState check and no HID step.
     */
    public void sendSmartSwitch(int key, int value) {
        byte[] arrayOfByte = new byte[6];
        arrayOfByte[0] = -86;
        arrayOfByte[1] = 125;
        arrayOfByte[2] = 9;
        arrayOfByte[3] = 2;
        arrayOfByte[4] = (byte) key;
        arrayOfByte[5] = (byte) value;
        sendData(arrayOfByte);
    }

    /**
     * Reads little-endian 16-bit values from the last status read. For example, bytes 10 27 give
     * 10000. Any other index returns 0.
     */
    public double getStatusValue(int index) {
        double rs = 0;
        switch (index) {
            case 0:// voltage
                rs = (statusBytes[2] & 255) | ((statusBytes[3] & 255) << 8);
                break;
            case 1:// current
                rs = (statusBytes[4] & 255) | ((statusBytes[5] & 255) << 8);
                break;

            default:
                break;
        }
        return rs;
    }

    public void clearBleDateCallback() {
        bleDateCallback = null;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public void clearYiBiaoListener() {
        yiBiaoListener = null;
    }

    public boolean enableOtaNotify(boolean is) {
        LogUtils.info(OtaController.Companion.getTAG(), "----OtaNotiy---" + otaNotify);
        // writeOta calls this with false before every write. Once notify is on, that call returns
        // at once without touching the gatt.
        if (otaNotify && !is) return true;
        if (bluetoothGatt == null || connectedDevice == null || BluetoothDevice.DEVICE_TYPE_CLASSIC == connectedDevice.getType()) {
            LogUtils.i(OtaController.Companion.getTAG(), "OtaNotiy : 1111111***");
            return false;
        }
        BluetoothGattService gService = bluetoothGatt.getService(UUID_OTA_SERVICE);
        if (gService == null) {
            LogUtils.i(OtaController.Companion.getTAG(), "OtaNotiy : UUID not");
            return false;
        }
        BluetoothGattCharacteristic mCharacteristic = gService.getCharacteristic(UUID_READ_CHAR);
        if (mCharacteristic == null) {
            LogUtils.i(OtaController.Companion.getTAG(), "OtaNotiy : UUID_WRITE not");
            return false;
        }
        if (gService != null && otaWriteCharacteristic == null) {
            otaWriteCharacteristic = gService.getCharacteristic(UUID_WRITE_CHAR);
        }
        // The write characteristic is cached before notify is enabled. A descriptor write that
        // succeeds then triggers the 256 MTU request in onDescriptorWrite.
        otaNotify = bluetoothGatt.setCharacteristicNotification(mCharacteristic, true);
        if (otaNotify) {
            List<BluetoothGattDescriptor> descriptors = mCharacteristic.getDescriptors();
            if (descriptors != null && descriptors.size() > 0) {
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    otaNotify = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!otaNotify) {
                        otaNotify = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
            LogUtils.i(OtaController.Companion.getTAG(), "OtaNotiy : service UUID--" + gService.getUuid() + ",---" + otaNotify);
        }
        return otaNotify;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void clearYunBoxListener() {
        yunBoxListener = null;
    }

    public String getBindId() {
        return application.session.deviceId;
    }

    // name of the connected BLE device
    public String getUserPhone() {
        return deviceName;
    }

    // connected, and the device answered the authentication as owner (1) or unbound (2)
    public boolean isBleDeviceReady() {
        return isConnected() && authState > 0;
    }

    // a value the device reported, kept in the preferences under its key ("carSN": MCU serial)
    public String getSetValue(String key) {
        return spHelper.getString(key, "");
    }

    /**
     * Removes by tag only; the listener argument is not used.
     */
    public void unregisterListener(BleLissenner paramRadioLissenner, String tag) {
        LogUtils.info("", "---unregistBleLissenner---" + tag);
        bleListeners.remove(tag);
    }

    public void scanWithListener(boolean scale, BTUPDateLissenner paramRadioFragmentLissenner) {
        if (!application.hasBluetoothPermissions(application))
            return;
        // true restarts scanning. It stops the current scan and removes every pending handler
        // step, including reconnects and authentication, before a new 25 s scan. false only swaps
        // the listener and pushes the current list.
        if (scale) {
            if (paramRadioFragmentLissenner != null) btUpdateListener = paramRadioFragmentLissenner;
            if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
            if (scanning) {
                scanLeDevice(false);
            }
            handler.removeCallbacksAndMessages(null);
            scanLeDevice(true);
        } else {
            if (paramRadioFragmentLissenner != null) btUpdateListener = paramRadioFragmentLissenner;
            if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            initAdapter();
        }
        return bluetoothAdapter;
    }

    public void clearJxsListener() {
        jxsListener = null;
    }

    /**
     * Bonding and the profile proxy request run on a new thread. The HID connect itself happens
     * later in MyBluetoothStateListener.
     */
    public void connectHid(final BluetoothDevice device) {
        if (device == null) {
            LogUtils.i("", "-----  hid connect is null------");
            return;
        }
        hidDevice = device;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (createBond(device)) {
                    if (bluetoothAdapter == null) initAdapter();
                    bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HID_HOST);
                }
            }
        }).start();
    }

    public void notifyScanListener() {
        if (btUpdateListener != null) btUpdateListener.scanndevices(scanResults);
    }

    public void sendUserSet(int length, String mac) {
        if (mac == null) {
            LogUtils.i("", "---UserSet--is null--");
            return;
        }
        // When not authenticated, authentication is repeated after 500 ms and listeners hear event
        // length with state 0 instead of the frame going out.
        if (authState != 1) {
            handler.removeMessages(MSG_AUTHENTICATE);
            handler.sendEmptyMessageDelayed(MSG_AUTHENTICATE, 500);
            onEvent(length, 0, "");
            return;
        }
        LogUtils.info("", "---UserSet---" + mac);
        byte[] arrayOfByte = ByteUtils.digitsToBcd(mac, 6);
        // The length parameter becomes the command byte. Length 6 covers the six encoded bytes.
        byte[] authendication = new byte[10];
        authendication[0] = -86;
        authendication[1] = 125;
        authendication[2] = (byte) length;
        authendication[3] = 6;
        authendication[4] = arrayOfByte[0];
        authendication[5] = arrayOfByte[1];
        authendication[6] = arrayOfByte[2];
        authendication[7] = arrayOfByte[3];
        authendication[8] = arrayOfByte[4];
        authendication[9] = arrayOfByte[5];
        sendData(authendication);
    }

    /**
     * Returns 1 when the write was accepted, 0 when refused or interrupted, and 2 when there is no
     * gatt or service. The first lookup sleeps 200 ms on the calling thread before writing.
     */
    public int writeBleEba(byte[] data) {
        LogUtils.info("", "" + ByteUtils.bytesToHex(data));
        if (ebaWriteCharacteristic != null) {
            ebaWriteCharacteristic.setValue(data);
            return writeCharacteristic(ebaWriteCharacteristic) ? 1 : 0;
        }
        int code = 0;
        try {
            if (bluetoothGatt != null && bluetoothGatt.getService(UUID_EBA_SERVICE) != null) {
                ebaWriteCharacteristic = bluetoothGatt.getService(UUID_EBA_SERVICE).getCharacteristic(UUID_EBA_WRITE_CHAR);
                ebaWriteCharacteristic.setValue(data);
                Thread.sleep(200);
                return writeCharacteristic(ebaWriteCharacteristic) ? 1 : 0;
            }
            code = 2;
            LogUtils.i("", "-----writeBleEBA1 mBluetoothGatt is null---");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return code;
    }

    public void initAdapter() {
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Writes directly instead of through the queue, with one retry 10 ms later. writeFailCount
     * carries across calls, so two failed attempts force a fresh lookup of the OTA characteristic
     * and a final try with its own retry. The sleeps block the calling thread.
     */
    public boolean writeOta(byte[] paramArrayOfByte) {
        enableOtaNotify(false);
        if (bluetoothGatt == null || connectedDevice == null || BluetoothDevice.DEVICE_TYPE_CLASSIC == connectedDevice.getType()) {
            LogUtils.i(OtaController.Companion.getTAG(), "writeBleOTA eorr: 22222***");
            writeFailCount = 0;
            return false;
        }
        boolean bool = false;
        if (otaWriteCharacteristic != null) {
            try {
                otaWriteCharacteristic.setValue(paramArrayOfByte);
                bool = bluetoothGatt.writeCharacteristic(otaWriteCharacteristic);
                LogUtils.info(OtaController.Companion.getTAG(), "send writeBleOTA size = " + paramArrayOfByte.length + "" + bool);
                if (bool) {
                    Thread.sleep(5);
                    writeFailCount = 0;
                } else {
                    writeFailCount++;
                    Thread.sleep(10);
                    otaWriteCharacteristic.setValue(paramArrayOfByte);
                    bool = bluetoothGatt.writeCharacteristic(otaWriteCharacteristic);
                    if (bool) {
                        writeFailCount = 0;
                    } else {
                        writeFailCount++;
                    }
                }
            } catch (Exception localException) {
                localException.printStackTrace();
                LogUtils.i(OtaController.Companion.getTAG(), "writeBleOTA : erorr " + localException.getMessage());
            }
            // For example, one failed attempt followed by a good retry resets the count and
            // returns true. Two failures reach 2 and fall through to the lookup below.
            if (writeFailCount < 2) return bool;
            writeFailCount = 0;
        }
        // look the OTA write characteristic up again
        BluetoothGattService gService = bluetoothGatt.getService(UUID_OTA_SERVICE);
        if (gService == null) {
            LogUtils.i(OtaController.Companion.getTAG(), "writeBleOTA : UUID not");
            return false;
        }
        otaWriteCharacteristic = gService.getCharacteristic(UUID_WRITE_CHAR);
        if (otaWriteCharacteristic == null) {
            LogUtils.i(OtaController.Companion.getTAG(), "writeBleOTA : UUID_WRITE not");
            return false;
        }
        try {
            Thread.sleep(10);
            otaWriteCharacteristic.setValue(paramArrayOfByte);
            bool = bluetoothGatt.writeCharacteristic(otaWriteCharacteristic);
            LogUtils.info(OtaController.Companion.getTAG(), "send writeBleOTA size = " + paramArrayOfByte.length + "" + bool);
            if (bool) {
                Thread.sleep(5);
            } else {
                Thread.sleep(10);
                otaWriteCharacteristic.setValue(paramArrayOfByte);
                bool = bluetoothGatt.writeCharacteristic(otaWriteCharacteristic);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
            LogUtils.i(OtaController.Companion.getTAG(), "writeBleOTA : erorr " + localException.getMessage());
        }
        return bool;
    }

    /**
     * True from connection to disconnect; it says nothing about authentication.
     */
    public boolean isConnected() {
        return gattConnected;
    }

    /**
     * Called by SendThread for each queued frame. In OTA mode frames go to writeOta, otherwise to
     * the main write characteristic, which is looked up again when missing. false counts as a
     * failure in SendThread.
     */
    public boolean writeBleThread(byte[] paramArrayOfByte) {
        LogUtils.info("", "----writeBleThread---" + ByteUtils.bytesToHex(paramArrayOfByte));
        if (otaNotify) {
            return writeOta(paramArrayOfByte);
        }
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(paramArrayOfByte);
            return writeCharacteristic(writeCharacteristic);
        }
        LogUtils.i("", "-----writeBleThread is null---");
        if (bluetoothGatt != null && bluetoothGatt.getService(UUID_MAIN_SERVICE) != null) {
            writeCharacteristic = bluetoothGatt.getService(UUID_MAIN_SERVICE).getCharacteristic(UUID_WRITE_CHAR);
        }
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(paramArrayOfByte);
            return writeCharacteristic(writeCharacteristic);
        }
        return false;
    }

    public boolean isOtaNotify() {
        return otaNotify;
    }

    // Requests a read of the status characteristic; the result arrives in onCharacteristicRead.
    // Returns 2 when no gatt or service is available, otherwise 0.
    public int readBleEba2() {
        LogUtils.info("", "");
        if (ebaReadCharacteristic != null && bluetoothGatt != null) {
            bluetoothGatt.readCharacteristic(ebaReadCharacteristic);
            return 0;
        }
        try {
            if (bluetoothGatt != null && bluetoothGatt.getService(UUID_EBA_SERVICE) != null) {
                ebaReadCharacteristic = bluetoothGatt.getService(UUID_EBA_SERVICE).getCharacteristic(UUID_EBA_READ_CHAR);
                // The short sleep after a fresh lookup delays the read on the calling thread,
                // which on the poll path is the main looper.
                Thread.sleep(50);
                bluetoothGatt.readCharacteristic(ebaReadCharacteristic);
                return 0;
            }
            if (bluetoothGatt == null) {
                LogUtils.i("", "-----readBleEBA2 mBluetoothGatt is null---");
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // the service may not be discovered yet: wait briefly and look again
        try {
            Thread.sleep(50);
            if (bluetoothGatt.getService(UUID_EBA_SERVICE) != null) {
                ebaReadCharacteristic = bluetoothGatt.getService(UUID_EBA_SERVICE).getCharacteristic(UUID_EBA_READ_CHAR);
                Thread.sleep(50);
                bluetoothGatt.readCharacteristic(ebaReadCharacteristic);
                return 0;
            }
            LogUtils.i("", "-----readBleEBA2 mBluetoothGatt is null---");
            return 2;
        } catch (Exception e1) {
            e1.printStackTrace();
            return 0;
        }
    }

    public void setBleDateCallback(IBleDateCallback ibc) {
        this.bleDateCallback = ibc;
    }

    public void setYiBiaoListener(IYiBiaoLisnner iYiBiaoLisnner) {
        this.yiBiaoListener = iYiBiaoLisnner;
    }

    public void setListener(IYunBoxLisnner iYunBoxLisnner) {
        this.yunBoxListener = iYunBoxLisnner;
    }

    /**
     * A second listener under the same tag replaces the first.
     */
    public void registerListener(BleLissenner paramBleLissenner, String tag) {
        LogUtils.info("", "---registBleLissenner---" + tag);
        this.bleListeners.put(tag, paramBleLissenner);
    }

    /**
     * Unbonds paired devices whose name equals application.getDeviceName(), or equals or ends with
     * the product code. Devices with no name are skipped.
     */
    public void removeBondedDevices() {
        if (bluetoothAdapter == null) return;
        for (BluetoothDevice localBluetoothDevice : bluetoothAdapter.getBondedDevices()) {
            if (localBluetoothDevice == null) continue;
            String productName = localBluetoothDevice.getName();
            if (TextUtils.isEmpty(productName)) continue;
            String productName2 = application.getProductCode();
            if (TextUtils.isEmpty(productName2) || productName2.equals(EMPTY_NAME)) productName2 = "";
            if (!TextUtils.isEmpty(productName) && (productName.equals(application.getDeviceName()) || productName.equals(productName2) || productName.endsWith(productName2)))
                removeBond(localBluetoothDevice);
        }
    }

    /**
     * Same as removeBondedDevices, but matches only on the product code.
     */
    public void removeProductBonds() {
        if (bluetoothAdapter == null) return;
        for (BluetoothDevice classicDevice : bluetoothAdapter.getBondedDevices()) {
            if (classicDevice == null) continue;
            String mDeviceName = classicDevice.getName();
            if (TextUtils.isEmpty(mDeviceName)) continue;
            String needName = application.getProductCode();
            if (TextUtils.isEmpty(needName) || needName.equals(EMPTY_NAME)) needName = "";
            if (!TextUtils.isEmpty(mDeviceName) && (mDeviceName.equals(needName) || mDeviceName.endsWith(needName)))
                removeBond(classicDevice);
        }
    }

    public void setJxsListener(BleLissenner_jxs bleLissenner_jxs) {
        this.jxsListener = bleLissenner_jxs;
    }

    /**
     * Starting needs the adapter on, and every call needs the BLE feature; without it a toast is
     * shown. A start while scanning does nothing. A stop always clears the flag and stops
     * whichever scanner this API level uses.
     */
    public void scanLeDevice(boolean enable) {
        LogUtils.info("", "---scanLeDevice---enable = " + enable + ",mScanning = " + scanning);
        if (enable && (!BluetoothAdapter.getDefaultAdapter().isEnabled() || bluetoothAdapter == null)) {
            LogUtils.i("", "---scanLeDevice---isEnabled = false");
            return;
        }
        if (!hasBleFeature()) {
            LogUtils.i("", "-------no----BLEBluetooth-------------");
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (enable) {
            if (scanning) return;
            // stop scanning after a timeout
            scanResults.clear();
            handler.removeMessages(MSG_SCAN_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, 25000);
            scanning = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // filters stays empty and the builder is never built, so results are matched by
                // matchesDeviceName in the callback.
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setServiceUuid(new ParcelUuid(UUID_MAIN_SERVICE));
                builder.setServiceData(new ParcelUuid(UUID_MAIN_SERVICE), new byte[]{(byte) 0xAF, 0x30});
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                bluetoothAdapter.getBluetoothLeAdvertiser();
                ScanSettings settings = new ScanSettings.Builder().build();
                if (scanner != null) {
                    scanner.startScan(filters, settings, scanCallback);
                }
            } else {
                bluetoothAdapter.startLeScan(legacyScanCallback);
            }
        } else {
            scanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            } else {
                bluetoothAdapter.stopLeScan(legacyScanCallback);
            }
        }
    }

    public void sendKey(int key) {
        LogUtils.info("", "---IsAuthentication*****" + authState + ",key = " + key);
        // When not authenticated, authentication is repeated after 500 ms and listeners hear event
        // key with state 0. Keys 2..5 go out as command 3, and other keys are ignored.
        if (authState != 1) {
            handler.removeMessages(MSG_AUTHENTICATE);
            handler.sendEmptyMessageDelayed(MSG_AUTHENTICATE, 500);
            onEvent(key, 0, "");
            return;
        }
        switch (key) {
            case 2:
                sendData(new byte[]{-86, 125, 3, 1, 2});
                break;
            case 3:
                sendData(new byte[]{-86, 125, 3, 1, 3});
                break;
            case 4:
                sendData(new byte[]{-86, 125, 3, 1, 4});
                break;
            case 5:
                sendData(new byte[]{-86, 125, 3, 1, 5});
                break;
        }
    }

    public void sendHeartbeat() {
        // Same frame the heartbeat timer sends, only when authenticated as owner.
        if (authState == 1) sendData(new byte[]{-86, 125, 2, 1, 0});
    }

    public void sendAuthentication(String address) {
        // throttle repeated authentication requests
        if (System.currentTimeMillis() - lastSendTime <= 800) {
            return;
        }
        if (address == null) {
            LogUtils.i("", "---sendAuthentication--is null--");
            return;
        }
        lastSendTime = System.currentTimeMillis();
        LogUtils.info("", "---sendAuthentication---" + address);
        byte[] arrayOfByte = ByteUtils.digitsToBcd(address, 6);
        byte[] authendication = new byte[11];
        authendication[0] = -86;
        authendication[1] = 125;
        authendication[2] = 1;
        authendication[3] = 7;
        authendication[4] = arrayOfByte[0];
        authendication[5] = arrayOfByte[1];
        authendication[6] = arrayOfByte[2];
        authendication[7] = arrayOfByte[3];
        authendication[8] = arrayOfByte[4];
        authendication[9] = arrayOfByte[5];
        authendication[10] = 0;
        sendData(authendication);
    }

    /**
     * Returns bit index of value as 0 or 1. For example, value 0x16 with index 2 gives (22 & 4) >>
     * 2 = 1. A byte passed in is sign-extended, which still keeps its own bit 7 correct for
     * indices 0..7.
     */
    public int getFaultBit(int value, int index) {
        return (value & (1 << index)) >> index;
    }

    public void onIdle(int state) {
    }

    /**
     * Receives the 181 dotted address, or null, and "resend" for event 18 with state 0.
     */
    public interface BleNetLissenner {
        void onBleNetMsg(int result, String msg);
    }

    /**
     * Receives the 193 state and flag, or the data array when the state is 1.
     */
    public interface BleLissenner_jxs {
        void onBle_JxsState(int state, int flag);

        void getdate(int type, byte[] cardDate);
    }

    /**
     * Shared by every tagged listener. onBleState carries events, onBleCommonMsg carries the codes
     * 1, 2, 3, 10, 11 and 12 from parseProtocol and onEvent, onBleHealderMsg follows each header
     * frame, and getdate carries nameBytes.
     */
    public interface BleLissenner {
        void onBleMsg(int result, String msg);

        void onBleState(int result, int state);

        void onBleCommonMsg(int result);

        void onBleHealderMsg();

        void getdate(byte[] cardDate, int result);
    }

    // write thread
    class SendThread extends Thread {
        /**
         * Frame currently being written. It is kept so that a failed write can be put back at the
         * tail of the queue.
         */
        private byte[] pendingData = null;

        /**
         * Wakes the thread only when it is parked in wait. While it is writing, the new frame is
         * picked up by the inner loop.
         */
        public void enqueue(byte[] data) {
            sendQueue.offer(data);
            LogUtils.info("", "----addSendQueue--Thread state = " + getState() + "," + sendingActive + ",addSize = " + data.length);
            if (getState() == State.WAITING) {
                synchronized (this) {
                    notify();
                }
            }
        }

        @Override
        public void run() {
            while (sendingActive) {
                try {
                    // Drains the queue one frame at a time with a 400 ms gap. A failed frame is
                    // put back while sendFailCount is at most 3 and the queue holds at most six,
                    // so it gets up to three retries. The fifteenth failure in a row clears the
                    // queue and closes the link.
                    while ((pendingData = sendQueue.poll()) != null) {
                        try {
                            if (!writeBleThread(pendingData)) {
                                sendFailCount++;
                                if (sendFailCount >= 15) {
                                    TextUtils.isEmpty(application.session.bluetoothMac);
                                    sendQueue.clear();
                                    closeConnection(false);
                                }
                                if (sendFailCount <= 3 && sendQueue.size() <= 6) {
                                    sendQueue.offer(pendingData);
                                }
                            } else {
                                sendFailCount = 0;
                            }
                        } catch (Exception ex) {
                        }
                        Thread.sleep(400);
                    }
                    // Sleeps only when the queue is still empty under the lock, until enqueue
                    // notifies.
                    synchronized (this) {
                        if (sendQueue.size() <= 0) {
                            wait();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resetSendState();
                    LogUtils.i("", "--SendThread erorr--" + e.getMessage());
                }
            }
        }
    }

    /**
     * onBleConnection is called on disconnect, onRcvData for OTA service notifications, and
     * onOTAMtuChanged after each successful MTU change.
     */
    public interface OTALissener {
        void onBleConnection(BluetoothDevice dev, int state);

        void onRcvData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data);

        void onOTAMtuChanged(BluetoothGatt gatt, int mtu, int state);
    }

    /**
     * When the HID host proxy arrives, connects hidDevice through the proxy's connect method. That
     * method is not part of the public proxy API, so it is invoked by reflection and failures are
     * only logged.
     */
    private class MyBluetoothStateListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                if (profile == BluetoothProfile.HID_HOST && hidDevice != null) {
                    Method m = proxy.getClass().getMethod("connect", BluetoothDevice.class);
                    m.invoke(proxy, hidDevice);
                }
            } catch (Exception ex) {
                LogUtils.i("", "-onServiceConnected---Exception--" + ex.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    }
}
