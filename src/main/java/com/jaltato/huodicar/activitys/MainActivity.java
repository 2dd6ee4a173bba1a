/*
 * MainActivity is the app's main screen: it hosts the bottom-tab fragments and restores the saved
 * login and device binding from app.session. It also starts LinkService and BleService, reconnects
 * Bluetooth to the bound device, shows advertisement dialogs, checks for app updates and handles
 * permission results. onCreate must call bindViews before showInitialFragment, because that method
 * uses radioGroup and carConditionRadio. A single main-thread handler runs the repeating
 * overlay-resize and connection-check messages. onNewIntent only stores pendingIndex; onResume
 * reads it, acts on it and resets it, so a tab request survives until the activity is visible
 * again.
 */
package com.jaltato.huodicar.activitys;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.ShopInfo;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.fragments.CarConditionFragment_new;
import com.jaltato.huodicar.fragments.FuWuFragment;
import com.jaltato.huodicar.fragments.GuideBindingFragment;
import com.jaltato.huodicar.fragments.LocusFragment;
import com.jaltato.huodicar.fragments.MineFragment;
import com.jaltato.huodicar.fragments.NavigationFragment;
import com.jaltato.huodicar.fragments.ShoppingFragment;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.ILoginPagerCallback;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.login.LoginPagerPresenter;
import com.jaltato.huodicar.service.BleService;
import com.jaltato.huodicar.update.UpdateManage;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.utils.TimeUtils;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.BackDialog;
import com.jaltato.huodicar.views.CustomADVDialog;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.CustomPromissDialog;
import com.jaltato.huodicar.views.ProgressDialogView;
import com.jaltato.huodicar.views.UpdateDialog;
import com.jaltato.unistepnet.main.LinkService;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is its own listener for three callback sets: BackDialog (confirm finishes, cancel
 * dismisses), UpdateManage (updateChekResult receives the check outcome) and UpdateDialog
 * (onConfirm downloads, onCancel postpones).
 */
public class MainActivity extends BaseActivity implements BackDialog.OnDialogActionClickListener, UpdateManage.UPdateChekLissenner, UpdateDialog.onUpdateListener {
    /**
     * Request code passed with the battery-optimization settings screen; onActivityResult has no
     * branch for it, so that result goes to super.
     */
    private static final int REQUEST_IGNORE_BATTERY = 100;
    /**
     * Always true, so the overlay checks in addOverlayWindow and showOverlayPermissionDialog
     * depend only on the SDK level and the overlay permission.
     */
    private static final boolean ENABLED = true;
    /**
     * Handler message codes; the handler's dispatchMessage acts on MSG_UPDATE_WINDOW and
     * MSG_CHECK_CONNECTION.
     */
    private static final int MSG_UPDATE_WINDOW = 200;
    private static final int MSG_CHECK_CONNECTION = 201;
    private static final int MSG_BLE_CHECK = 203;
    /**
     * Overlay state: the window manager and params are created once and reused, the view is
     * inflated on each addOverlayWindow call, and updateOverlayWindow does nothing while either is
     * still null.
     */
    private WindowManager windowManager;
    private LinearLayout overlayView;
    private WindowManager.LayoutParams overlayParams;

    private RadioGroup radioGroup;
    private TextView titleText;
    private ImageView settingView;
    private RadioButton carConditionRadio;

    private CarConditionFragment_new carConditionNewFragment;
    private NavigationFragment navigationFragment;
    private LocusFragment locusFragment;
    private MineFragment mineFragment;
    private GuideBindingFragment guideBindingFragment;
    private ShoppingFragment shoppingFragment;
    private FuWuFragment serviceFragment;

    private BackDialog backDialog;
    private CustomDialog btDialog;
    private CustomDialog permissionDialog;
    private CustomPromissDialog promissDialog;
    private UpdateDialog updateDialog;
    private UpdateManage updateManage;
    private SpHelper spHelper;
    private LoginPagerPresenter loginHelper;

    private ProgressDialogView progressDialog;
    /**
     * linkService is filled only when linkConnection's callback runs, which happens after the bind
     * call returns. It is still null during onCreate's own bind calls, and onDestroy unbinds only
     * when it is non-null.
     */
    private LinkService linkService;
    ServiceConnection linkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LinkService.LinkBinder binder = (LinkService.LinkBinder) service;
            linkService = binder.getService();
            // Gives the bound LinkService the application object so it can reach the shared
            // session state.
            linkService.setApplication(app);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            linkService = null;
        }
    };
    private View titleBar;
    /**
     * Both callbacks are empty. Binding with BIND_AUTO_CREATE is what creates BleService if it is
     * not already running.
     */
    private ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i("APP", "---main--onCreate----");
        setContentView(R.layout.activity_main);

        // Fills app.session from storage; every later check on session.connected, loginId and
        // bluetoothMac depends on it.
        app.restoreLoginState();

        if (!app.session.connected) {
            // restoreDeviceBinding is keyed by the login id and is only tried when the session is
            // not already marked as connected.
            app.restoreDeviceBinding(app.session.loginId);
        }

        bindViews();
        bindListeners();
        autoLoginIfExpired();

        updateManage = UpdateManage.getInstance(getApplicationContext());
        spHelper = app.getSpHelper();
        Intent it = getIntent();
        // An "index" extra of 1 opens the locus path. A missing extra gives the default -1, which
        // takes the same route as any other value: showInitialFragment(false).
        int index = it.getIntExtra("index", -1);
        if (index == 1) {
            showInitialFragment(true);
        } else {
            showInitialFragment(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        // LinkService is started and bound here only when the application-level permission check
        // passes; checkPermissions and onRequestPermissionsResult start it again once later grants
        // arrive.
        if (app.checkPermissions(this)) {
            Intent sIntent = new Intent(MainActivity.this, LinkService.class);
            startService(sIntent);
            if (linkService == null) {
                bindService(sIntent, linkConnection, BIND_AUTO_CREATE);
            }
        }
        //蓝牙检查
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && app.hasBluetoothPermissions(this)) {
            if (app.getDeviceMode() != 1) {
                Intent intent22 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent22, 161);
            }
        } else if (!app.isBleReady()) {
            // The profile query only makes sense for a bound device with Bluetooth permission;
            // this return ends onCreate early, which skips nothing else because the branch is
            // last.
            if (!app.session.connected || !app.hasBluetoothPermissions(this)) {
                return;
            }
            // The listener receives a profile proxy asynchronously. Its onServiceConnected decides
            // between a name-matched reconnect, a MAC reconnect and a scan.
            app.getBleTools().getConnectedProfileDevice(new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                    List<BluetoothDevice> connectDevice = bluetoothProfile.getConnectedDevices();
                    if (connectDevice != null && connectDevice.size() > 0) {
                        // If the BLE tools already report a connection, no reconnect or check is
                        // scheduled.
                        if (app.getBleTools().isConnected()) {
                            return;
                        }
                        // flag records whether any connected device name starts with the
                        // BleCTools.BT_NAME_MARK prefix.
                        int flag = 0;
                        for (BluetoothDevice device : connectDevice) {
                            if (!TextUtils.isEmpty(device.getName()) && device.getName().startsWith(BleCTools.BT_NAME_MARK)) {
                                flag = 1;
                                // BT_NAME_MARK is static (it is also read through the class name),
                                // so this replaces the prefix with the full matched name for every
                                // later startsWith check and for the length test further down.
                                app.getBleTools().BT_NAME_MARK = device.getName();
                                if (app.session.connected) {
                                    // A bound session without a stored MAC falls back to a scan;
                                    // with a MAC it connects directly. Both paths first re-check
                                    // Bluetooth permission.
                                    if (TextUtils.isEmpty(app.session.bluetoothMac)) {
                                        if (app.hasBluetoothPermissions(app)) {
                                            app.getBleTools().scanWithListener(true, null);
                                        }
                                    } else {
                                        if (app.hasBluetoothPermissions(app)) {
                                            app.getBleTools().connectDevice(app.session.bluetoothMac);
                                        }
                                    }
                                }
                                //检查连接
                                handler.removeMessages(MSG_CHECK_CONNECTION);
                                handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 2 * 1000);
                                // Only the first matching device is used; any later matches in the
                                // list are ignored.
                                break;
                            }
                        }
                        // When no connected device carries the prefix, the stored MAC is still
                        // tried (if non-empty) and a check is scheduled anyway.
                        if (flag == 0) {
                            if (!TextUtils.isEmpty(app.session.bluetoothMac)) {
                                app.getBleTools().connectDevice(app.session.bluetoothMac);
                            }
                            handler.removeMessages(MSG_CHECK_CONNECTION);
                            handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 2 * 1000);
                        }
                    } else {
                        int flag = 1;
                        if (flag == 0) {
                            if (btDialog == null) {
                                btDialog = new CustomDialog(MainActivity.this);
                                btDialog.setDialogTitle("提示");
                                if (app.bluetoothType == 1) {
                                    btDialog.setContentText("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                                } else {
                                    btDialog.setContentText("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                                }
                                btDialog.setConfirmText("确定");
                                btDialog.setCancelText("取消");
                                btDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                                    @Override
                                    public void onConfirmClick() {
                                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onCancelClick() {

                                    }

                                    @Override
                                    public void onTextTitleClick() {

                                    }
                                });
                            } else {
                                if (app.bluetoothType == 1) {
                                    btDialog.setContentText("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                                } else {
                                    btDialog.setContentText("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                                }
                            }
                            try {
                                if (!btDialog.isShowing()) {
                                    btDialog.show();
                                }
                            } catch (Exception ex) {
                                LogUtils.i("dialog", "---bt dialog erorr---" + ex.getMessage());
                            }

                        }
                        // With no connected profile devices, the code reconnects as well, unless
                        // the BLE tools already report a connection.
                        if (app.getBleTools().isConnected()) {
                            return;
                        }
                        if (app.session.connected) {
                            if (TextUtils.isEmpty(app.session.bluetoothMac)) {
                                // A scan starts only when the name prefix is at least 8 characters
                                // long. An earlier match in the loop above may have lengthened it
                                // to a full device name.
                                if (BleCTools.BT_NAME_MARK.length() >= 8)
                                    app.getBleTools().scanWithListener(true, null);
                            } else {
                                app.getBleTools().connectDevice(app.session.bluetoothMac);
                            }
                        }
                        //检查连接
                        handler.removeMessages(MSG_CHECK_CONNECTION);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 2 * 1000);
                    }

                }

                @Override
                public void onServiceDisconnected(int i) {
                    int flag = 1;
                    if (flag == 0) {
                        if (btDialog == null) {
                            btDialog = new CustomDialog(MainActivity.this);
                            btDialog.setDialogTitle("提示");
                            if (app.bluetoothType == 1) {
                                btDialog.setContentText("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                            } else {
                                btDialog.setContentText("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                            }
                            btDialog.setConfirmText("确定");
                            btDialog.setCancelText("取消");
                            btDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                                @Override
                                public void onConfirmClick() {
                                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                @Override
                                public void onCancelClick() {

                                }

                                @Override
                                public void onTextTitleClick() {

                                }
                            });
                        } else {
                            if (app.bluetoothType == 1) {
                                btDialog.setContentText("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                            } else {
                                btDialog.setContentText("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                            }
                        }
                        try {
                            if (!btDialog.isShowing()) {
                                btDialog.show();
                            }
                        } catch (Exception ex) {
                            LogUtils.i("dialog", "---bt dialog erorr---" + ex.getMessage());
                        }

                    }
                }
            });
        } else {
            // BLE is already ready here, so only a MAC reconnect is attempted. The check waits 3 *
            // 1000 = 3,000 ms, one second longer than the profile-query paths.
            if (app.session.connected) {
                if (!TextUtils.isEmpty(app.session.bluetoothMac)) {
                    app.getBleTools().connectDevice(app.session.bluetoothMac);
                }
            }
            handler.removeMessages(MSG_CHECK_CONNECTION);
            handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 3 * 1000);
        }

    }

    /**
     * Builds the permission dialog's item list from the current grant state, starts the services
     * when enough is granted, and shows the dialog only for a bound session. Repeat calls reuse
     * the same dialog instance.
     */
    private void checkPermissions() {
        if (promissDialog == null)
            promissDialog = new CustomPromissDialog(this);

        promissDialog.setTitle("权限申请");
        promissDialog.setContent(getResources().getString(R.string.app_name) + "需要允许以下权限才能正常使用部分功能");

        // The location item is added with state 0 only when both fine and coarse location are
        // denied. If either one is granted, it is added with -2 only when the system says a
        // rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            promissDialog.addItem("位置权限", "用于扫描和连接(位置信息--始终允许)", Manifest.permission.ACCESS_FINE_LOCATION, CustomPromissDialog.LOCATION_CODE, 0);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                promissDialog.addItem("位置权限", "用于扫描和连接(位置信息--始终允许)", Manifest.permission.ACCESS_FINE_LOCATION, CustomPromissDialog.LOCATION_CODE, -2);
            }
        }

        //12以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                promissDialog.addItem("蓝牙扫描和连接", "用于连接和扫描设备蓝牙(获取附近设备--允许)", Manifest.permission.BLUETOOTH_SCAN, CustomPromissDialog.BLUETOOTH_CODE, 0);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
                    promissDialog.addItem("蓝牙扫描和连接", "用于连接和扫描设备蓝牙(获取附近设备--允许)", Manifest.permission.BLUETOOTH_SCAN, CustomPromissDialog.BLUETOOTH_CODE, -2);
                }
            }
        }

        // Services start when BLUETOOTH_SCAN is granted on Android 12+. Otherwise they start when
        // both location permissions are granted, which also covers Android 12+ devices that lack
        // scan permission but have location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            Intent sIntent = new Intent(MainActivity.this, LinkService.class);
            startService(sIntent);
            if (linkService == null) {
                bindService(sIntent, linkConnection, BIND_AUTO_CREATE);
            }
            Intent ble = new Intent(MainActivity.this, BleService.class);
            bindService(ble, bleConnection, BIND_AUTO_CREATE);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Intent sIntent = new Intent(MainActivity.this, LinkService.class);
            startService(sIntent);
            if (linkService == null) {
                bindService(sIntent, linkConnection, BIND_AUTO_CREATE);
            }
            Intent ble = new Intent(MainActivity.this, BleService.class);
            bindService(ble, bleConnection, BIND_AUTO_CREATE);
        }

        // showIfNeeded is reached only for a bound session, so an unbound user gets no permission
        // prompt from here.
        if (app.session.connected) {
            promissDialog.showIfNeeded();
        }
    }

    /**
     * Looks up the views used by the tab listener and showInitialFragment, and creates backDialog
     * and updateDialog once. Later calls keep the existing instances.
     */
    private void bindViews() {
        titleBar = findViewById(R.id.title_mai);
        radioGroup = findViewById(R.id.switch_pager);
        titleText = findViewById(R.id.title_white_bar);
        settingView = findViewById(R.id.setting);
        carConditionRadio = findViewById(R.id.car_condition);
        ImageView closeDialogView = findViewById(R.id.close);
        closeDialogView.setVisibility(View.INVISIBLE);
        if (backDialog == null) {
            backDialog = new BackDialog(this);
            backDialog.setActionListener(this);
            // The back-dialog text is a format string filled with the app name.
            backDialog.setContent(getResources().getString(R.string.dialog_back_content, getResources().getString(R.string.app_name)));
        }
        if (updateDialog == null) {
            updateDialog = new UpdateDialog();
            updateDialog.setUpdateListener(this);
        }
    }

    /**
     * Wires the bottom tabs. Each switch branch replaces the content with a lazily created
     * fragment that is kept in a field and reused on later taps, then sets which title views show.
     */
    private void bindListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The title bar is made visible first, but every handled case hides it again, so
                // it stays visible only for a checked id the switch does not handle.
                titleBar.setVisibility(View.VISIBLE);
                switch (checkedId) {
                    case R.id.car_condition:

                        titleBar.setVisibility(View.GONE);
                        // The binding is retried on every car-condition tap so a device bound
                        // elsewhere is picked up. If it is still unbound, bindUserType 1 gets the
                        // car-condition page and anyone else gets the binding guide.
                        if (!app.session.connected) {
                            app.restoreDeviceBinding(app.session.loginId);
                        }
                        if (!app.session.connected) {
                            if (app.session.bindUserType == 1) {
                                if (carConditionNewFragment == null) {
                                    carConditionNewFragment = new CarConditionFragment_new();
                                }
                                switchFragment(carConditionNewFragment);
                            } else {
                                if (guideBindingFragment == null) {
                                    guideBindingFragment = new GuideBindingFragment();
                                }
                                titleBar.setVisibility(View.GONE);
                                switchFragment(guideBindingFragment);
                            }
                        } else {

                            if (carConditionNewFragment == null) {
                                carConditionNewFragment = new CarConditionFragment_new();
                            }
                            switchFragment(carConditionNewFragment);
                        }

                        settingView.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                        break;
                    case R.id.navigation:
                        titleBar.setVisibility(View.GONE);
                        if (navigationFragment == null) {
                            navigationFragment = new NavigationFragment();
                        }
                        switchFragment(navigationFragment);


                        titleText.setVisibility(View.GONE);
                        settingView.setVisibility(View.GONE);
                        break;
                    // This tab hosts ShoppingFragment; LocusFragment is created only in
                    // showInitialFragment.
                    case R.id.locus:
                        titleBar.setVisibility(View.GONE);

                        if (shoppingFragment == null) {
                            shoppingFragment = new ShoppingFragment();
                        }

                        switchFragment(shoppingFragment);


                        titleText.setVisibility(View.GONE);
                        settingView.setVisibility(View.GONE);
                        break;
                    // Only this tab shows the title text ("我的") and the settings icon; every other
                    // branch hides both.
                    case R.id.mine:
                        titleBar.setVisibility(View.GONE);
                        titleText.setText("我的");
                        if (mineFragment == null) {
                            mineFragment = new MineFragment();
                        }
                        switchFragment(mineFragment);

                        titleText.setVisibility(View.VISIBLE);
                        settingView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Chooses the first content. With skipLogin it shows car condition directly and never touches
     * the radio group. An unrestorable binding shows the binding guide. Otherwise locus=true
     * checks the locus tab, and locus=false shows car condition and checks its button.
     */
    private void showInitialFragment(boolean locus) {
        if (PhoneApplication.skipLogin) {
            if (carConditionNewFragment == null) {
                carConditionNewFragment = new CarConditionFragment_new();
            }
            switchFragment(carConditionNewFragment);
            return;
        }

        if (!app.restoreDeviceBinding(app.session.loginId)) {
            if (guideBindingFragment == null) {
                guideBindingFragment = new GuideBindingFragment();
            }
            switchFragment(guideBindingFragment);
        } else {
            if (locus) {
                if (locusFragment == null) {
                    locusFragment = new LocusFragment(1);
                }
                // Checking R.id.locus fires the tab listener, and that listener is what replaces
                // the content. The LocusFragment prepared here gets selectedId set but is not
                // attached by this method.
                locusFragment.selectedId = R.id.car_msg_btn;
                radioGroup.check(R.id.locus);
            } else {
                if (carConditionNewFragment == null) {
                    carConditionNewFragment = new CarConditionFragment_new();
                }
                switchFragment(carConditionNewFragment);
                // setChecked fires the tab listener if the button was not already checked, which
                // re-runs the car-condition branch after the switch above.
                carConditionRadio.setChecked(true);
            }
        }
    }

    /**
     * commitNow applies the replace synchronously, so the new fragment is attached before this
     * returns. Like any commit, it must run before the activity's state is saved.
     */
    private void switchFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commitNow();

    }

    private CustomADVDialog adDialog1;
    private CustomADVDialog adDialog2;
    private CustomADVDialog adDialog3;

    /**
     * Re-logs in with the stored credentials when the session timestamp is more than 8 * 60 * 60 *
     * 1000 = 28,800,000 ms (8 hours) away from now. Otherwise it shows advertisements at once.
     * Without stored credentials it does neither.
     */
    private void autoLoginIfExpired() {
        if (!TextUtils.isEmpty(app.session.userName) && !TextUtils.isEmpty(app.session.password)) {
            long t = System.currentTimeMillis() - app.session.timestamp;
            // Math.abs makes a timestamp in the future count the same as one in the past. For
            // example, a login 9 hours ago gives 32,400,000 ms, which is over the limit, so
            // loginPassword runs and the ads wait for loginCallback.
            if (Math.abs(t) > 8 * 60 * 60 * 1000) {
                if (loginHelper == null) {
                    loginHelper = new LoginPagerPresenter(app, loginCallback);
                }
                loginHelper.loginPassword(app.session.userName, app.session.password, 1);
            } else {
                // Called from onCreate on the main thread, runOnUiThread runs the Runnable
                // immediately rather than posting it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAdvertisements();
                    }
                });
            }
        }
    }

    /**
     * Shows one advertisement dialog per entry for 1 to 3 entries in app.advShops; with more than
     * 3, only the first is shown. Each of the three dialog fields is created once and reused on
     * later calls.
     */
    private void showAdvertisements() {
        if (app.advShops.size() > 0) {
            if (app.advShops.size() == 1) {
                if (adDialog1 == null) {
                    adDialog1 = new CustomADVDialog(MainActivity.this);
                }
                adDialog1.showAdvertisement(app.advShops.get(0).image, app.advShops.get(0).link);
            } else if (app.advShops.size() == 2) {
                if (adDialog1 == null) {
                    adDialog1 = new CustomADVDialog(MainActivity.this);
                }
                adDialog1.showAdvertisement(app.advShops.get(0).image, app.advShops.get(0).link);
                if (adDialog2 == null) {
                    adDialog2 = new CustomADVDialog(MainActivity.this);
                }
                adDialog2.showAdvertisement(app.advShops.get(1).image, app.advShops.get(1).link);
            } else {
                if (app.advShops.size() == 3) {
                    if (adDialog1 == null) {
                        adDialog1 = new CustomADVDialog(MainActivity.this);
                    }
                    adDialog1.showAdvertisement(app.advShops.get(0).image, app.advShops.get(0).link);
                    if (adDialog2 == null) {
                        adDialog2 = new CustomADVDialog(MainActivity.this);
                    }
                    adDialog2.showAdvertisement(app.advShops.get(1).image, app.advShops.get(1).link);
                    if (adDialog3 == null) {
                        adDialog3 = new CustomADVDialog(MainActivity.this);
                    }
                    adDialog3.showAdvertisement(app.advShops.get(2).image, app.advShops.get(2).link);
                } else {
                    if (adDialog1 == null) {
                        adDialog1 = new CustomADVDialog(MainActivity.this);
                    }
                    adDialog1.showAdvertisement(app.advShops.get(0).image, app.advShops.get(0).link);
                }
            }
        } else {
            // With no advertisements, nothing is fetched if any of the three other shop lists
            // already has entries. Only when all four lists are empty is the type-1 shop list
            // requested.
            if (app.nearbyShops.size() > 0 || app.peijianShops.size() > 0 || app.carShops.size() > 0) {

            } else {
                HttpManager.getInstance(app).getShopListByType(1, new HttpResultListener.HttpShoppingListener() {
                    @Override
                    public void successList(ArrayList<Object> t) {

                    }

                    @Override
                    public void successInfo(ShopInfo shopInfo) {

                    }

                    @Override
                    public void success(int type) {
                        // The success callback carries no data; it re-reads app.advShops, which
                        // the request is expected to have filled, and repeats the same 1/2/3/more
                        // rule. An empty list after type 1 shows nothing.
                        if (type == 1) {
                            if (app.advShops.size() == 1) {
                                if (adDialog1 == null) {
                                    adDialog1 = new CustomADVDialog(MainActivity.this);
                                }
                                adDialog1.showAdvertisement(app.advShops.get(0).image, app.advShops.get(0).link);
                            } else if (app.advShops.size() == 2) {
                                if (adDialog1 == null) {
                                    adDialog1 = new CustomADVDialog(MainActivity.this);
                                }
                                adDialog1.showAdvertisement(app.advShops.get(0).image, app.advShops.get(0).link);
                                if (adDialog2 == null) {
                                    adDialog2 = new CustomADVDialog(MainActivity.this);
                                }
                                adDialog2.showAdvertisement(app.advShops.get(1).image, app.advShops.get(1).link);
                            } else if (app.advShops.size() == 3) {
                                if (adDialog1 == null) {
                                    adDialog1 = new CustomADVDialog(MainActivity.this);
                                }
                                adDialog1.showAdvertisement(app.advShops.get(0).image, app.advShops.get(0).link);
                                if (adDialog2 == null) {
                                    adDialog2 = new CustomADVDialog(MainActivity.this);
                                }
                                adDialog2.showAdvertisement(app.advShops.get(1).image, app.advShops.get(1).link);
                                if (adDialog3 == null) {
                                    adDialog3 = new CustomADVDialog(MainActivity.this);
                                }
                                adDialog3.showAdvertisement(app.advShops.get(2).image, app.advShops.get(2).link);
                            } else {
                                if (app.advShops.size() > 0) {
                                    if (adDialog1 == null) {
                                        adDialog1 = new CustomADVDialog(MainActivity.this);
                                    }
                                    adDialog1.showAdvertisement(app.advShops.get(0).image, app.advShops.get(0).link);
                                }
                            }
                        }
                    }

                    @Override
                    public void fail(String errInfo) {

                    }
                });

            }
        }
    }

    /**
     * Receives the result of the password re-login started in autoLoginIfExpired. Success shows
     * the advertisements on the UI thread; failure shows nothing.
     */
    private ILoginPagerCallback loginCallback = new ILoginPagerCallback() {
        @Override
        public void passwordLoginSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAdvertisements();
                }
            });
        }

        @Override
        public void passwordLoginFail(String error) {

        }
    };

    /**
     * The ZXing helper returns a result only for its own scan request code. A scan with contents
     * is forwarded to the binding guide fragment, a cancelled scan (null contents) stops here, and
     * every other request code goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                if (guideBindingFragment != null) {
                    guideBindingFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the system prompt to exempt this package from battery optimization only when it is not
     * already exempt. The resolveActivity check skips devices with no handler for that screen, and
     * any exception is printed rather than thrown.
     */
    private void requestIgnoreBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String packageName = getPackageName();
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_IGNORE_BATTERY);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on every return to the screen: login gate, BleService start, permission refresh,
     * pending tab request, sub-user override, update check and the BLE-check message.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without a restorable login (and no skipLogin), the login screen opens and this activity
        // finishes. The return keeps the rest of onResume from running on a closing activity.
        if (!app.restoreLoginState() && !PhoneApplication.skipLogin) {
            startActivity(new Intent(this, GuideLoginActivity.class));
            finish();
            return;
        }
        Intent ble = new Intent(MainActivity.this, BleService.class);
        startService(ble);
        // Refreshing only an open permission dialog lets it reflect grants made in system settings
        // while the app was away.
        if (promissDialog != null && promissDialog.isShowing()) {
            promissDialog.refreshPermissions();
        }

        // pendingIndex 1 reopens the locus path; in that case the sub-user override below is
        // skipped for this resume.
        if (pendingIndex == 1) {
            showInitialFragment(true);
            pendingIndex = -1;
        } else {
            // When the stored sub-user id equals the session user name, the session is marked
            // bindUserType 1 and takes the stored sub-user MAC, before the car-condition refresh
            // below reads them.
            if ((app.getSpHelper().getString("sp_phone_sub_user_id", "null").equals(app.session.userName))) {
                app.session.bindUserType = 1;
                app.session.bluetoothMac = app.getSpHelper().getString("sp_phone_sub_user_mac", "null");
            }
            if (pendingIndex == 2) {
                radioGroup.check(R.id.car_condition);
            }
            // Resetting to -1 makes a tab request from onNewIntent act once, not on every later
            // resume.
            pendingIndex = -1;
            // The car-condition page is replaced again only while its tab is checked and the
            // session is either bound or a bindUserType 1 user.
            if (carConditionRadio.isChecked() && (app.session.connected || app.session.bindUserType == 1)) {
                if (carConditionNewFragment == null) {
                    carConditionNewFragment = new CarConditionFragment_new();
                }
                switchFragment(carConditionNewFragment);
            }
        }

        long lastUpdate = spHelper.getLong("sp_update_app_time");
        long times = System.currentTimeMillis() - lastUpdate;
        // 259200000 ms is 3 * 24 * 60 * 60 * 1000, three days. For example, a last stored time
        // four days back gives 345,600,000 ms, which triggers checkUpdate; onCancel and some check
        // results store the current time to restart the wait.
        if (times > 259200000L) {
            updateManage.checkUpdate(this, 0);
        }
        // 200 is MSG_UPDATE_WINDOW, so this cancels a pending overlay resize and stops its
        // 20-second loop.
        handler.removeMessages(200);
        if (BluetoothAdapter.getDefaultAdapter().isEnabled() || app.session.connected) {
            handler.removeMessages(MSG_BLE_CHECK);
            handler.sendEmptyMessageDelayed(MSG_BLE_CHECK, 2 * 1000);
        }

    }

    /**
     * Set by onNewIntent and read then reset to -1 in onResume. Android calls onNewIntent before
     * onResume when an existing instance is reused, so the request is seen on that same resume.
     */
    int pendingIndex = -1;


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pendingIndex = intent.getIntExtra("index", -1);
        // Same binding retry as in onCreate, so a device bound before this intent arrived is
        // picked up.
        if (!app.session.connected) {
            app.restoreDeviceBinding(app.session.loginId);
        }
    }


    //窗口管理

    private void addOverlayWindow() {
        if (Build.VERSION.SDK_INT >= 23 && ENABLED) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        if (windowManager == null) {
            windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        if (overlayParams == null) {
            overlayParams = new WindowManager.LayoutParams();
        }
        overlayView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_window, null);
        // 设置布局参数
        if (Build.VERSION.SDK_INT >= 26) {
            overlayParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        overlayParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        overlayParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        overlayParams.format = PixelFormat.RGBA_8888;
        overlayParams.x = 20;
        overlayParams.y = 600;
        overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
        overlayParams.width = overlayWidth;
        overlayParams.height = overlayHeight;
        overlayParams.alpha = 0.0f;

        windowManager.addView(overlayView, overlayParams);
    }

    /**
     * Removes the overlay view if one was added; a failure such as the view not being attached is
     * logged, not thrown.
     */
    private void removeOverlayWindow() {
        try {
            if (windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
            }
        } catch (Exception ex) {
            LogUtils.printError("xhd--windor err--" + ex.getMessage());
        }
    }


    /**
     * Overlay size in pixels; the MSG_UPDATE_WINDOW handler flips both between 1 and 2.
     */
    private int overlayWidth = 1;
    private int overlayHeight = 1;


    /**
     * true applies the current toggled size and false forces 1x1. Both push the params through
     * updateViewLayout, and any error is logged.
     */
    private void updateOverlayWindow(boolean add) {
        try {
            if (windowManager != null && overlayView != null) {
                if (add) {
                    overlayParams.width = overlayWidth;
                    overlayParams.height = overlayHeight;
                    windowManager.updateViewLayout(overlayView, overlayParams);
                } else {
                    overlayParams.width = 1;
                    overlayParams.height = 1;
                    windowManager.updateViewLayout(overlayView, overlayParams);
                }
            }
        } catch (Exception ex) {
            LogUtils.i("xhd", "updateWindow--eorr-" + ex.getMessage());
        }
    }


    /**
     * Runs on the main looper, so fragment switches and overlay updates from its messages happen
     * on the UI thread. super.dispatchMessage runs first, then the message code picks the branch.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_UPDATE_WINDOW) {
                LogUtils.print("xhd", "--Main update window---" + TimeUtils.formatFileTime(System.currentTimeMillis()));
                // The size alternates on each tick: 1x1 becomes 2x2 and the next tick returns it
                // to 1x1, every 20 * 1_000 = 20,000 ms. The loop re-arms itself until 200 is
                // removed in onResume or all messages are cleared in onDestroy.
                if (overlayHeight == 1) {
                    overlayHeight = 2;
                    overlayWidth = 2;
                } else {
                    overlayHeight = 1;
                    overlayWidth = 1;
                }
                updateOverlayWindow(true);

                handler.removeMessages(MSG_UPDATE_WINDOW);
                handler.sendEmptyMessageDelayed(MSG_UPDATE_WINDOW, 20 * 1_000);
            } else if (msg.what == MSG_CHECK_CONNECTION) {
                // Only bindUserType is read: a value of 1 refreshes the car-condition page if its
                // tab is checked and ends the loop. Any other value re-posts the check every 1,000
                // ms until it becomes 1 or onPause removes it.
                if (app.session.bindUserType == 1) {
                    if (carConditionRadio.isChecked()) {
                        if (carConditionNewFragment == null) {
                            carConditionNewFragment = new CarConditionFragment_new();
                        }
                        switchFragment(carConditionNewFragment);
                    }
                } else {
                    handler.removeMessages(MSG_CHECK_CONNECTION);
                    handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 1_000);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the 1-second check loop while the screen is not visible. onResume does not post
        // this message again.
        handler.removeMessages(MSG_CHECK_CONNECTION);
    }

    //按两次退出的判断
    private long lastBackPressTime = 0;

    /**
     * Exit needs two presses within 3,000 ms. For example, with the last press at 0, a press at
     * 10,000 shows the toast and stores 10,000; a press at 12,500 (2,500 apart) exits, while one
     * at 14,000 (4,000 apart) shows the toast again.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime > 3000) {
            // 如果距离上次按下返回键超过3秒，则提示用户再按一次退出
            lastBackPressTime = currentTime;
            ToastUtils.Companion.showToast(this, "再按一次退出", Gravity.CENTER);
        } else {
            // 如果距离上次按下返回键不超过3秒，则执行默认的返回操作
            super.onBackPressed();
        }
    }

    /**
     * BackDialog listener: cancel only dismisses the dialog, while confirm finishes the activity.
     */
    @Override
    public void onCancelClick() {
        backDialog.dismiss();
    }

    @Override
    public void onConfirmClick() {
        finish();
    }

    /**
     * Tears down per-session state. It clears the static skip and bind flags, stops location
     * updates, closes the BLE link unless workMode is 1, clears every handler message, closes TCP
     * socket 0 when its link state is 1, unbinds LinkService if bound, resets app fields and stops
     * any running scan.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PhoneApplication.skipLogin = false;
        BindingDeviceActivity.bindSuccess = false;

        MapNaviHelper.getInstance(getApplicationContext()).stopLocation();

        if (app.getBleTools().workMode != 1) {
            app.getBleTools().closeConnection(false);
        }
        // A null token removes every pending message and callback, including the self-repeating
        // overlay and connection loops.
        handler.removeCallbacksAndMessages(null);
        if (LinkService.ipInfoMap != null && LinkService.ipInfoMap.containsKey(0) && LinkService.ipInfoMap.get(0) != null
                && LinkService.ipInfoMap.get(0).linkState == 1) {
            LinkService.tcpClient.closeSocket(0);
        }
        // LinkService was also started with startService, so unbinding here does not stop it; a
        // started service keeps running until it is stopped.
        if (linkService != null) {
            unbindService(linkConnection);
            linkService = null;
        }
        app.initialized = false;
        app.session.sortOrder = 0;
        app.session.naviAddress = null;
        if (app.getBleTools().isScanning()) {
            app.getBleTools().scanLeDevice(false);

        }


    }

    /**
     * Only the first grant result is checked for each request code. Codes 1, LOCATION_CODE and
     * BLUETOOTH_CODE start and bind the services on grant. The CustomPromissDialog codes report 1
     * (granted) or 0 (denied) through updateState. Any other code, such as 20 from
     * requestRecordAudioPermission, goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the WRITE_EXTERNAL_STORAGE request made in onConfirm; a denial opens the
        // settings prompt instead of updating the permission dialog.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                Intent sIntent = new Intent(MainActivity.this, LinkService.class);
                startService(sIntent);
                if (linkService == null) {
                    bindService(sIntent, linkConnection, BIND_AUTO_CREATE);
                }
                Intent ble = new Intent(MainActivity.this, BleService.class);
                bindService(ble, bleConnection, BIND_AUTO_CREATE);
            } else {
                showPermissionDialog("位置和存储等相关权限未授予，可能会影响相关功能，请允许相关权限");
            }
        } else if (requestCode == CustomPromissDialog.LOCATION_CODE) {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)

                {
                    Intent sIntent = new Intent(MainActivity.this, LinkService.class);
                    startService(sIntent);
                    if (linkService == null) {
                        bindService(sIntent, linkConnection, BIND_AUTO_CREATE);
                    }
                    Intent ble = new Intent(MainActivity.this, BleService.class);
                    bindService(ble, bleConnection, BIND_AUTO_CREATE);
                }
                promissDialog.updateState(CustomPromissDialog.LOCATION_CODE, 1);
            } else {
                promissDialog.updateState(CustomPromissDialog.LOCATION_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.BLUETOOTH_CODE) {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)

            {
                Intent sIntent = new Intent(MainActivity.this, LinkService.class);
                startService(sIntent);
                if (linkService == null) {
                    bindService(sIntent, linkConnection, BIND_AUTO_CREATE);
                }
                Intent ble = new Intent(MainActivity.this, BleService.class);
                bindService(ble, bleConnection, BIND_AUTO_CREATE);
                promissDialog.updateState(CustomPromissDialog.BLUETOOTH_CODE, 1);
            } else {
                promissDialog.updateState(CustomPromissDialog.BLUETOOTH_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.PHONE_CODE) {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)

            {

                promissDialog.updateState(CustomPromissDialog.PHONE_CODE, 1);
            } else {
                promissDialog.updateState(CustomPromissDialog.PHONE_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.STORAGE_CODE) {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)

            {
                promissDialog.updateState(CustomPromissDialog.STORAGE_CODE, 1);

            } else {
                promissDialog.updateState(CustomPromissDialog.STORAGE_CODE, 0);
            }

        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The dialog is built once with its settings-opening action; later calls only replace the
     * text. It is shown only if not already showing, and a show failure, for example after the
     * window is gone, is logged.
     */
    private void showPermissionDialog(String content) {
        if (permissionDialog == null) {
            permissionDialog = new CustomDialog(this);
            permissionDialog.setDialogTitle("权限提示");
            permissionDialog.setContentText(content);
            permissionDialog.setConfirmText("授权");
            permissionDialog.setCancelText("取消");
            permissionDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onConfirmClick() {
                    try {
                        Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The app-details screen is opened through an explicit Settings component.
                        // If that component is missing, the exception lands in the catch, which
                        // tells the user to grant permissions by hand.
                        ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
                        detailsIntent.setComponent(comp);
                        detailsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(detailsIntent);
                    } catch (Exception ex) {
                        Toast.makeText(app, "授权失败，请到手机应用管理，允许" + getResources().getString(R.string.app_name) + "相关权限", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCancelClick() {

                }

                @Override
                public void onTextTitleClick() {

                }
            });
        } else {
            permissionDialog.setContentText(content);
        }
        try {
            if (!permissionDialog.isShowing()) {
                permissionDialog.show();
            }
        } catch (Exception ex) {
            LogUtils.i("showPermissDialog", "---bt dialog erorr---" + ex.getMessage());
        }
    }

    /**
     * Storing the current time makes the next update check wait another three days (see the
     * onResume threshold).
     */
    @Override
    public void onCancel() {
        updateDialog.dismiss();
        spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
    }

    @Override
    public void onConfirm() {
        // The storage permission request only asks; the download below starts right away and does
        // not wait for the result, which arrives in onRequestPermissionsResult under code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasLocationPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
        updateManage.download(new UpdateManage.UPdateLissenner() {
            @Override
            public void updateState(int state, String resultMsg) {
                // The callback states are handled as follows: -1 shows a failure toast, 3 carries
                // progress in resultMsg, and 1 records the update time and shows a success toast.
                // Any other state is ignored. UI work goes through runOnUiThread whichever thread
                // calls back.
                if (state != -1) {
                    if (state == 3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog == null) {
                                    progressDialog = new ProgressDialogView(MainActivity.this);
                                    progressDialog.setTitle("下载更新中");
                                    progressDialog.updateButtons(null);
                                }
                                // resultMsg is parsed with Integer.valueOf, so state 3 requires a
                                // numeric string. The progress dialog is created once, without
                                // buttons, and reused for later updates.
                                progressDialog.setProgressState(Integer.valueOf(resultMsg), "apk");
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                            }
                        });
                    } else if (state == 1) {
                        spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, 0);
    }

    @Override
    public void updateChekResult(int checkState, String msg) {
        // checkState 1 shows the update dialog with msg as the version text. The isAdded guard
        // keeps the DialogFragment from being shown twice. States 0 and 6 record the check time;
        // any other state leaves it, so the next resume checks again.
        if (checkState == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDialog.setContent("版本号：" + msg);
                    if (!updateDialog.isAdded()) {
                        updateDialog.show(getSupportFragmentManager(), "updateDialog");
                    }
                }
            });
        } else if (checkState == 0 || checkState == 6) {
            spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
        }

    }

    /**
     * On API 23+ without overlay permission, a new BackDialog is built on each call. Confirm opens
     * the overlay settings with request code 3, whose result goes to super, and a failure to show
     * the dialog is ignored.
     */
    public void showOverlayPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ENABLED) {
            if (!Settings.canDrawOverlays(this)) {
                BackDialog requestingPermissionDialog = new BackDialog(this);
                requestingPermissionDialog.setTitleText("权限申请");
                requestingPermissionDialog.setContent("保证部分功能正常，请授予浮窗权限");
                requestingPermissionDialog.setConfirmText("允许");
                requestingPermissionDialog.setCancelText("拒绝");
                requestingPermissionDialog.setActionListener(new BackDialog.OnDialogActionClickListener() {

                    @Override
                    public void onConfirmClick() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
                        startActivityForResult(intent, 3);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
                try {
                    requestingPermissionDialog.show();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Only status 1 switches to navigation. The radio group is not checked here, so the selected
     * tab can differ from the content shown.
     */
    public void showNavigationFragment(int status) {
        if (status == 1) {
            if (navigationFragment == null) {
                navigationFragment = new NavigationFragment();
            }
            switchFragment(navigationFragment);
        }
    }

    /**
     * Asks for microphone access only when it is not granted. Request code 20 has no branch of its
     * own in onRequestPermissionsResult and goes to super.
     */
    public void requestRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    20);
        }
    }


}
