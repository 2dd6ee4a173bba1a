/*
 * Runs a separate BLE client for the lamp controller and hosts the two pages that drive it.
 * scanDevices starts a timed LE scan, and the results, filtered and merged by address, are pushed
 * to the BTUPDateLissenner after every change. connect stops the scan, drops any old link and
 * opens a new GATT connection. Service discovery finds the write characteristic, turns on
 * notifications and marks the link connected; sendData then writes outgoing frames, and
 * notifications go to the IBleLinsenner. Scan and GATT callbacks are re-posted to a main-looper
 * handler, and connection callbacks from a GATT that is no longer current are ignored.
 */
package com.jaltato.huodicar.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BTUPDateLissenner;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.ble.ScannedDevice;
import com.jaltato.huodicar.fragments.LampConnectFragment;
import com.jaltato.huodicar.fragments.LampFragment;
import com.jaltato.huodicar.interfaces.IBleLinsenner;
import com.jaltato.huodicar.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lamp controller screen (LampMainActivity with "type" 1 daytime lamp, 2 headlight, 3 tail lamp;
 * SettingActivity without a type). Two pages: LampConnectFragment lists the BLE devices and picks
 * the controller, LampFragment sends the light frames (BleProtocolLamp: FF 11 id key value). This
 * activity keeps its own GATT link to the controller, apart from the car's BleCTools link: it scans,
 * connects, writes the frames and hands notifications to the IBleLinsenner. The controller uses the
 * same service and characteristics as the car's unit (BleCTools.UUID_MAIN_SERVICE, UUID_WRITE_CHAR,
 * notify UUID_READ_CHAR). The frames carry the lamp type as device id.
 */
@SuppressLint("MissingPermission")
public class LampActivity extends BaseActivity {

    private static final String TAG = "Ble_Lamp";
    /**
     * Request code matched in onRequestPermissionsResult to restart the scan after a grant.
     */
    private static final int REQUEST_PERMISSION = 36;
    /**
     * Scan length in ms. scanTimeout ends the scan after 10 s unless a new scan restarts the
     * timer.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE to it
     * makes the controller push notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private RadioGroup switchPager;
    private LampConnectFragment connectFragment;
    private LampFragment lampFragment;
    /**
     * The page on screen now; showFragment hides it before showing another and skips a switch to
     * itself.
     */
    private Fragment currentFragment;

    /**
     * Lamp type from the "type" extra, or 1 when it is absent. The pages read it through
     * getDeviceId.
     */
    private int deviceId;
    /**
     * Main-looper handler: scan results, GATT events and notifications are re-posted here, and it
     * also times the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only after discovery finds it and cleared by closeGatt. While it is null, sendData
     * refuses to write.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Devices seen until clearDevices, one entry per address. The same list object is handed to
     * the scan listener and returned by deviceList.
     */
    private final ArrayList<ScannedDevice> devices = new ArrayList<>();
    private BTUPDateLissenner scanListener;
    private IBleLinsenner bleListener;
    private boolean scanning = false;
    private boolean connected = false;
    /**
     * Limits the several-devices hint to once per scan; scanDevices resets it.
     */
    private boolean multipleHinted = false;
    private String connectedAddress;
    private String connectedName = "";
    private String deviceVersion = "";
    private String deviceData = "";

    /**
     * Ends a scan after SCAN_PERIOD. It is also posted when the scan fails, so the flag is reset
     * and listeners are told in the same way.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Moved onto the main looper so addDevice and the list change there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addDevice(result.getDevice(), result.getRssi());
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtils.i(TAG, "scan failed " + errorCode);
            // A failed scan is wound down as if it had timed out, via stopScan.
            handler.post(scanTimeout);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A callback from a GATT already replaced or closed by connect or disconnect
                    // is ignored, so it cannot tear down the newer link.
                    if (gatt != bluetoothGatt) {
                        return;
                    }
                    // Only a successful connect goes on to discovery; connected stays false until
                    // services are found.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Read before closeGatt clears it. A drop after discovery shows the
                        // disconnected toast; a drop before it shows the failure toast.
                        boolean wasConnected = connected;
                        closeGatt();
                        Toast.makeText(LampActivity.this, wasConnected ? "连接已断开" : "连接失败", Toast.LENGTH_SHORT).show();
                        notifyScanListener();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != bluetoothGatt) {
                        return;
                    }
                    BluetoothGattService service = gatt.getService(BleCTools.UUID_MAIN_SERVICE);
                    // A missing service or write characteristic means the device is not a
                    // controller, and the link is dropped.
                    BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(BleCTools.UUID_WRITE_CHAR);
                    if (write == null) {
                        Toast.makeText(LampActivity.this, "不是灯光控制器", Toast.LENGTH_SHORT).show();
                        disconnect();
                        return;
                    }
                    // Notifications are optional. Without the read characteristic or its
                    // descriptor the link still counts as connected; it just receives nothing.
                    writeCharacteristic = write;
                    BluetoothGattCharacteristic notify = service.getCharacteristic(BleCTools.UUID_READ_CHAR);
                    if (notify != null) {
                        gatt.setCharacteristicNotification(notify, true);
                        BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The descriptor write is asynchronous, and its result is not awaited
                            // before the link is marked connected.
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                    connected = true;
                    connectedAddress = gatt.getDevice().getAddress();
                    connectedName = gatt.getDevice().getName() == null ? "" : gatt.getDevice().getName();
                    Toast.makeText(LampActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
                    notifyScanListener();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Copied before posting, so the runnable keeps this notification's bytes even if the
            // characteristic value changes before it runs. A null value becomes an empty array.
            final byte[] data = value == null ? new byte[0] : value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped while no page has set a listener, and after onDestroy.
                    if (bleListener != null) {
                        bleListener.BleRvcDate(data);
                    }
                }
            });
        }
    };

    /**
     * Asks for the Bluetooth (Android 12+) or location permissions when they are missing; true when
     * they are granted.
     */
    public boolean checkPermission(Activity activity) {
        // Returns at once when granted. Otherwise the request is sent and false is returned, and
        // the scan resumes from onRequestPermissionsResult.
        if (app.checkPermissions(activity)) {
            return true;
        }
        String[] permissions;
        // From Android 12 (S), BLE scan and connect need the Bluetooth runtime permissions;
        // earlier versions need location permission for LE scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION);
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void clearDevices() {
        devices.clear();
    }

    /**
     * true: (re)starts a scan of SCAN_PERIOD ms; false: only hands the current list to the listener.
     * The listener is kept for later changes of the list.
     */
    public void scanDevices(boolean enable, BTUPDateLissenner listener) {
        // A null listener keeps the previous one; onRequestPermissionsResult relies on this when
        // it restarts the scan.
        if (listener != null) {
            scanListener = listener;
        }
        if (!enable) {
            notifyScanListener();
            return;
        }
        // Without permissions it waits for the grant. With Bluetooth off or no scanner, it returns
        // without telling the listener.
        if (!checkPermission(this)) {
            return;
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // A running scan is stopped first, so the same callback is not started twice and the scan
        // restarts cleanly.
        if (scanning) {
            scanner.stopScan(scanCallback);
        }
        multipleHinted = false;
        scanning = true;
        scanner.startScan(scanCallback);
        // The timer restarts too, so each call scans a full SCAN_PERIOD from now.
        handler.removeCallbacks(scanTimeout);
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
        // Listeners see scanning as true right away.
        notifyScanListener();
    }

    public String currentDeviceName() {
        return connectedName;
    }

    /**
     * Null is stored as empty, and every other writer also uses "", so currentDeviceName never
     * returns null.
     */
    public void setConnectedName(String name) {
        connectedName = name == null ? "" : name;
    }

    /**
     * Closes the GATT at once instead of waiting for the disconnect callback. Any later state
     * callback finds bluetoothGatt changed and is ignored, so no toast is shown.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        closeGatt();
        notifyScanListener();
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * The live list, not a copy.
     */
    public List<ScannedDevice> deviceList() {
        return devices;
    }

    public String connectedAddress() {
        return connectedAddress;
    }

    /**
     * Does nothing without an adapter or with an empty address. The scan is stopped and any
     * existing link is dropped and closed first, so only one GATT is open at a time.
     */
    public void connect(String address) {
        if (bluetoothAdapter == null || TextUtils.isEmpty(address)) {
            return;
        }
        stopScan();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            closeGatt();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes a direct, one-off attempt. A failure comes back as
        // STATE_DISCONNECTED before discovery and shows the failure toast.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
    }

    public void setDeviceVersion(String version) {
        deviceVersion = version;
    }

    public void setDeviceData(String data) {
        deviceData = data;
    }

    /** More than one device in range: the user picks the controller (told once per scan). */
    public void onMultipleDevicesFound() {
        // Silent once connected or once already hinted during this scan.
        if (!multipleHinted && !connected) {
            multipleHinted = true;
            Toast.makeText(this, "发现多个设备，请选择要连接的设备", Toast.LENGTH_SHORT).show();
        }
    }

    public void setBleListener(IBleLinsenner listener) {
        bleListener = listener;
    }

    public int getDeviceId() {
        return deviceId;
    }

    /** Writes one frame to the controller. */
    public void sendData(byte[] data) {
        // All three must hold: connected is set only after discovery, and closeGatt clears both
        // bluetoothGatt and writeCharacteristic.
        if (!connected || bluetoothGatt == null || writeCharacteristic == null) {
            Toast.makeText(this, "蓝牙未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        writeCharacteristic.setValue(data);
        // The write is refused when the stack will not queue it, for example while another GATT
        // operation is pending. The frame is then only logged.
        if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
            LogUtils.i(TAG, "write failed");
        }
    }

    private void addDevice(BluetoothDevice device, int rssi) {
        String name = device.getName();
        // Unnamed devices and the car's own unit are not offered.
        if (TextUtils.isEmpty(name) || name.startsWith(BleCTools.NAME_TAG_A)) {
            return;
        }
        // Merged by address: a device seen again only updates its signal strength, and the
        // listener is still told.
        for (ScannedDevice known : devices) {
            if (known.device != null && known.device.getAddress().equals(device.getAddress())) {
                known.rssi = rssi;
                notifyScanListener();
                return;
            }
        }
        devices.add(new ScannedDevice(device, rssi));
        notifyScanListener();
    }

    /**
     * The timeout is cancelled even when no scan runs, so a stop from connect leaves no timer
     * behind.
     */
    private void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (!scanning) {
            return;
        }
        scanning = false;
        // The scanner is fetched again here; with Bluetooth off it can be missing, and then only
        // the flag is reset.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        notifyScanListener();
    }

    /**
     * Resets every link field even when no GATT is open, so it can be called more than once.
     */
    private void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        connected = false;
        connectedAddress = null;
        connectedName = "";
        writeCharacteristic = null;
    }

    /**
     * Called after every change: scan start and stop, a new or updated device, connect, disconnect
     * and failure.
     */
    private void notifyScanListener() {
        if (scanListener != null) {
            scanListener.scanndevices(devices);
        }
    }

    private void setupPager() {
        switchPager = findViewById(R.id.lamp_switch_pager);
        switchPager.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.lamp_tab_connect) {
                    showFragment(connectFragment);
                } else if (checkedId == R.id.lamp_tab_set) {
                    if (lampFragment == null) {
                        lampFragment = LampFragment.Companion.newInstance();
                    }
                    showFragment(lampFragment);
                }
            }
        });
        // After a recreate, the fragment manager still holds the old pages. They are reused, and
        // the visible one becomes current, so no duplicate page is added.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof LampConnectFragment) {
                connectFragment = (LampConnectFragment) restored;
            } else if (restored instanceof LampFragment) {
                lampFragment = (LampFragment) restored;
            } else {
                continue;
            }
            if (!restored.isHidden()) {
                currentFragment = restored;
            }
        }
        if (connectFragment == null) {
            connectFragment = LampConnectFragment.Companion.newInstance();
        }
        showFragment(connectFragment);
        // Checking the tab also fires the listener, which returns at once because connectFragment
        // is already current.
        switchPager.check(R.id.lamp_tab_connect);
    }

    private void showFragment(Fragment fragment) {
        if (fragment == currentFragment) {
            return;
        }
        // The pages are kept (hidden, not replaced), so the device list and the light settings
        // survive a switch.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.lamp_content_fragment, fragment);
        }
        // commitNow applies the change at once, so isAdded is accurate on the next switch.
        transaction.commitNow();
        currentFragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lamp);
        ImmersionBar.with(this).init();
        // When the extra is absent the id stays 1, and the title reads as the general lamp
        // settings.
        deviceId = getIntent().getIntExtra("type", 1);
        TextView titleText = findViewById(R.id.title_text);
        if (!getIntent().hasExtra("type")) {
            titleText.setText("灯光设置");
        } else {
            // Any type other than 2 or 3 is titled as the daytime lamp.
            titleText.setText(deviceId == 2 ? "大灯" : deviceId == 3 ? "车尾灯" : "日行灯");
        }
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // On a phone without Bluetooth the adapter is null, and scan and connect then do nothing.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        setupPager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scan restarts only if every permission was granted and no link is up. The earlier
        // scan listener is kept because null is passed.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            if (!connected) {
                scanDevices(true, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan, drops pending posts and closes the link. The listeners are then cleared
        // so no page is called after destroy.
        stopScan();
        handler.removeCallbacksAndMessages(null);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        closeGatt();
        scanListener = null;
        bleListener = null;
    }
}
