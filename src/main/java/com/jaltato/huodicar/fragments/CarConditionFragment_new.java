/*
 * Shows and drives a single vehicle: its BLE link, ignition and arming state, battery, mileage,
 * fault icons, map position with a reverse-geocoded address, and a grid of feature tiles. When the
 * BLE link is up, commands go straight to the device; otherwise, in device mode 1, they go through
 * a confirm dialog to an HTTP remote command. BLE callbacks are posted as messages to uiHandler on
 * the main looper. uiHandler turns them into calls to updateCarStateUi, which maps a state code
 * onto every control. The shared app.session.controlState is written by updateCarStateUi,
 * refreshCarState, onResume and message 2, and read by the click and reply handlers. onResume
 * registers the BLE listener and onPause removes it again.
 */
package com.jaltato.huodicar.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Tip;
import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BaseActivity;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.activitys.CarSetActivity;
import com.jaltato.huodicar.activitys.DeviceMsgActivity;
import com.jaltato.huodicar.activitys.ItineraryReportActivity;
import com.jaltato.huodicar.activitys.LocusActivity;
import com.jaltato.huodicar.activitys.MoreActivity;
import com.jaltato.huodicar.activitys.MsgInfoActivity;
import com.jaltato.huodicar.activitys.ShowMarkActivity;
import com.jaltato.huodicar.activitys.WebViewActivity;
import com.jaltato.huodicar.activitys.YunBoxActivity;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.bean.ScoredItem;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.SlideCarViewDragHelperListenner;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.ByteUtils;
import com.jaltato.huodicar.utils.DateFormatUtils;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.CarXHInfoWindow;
import com.jaltato.huodicar.views.CustomBindDialog;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.CustomImageView;
import com.jaltato.huodicar.views.SlideCarViewDragHelper;
import com.jaltato.unistepnet.main.LinkService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"NewApi"})
public class CarConditionFragment_new extends Fragment implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {
    private static final String TAG = "CarConditionFragment_new";

    // The VALUE_ constants are plain 1 to 4. They double as updateCarStateUi state codes, BLE
    // status codes in message 1 and pending command numbers in the remote dialog.
    private static final int VALUE_ONE = 1;
    private static final int VALUE_TWO = 2;
    private static final int VALUE_THREE = 3;
    private static final int VALUE_FOUR = 4;
    private static final int VALUE_ONE_ALT = 1;
    // Created in initViews, and created again in updateCarLocation if that attempt failed;
    // reverse-geocode answers come back through onRegeocodeSearched.
    private GeocodeSearch geocodeSearch;
    private HttpManager httpClient;
    private LinearLayout carMsgLayout;

    private CarXHInfoWindow carInfoWindow;
    // Converted car position set by updateCarLocation. The three address views open the map screen
    // only once it is non-null.
    private LatLonPoint location;
    DbManager dbHelper;
    private SwipeRefreshLayout refreshLayout;
    private MapNaviHelper coordConverter;
    private ImageView carImage;
    // Parsed from the stored sp_json_type string in onCreateView; stays null when that string is
    // "default" or fails to parse.
    private JSONObject jsonConfig;

    CustomImageView powerOnOffView;
    CustomImageView lockSwitchView;
    private CustomImageView findView;
    private CustomImageView powerZuotongView;
    private CustomImageView silentModeView;
    private CustomImageView carSenseUnlockView;
    private CustomImageView settingView;
    private CustomImageView carUserView;
    // Bound only in device mode 1 and null in every other mode, so each map call checks it for
    // null first.
    private TextureMapView mapView;
    // Its left and right drag events reach slideListener. The code sets its state to -1, 0, 1, 2
    // or 3 as commands start and finish.
    SlideCarViewDragHelper slideDragHelper;
    private CustomDialog renameDialog;
    private CustomDialog warningDialog;
    private CustomBindDialog bindDialog;
    // Host activity context, set in onAttach; every toast, dialog and intent here uses it.
    Context context;
    private GridView gridView;
    private CarGridAdapter gridAdapter;
    private ArrayList<GradViewInfo> gridItems;
    PhoneApplication app;
    private ImageView batteryImage;
    private ImageView lockImage;
    private ImageView bottomImage;
    private ImageView carNameLogo;
    private ImageView errorKzqImage;
    private ImageView errorDianjiImage;
    private ImageView errorZhuanbaImage;
    private TextView mileageText;
    private TextView batteryText;
    private TextView batterySocText;
    private TextView bleConnectText;
    private TextView carMotionText;
    private TextView gpsConnectText;
    private TextView net4gText;
    private TextView positioningTimeText;
    private TextView addressText;
    private TextView carNameText;
    private TextView carModelText;
    private TextView updateTimeText;
    // Shared BLE helper taken from the application. Its public fields (authState, ignitionState,
    // lockState, distanceAutoSwitch, jingyingshefangSwitch, sensorValue and others) are read as
    // the live device state, and some are written back after a command succeeds.
    private BleCTools bleTools;
    // Inflated only on the first onCreateView and reused by later calls, so the same view tree is
    // bound again by initViews.
    private View rootView = null;
    // Set from details.isEnabled() in updateCarLocation while the car is reported online.
    private boolean positionFlag = false;
    // Passed as the timeout argument of every sendRemoteCommand call made from the remote dialog.
    private int remoteTimeout = 30000;
    // Set when showBindHint builds and shows the sense dialog, so later hints don't rebuild it.
    // Cleared in onCreateView after a successful bind, and by the sense button when it asks for
    // the dialog again.
    private boolean bindDialogShown = false;
    // Cleared at the start of each connected-device check. Only checkConnectedBluetooth(1) sets
    // it, when the named device is found, so showBindHint runs that check only once.
    private boolean bindChecked = false;
    // bit 0 set: the seat bucket lock is supported
    private int funcFlags = 6;

    // A left drag stops the engine and a right drag starts it. Both go through the same remote
    // methods as the power button.
    private SlideCarViewDragHelperListenner slideListener = new SlideCarViewDragHelperListenner() {
        @Override
        public void SlideCarViewDragHelperDir(int which, SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT event) {
            // In test mode nothing is sent; the UI jumps straight to state 2 (stopped and armed)
            // or 1 (running) with a toast.
            if (PhoneApplication.testMode) {
                if (event == SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_LEFT) {
                    CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_TWO);
                    ToastUtils.Companion.showToast(CarConditionFragment_new.this.context, "熄火成功", Gravity.CENTER);
                    return;
                } else {
                    if (event == SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_RIGHT) {
                        CarConditionFragment_new.this.updateCarStateUi(1);
                        ToastUtils.Companion.showToast(CarConditionFragment_new.this.context, "启动成功", Gravity.CENTER);
                        return;
                    }
                    return;
                }
            }
            // Outside mode 1 a live BLE link is required. In mode 1 the remote methods can fall
            // back to the server confirm dialog.
            if (CarConditionFragment_new.this.app.getDeviceMode() != 1) {
                if (!CarConditionFragment_new.this.bleTools.isConnected()) {
                    ToastUtils.Companion.showToast(CarConditionFragment_new.this.context, "蓝牙未连接", Gravity.CENTER);
                    return;
                }
            }
            if (event == SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_LEFT) {
                CarConditionFragment_new.this.remoteFlameOut();
            } else if (event == SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_RIGHT) {
                CarConditionFragment_new.this.remoteIgnite();
            }
        }
    };

    // Handles taps on the feature tiles. It dispatches on the tile's actionId, not its position,
    // so the order of gridItems does not change what a tile does.
    private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long mode) {
            switch (((GradViewInfo) CarConditionFragment_new.this.gridItems.get(position)).actionId) {
                // Settings tile: needs a BLE link, refuses sub-users (bindUserType 1), and opens
                // the settings screen only when session.connected is true.
                case 1:
                    if (CarConditionFragment_new.this.bleTools.isConnected()) {
                        if (CarConditionFragment_new.this.app.session.bindUserType == CarConditionFragment_new.VALUE_ONE) {
                            Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (CarConditionFragment_new.this.app.session.connected) {
                            Intent intent = new Intent(CarConditionFragment_new.this.context, CarSetActivity.class);
                            intent.addFlags(268435456);
                            CarConditionFragment_new.this.startActivity(intent);
                            return;
                        } else {
                            Toast.makeText(CarConditionFragment_new.this.context, "请先绑定设备", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    Toast.makeText(CarConditionFragment_new.this.context, "请先连接蓝牙设备", Toast.LENGTH_SHORT).show();
                    return;
                // Silent-arming toggle: needs BLE, refuses sub-users, and is offered only when
                // version digit 9 is above 0.
                case 2:
                    if (!CarConditionFragment_new.this.bleTools.isConnected()) {
                        Toast.makeText(CarConditionFragment_new.this.app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (CarConditionFragment_new.this.app.session.bindUserType == CarConditionFragment_new.VALUE_ONE) {
                        Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (CarConditionFragment_new.this.app.getVersionDigit(9) > 0) {
                        // When the switch is 0, the tile becomes unselected, command 12 is sent
                        // and the switch becomes 1. Otherwise the tile becomes selected, 13 is
                        // sent and the switch becomes 0. The preference is written before the
                        // flip, so it holds the earlier value.
                        if (CarConditionFragment_new.this.bleTools.jingyingshefangSwitch == 0) {
                            ((GradViewInfo) CarConditionFragment_new.this.gridItems.get(position)).selectedState = 0;
                            CarConditionFragment_new.this.app.getSpHelper().putInt("sp_jingyingshefang_switch", CarConditionFragment_new.this.bleTools.jingyingshefangSwitch);
                            CarConditionFragment_new.this.bleTools.sendDistanceAuto(12);
                            CarConditionFragment_new.this.bleTools.jingyingshefangSwitch = 1;
                        } else {
                            ((GradViewInfo) CarConditionFragment_new.this.gridItems.get(position)).selectedState = 1;
                            CarConditionFragment_new.this.app.getSpHelper().putInt("sp_jingyingshefang_switch", CarConditionFragment_new.this.bleTools.jingyingshefangSwitch);
                            CarConditionFragment_new.this.bleTools.sendDistanceAuto(13);
                            CarConditionFragment_new.this.bleTools.jingyingshefangSwitch = 0;
                        }
                        if (CarConditionFragment_new.this.gridAdapter != null) {
                            CarConditionFragment_new.this.gridAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(CarConditionFragment_new.this.app, "暂不支持", Toast.LENGTH_SHORT).show();
                    return;
                case 3:
                    // Without BLE, only device mode 1 passes this check, so the dialog branch
                    // below is reached only in mode 1.
                    if (!CarConditionFragment_new.this.bleTools.isConnected() && CarConditionFragment_new.this.app.getDeviceMode() != 1) {
                        Toast.makeText(CarConditionFragment_new.this.app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Bit 0 of funcFlags gates the seat lock. With BLE it sends command 9
                    // directly; otherwise it asks for remote command 5.
                    if ((CarConditionFragment_new.this.funcFlags & 1) != 1) {
                        Toast.makeText(CarConditionFragment_new.this.app, "暂不支持", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (CarConditionFragment_new.this.bleTools.isConnected()) {
                        CarConditionFragment_new.this.bleTools.sendDistanceAuto(9);
                        Toast.makeText(CarConditionFragment_new.this.app, "开座桶锁", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        CarConditionFragment_new.this.showRemoteControlDialog(5);
                        return;
                    }
                case 4:
                    // Both help tiles open the same web view screen with different page addresses
                    // passed as the web_url extra.
                    Intent intent2 = new Intent(CarConditionFragment_new.this.context, WebViewActivity.class);
                    intent2.putExtra("web_url", "http://docs.carvendor.example:8099/user_book.html");
                    intent2.addFlags(268435456);
                    CarConditionFragment_new.this.startActivity(intent2);
                    return;
                case 5:
                    Intent intent3 = new Intent(CarConditionFragment_new.this.context, WebViewActivity.class);
                    intent3.addFlags(268435456);
                    intent3.putExtra("web_url", "http://docs.carvendor.example:8099/common_problem_index.html");
                    CarConditionFragment_new.this.startActivity(intent3);
                    return;
                case 6:
                    if (!CarConditionFragment_new.this.bleTools.isConnected()) {
                        Toast.makeText(CarConditionFragment_new.this.app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Sends event 26 with argument 0 over BLE; without a link only a toast is
                        // shown.
                        CarConditionFragment_new.this.bleTools.sendEventState(26, 0);
                        return;
                    }
                case 7:
                    // Trip report and the two track screens are closed to sub-users. Case 9 opens
                    // the same track screen with extra type 1.
                    if (CarConditionFragment_new.this.app.session.bindUserType == CarConditionFragment_new.VALUE_ONE) {
                        Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持该操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent4 = new Intent(CarConditionFragment_new.this.context, ItineraryReportActivity.class);
                    intent4.addFlags(268435456);
                    CarConditionFragment_new.this.context.startActivity(intent4);
                    return;
                case 8:
                    if (CarConditionFragment_new.this.app.session.bindUserType == CarConditionFragment_new.VALUE_ONE) {
                        Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持该操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent5 = new Intent(CarConditionFragment_new.this.context, LocusActivity.class);
                    intent5.addFlags(268435456);
                    CarConditionFragment_new.this.context.startActivity(intent5);
                    return;
                case 9:
                    if (CarConditionFragment_new.this.app.session.bindUserType == CarConditionFragment_new.VALUE_ONE) {
                        Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持该操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent6 = new Intent(CarConditionFragment_new.this.context, LocusActivity.class);
                    intent6.putExtra("type", 1);
                    intent6.addFlags(268435456);
                    CarConditionFragment_new.this.context.startActivity(intent6);
                    return;
                case 10:
                    // Upgrade screen: needs both a BLE link and a main (non-sub) user.
                    if (!CarConditionFragment_new.this.bleTools.isConnected()) {
                        Toast.makeText(CarConditionFragment_new.this.app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (CarConditionFragment_new.this.app.session.bindUserType == CarConditionFragment_new.VALUE_ONE) {
                        Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持该操作", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Intent intent7 = new Intent(CarConditionFragment_new.this.context, YunBoxActivity.class);
                        intent7.addFlags(268435456);
                        CarConditionFragment_new.this.context.startActivity(intent7);
                        return;
                    }
                default:
                    return;
            }
        }
    };

    // Stays 0 until refreshCarState first gets past its early exits; after that, a flag-0 call
    // only ends the refresh spinner. A failed position query during a pull refresh sets it back to
    // 0, so the next flag-0 refresh repeats the network work.
    private int refreshFlag = 0;
    // Counts position-query failures in a row and is reset by any success. Example: three failures
    // in a row add 1, 2 and 3; only the first two are ≤ 2, so only two retries are scheduled.
    private int retryCount = 0;
    // Fix time string from the last server record (details.getName()). updateCarStateUi parses it
    // to pick the GPS icon in states 1 and 4.
    String lastGpsTime = null;
    // Main-looper handler with four message kinds: 1 carries a BLE status in arg1 and a result in
    // arg2, 2 resyncs the controls from the BLE flags, 3 refreshes the BLE state, and 4 runs
    // refreshCarState(1) again. Posted Runnables also pass through this override:
    // super.dispatchMessage runs them, and their what is 0, which no branch matches.
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            int i = msg.what;
            if (i == 1) {
                int status = msg.arg1;
                int messageType = msg.arg2;
                // Status 160 restarts the 2-second resync (message 2) every time. messageType 1
                // shows the connected BLE icon and 0 the disconnected one. Both clear the busy
                // markers and redraw through refreshCarState(0); any other messageType only
                // reschedules.
                if (status == 160) {
                    CarConditionFragment_new.this.uiHandler.removeMessages(2);
                    CarConditionFragment_new.this.uiHandler.sendEmptyMessageDelayed(2, 2000L);
                    if (messageType != 0) {
                        if (messageType == 1) {
                            CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                            CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                            CarConditionFragment_new.this.slideDragHelper.setCarState(-1);
                            CarConditionFragment_new.this.bleConnectText.setCompoundDrawablesWithIntrinsicBounds(CarConditionFragment_new.this.getResources().getDrawable(R.mipmap.icon_bt), null, null, null);
                            CarConditionFragment_new.this.refreshCarState(0);
                            return;
                        }
                        return;
                    }
                    CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                    CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                    CarConditionFragment_new.this.slideDragHelper.setCarState(-1);
                    CarConditionFragment_new.this.bleConnectText.setCompoundDrawablesWithIntrinsicBounds(CarConditionFragment_new.this.getResources().getDrawable(R.mipmap.icon_bt_n), null, null, null);
                    CarConditionFragment_new.this.refreshCarState(0);
                    return;
                }
                if (status == 178) {
                    // Status 178 refreshes the bind hint, fault icons, car state, navigation items
                    // and battery visibility, then redraws the sense-unlock button. That button is
                    // drawn selected only when distanceAutoSwitch is not 1.
                    CarConditionFragment_new.this.showBindHint(0);
                    CarConditionFragment_new.this.updateErrorIcons();
                    CarConditionFragment_new.this.refreshCarState(0);
                    CarConditionFragment_new carConditionFragment_new = CarConditionFragment_new.this;
                    carConditionFragment_new.updateBleState(0, carConditionFragment_new.getActivity(), null);
                    CarConditionFragment_new.this.updateNavItems();
                    CarConditionFragment_new.this.updateGridState();
                    if (CarConditionFragment_new.this.bleTools.distanceAutoSwitch == 1) {
                        CarConditionFragment_new.this.carSenseUnlockView.setDisplayState(0);
                        CarConditionFragment_new.this.carSenseUnlockView.setMySelected(false, null);
                        return;
                    } else {
                        CarConditionFragment_new.this.carSenseUnlockView.setDisplayState(0);
                        CarConditionFragment_new.this.carSenseUnlockView.setMySelected(true, null);
                        return;
                    }
                }
                if (status == CarConditionFragment_new.VALUE_TWO) {
                    // Status 2 is the BLE lock result. 0 means failure: the busy marker is
                    // cleared, a toast is shown and the failure is logged through dbHelper. 1
                    // means success: lockState becomes 1, the success is logged and state 2 is
                    // drawn.
                    if (messageType == 0) {
                        CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                        Toast.makeText(CarConditionFragment_new.this.context, "加锁失败", Toast.LENGTH_SHORT).show();
                        CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "蓝牙加锁失败", System.currentTimeMillis()), 0);
                        return;
                    } else if (messageType == 1) {
                        CarConditionFragment_new.this.bleTools.lockState = 1;
                        CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                        CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "蓝牙加锁成功", System.currentTimeMillis()), 0);
                        Toast.makeText(CarConditionFragment_new.this.context, "加锁成功", Toast.LENGTH_SHORT).show();
                        CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_TWO);
                        return;
                    } else {
                        return;
                    }
                }
                if (status == CarConditionFragment_new.VALUE_THREE) {
                    // Status 3 is the BLE unlock result with the same 0-fail, 1-success convention
                    // as status 2.
                    if (messageType == 0) {
                        CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                        // While the engine is running (ignitionState 1), an unlock failure is neither
                        // shown nor logged.
                        if (CarConditionFragment_new.this.bleTools.ignitionState != 1) {
                            Toast.makeText(CarConditionFragment_new.this.context, "解锁失败", Toast.LENGTH_SHORT).show();
                            CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "蓝牙解锁失败", System.currentTimeMillis()), 0);
                            return;
                        }
                        return;
                    }
                    if (messageType == 1) {
                        // On success lockState becomes 0. If controlState is still 1 the car is
                        // drawn as running; otherwise as state 3, stopped and disarmed.
                        CarConditionFragment_new.this.bleTools.lockState = 0;
                        CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                        Toast.makeText(CarConditionFragment_new.this.context, "解锁成功", Toast.LENGTH_SHORT).show();
                        if (CarConditionFragment_new.this.app.session.controlState == 1) {
                            CarConditionFragment_new.this.updateCarStateUi(1);
                        } else {
                            CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_THREE);
                        }
                        CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "蓝牙解锁成功", System.currentTimeMillis()), 0);
                        return;
                    }
                    return;
                }
                if (status == CarConditionFragment_new.VALUE_FOUR) {
                    // Status 4 is the ignition result. Failure also puts the slider back to -1.
                    // Success sets ignitionState to 1 and draws state 1.
                    if (messageType == 0) {
                        CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                        CarConditionFragment_new.this.slideDragHelper.setCarState(-1);
                        CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "蓝牙点火失败", System.currentTimeMillis()), 0);
                        Toast.makeText(CarConditionFragment_new.this.context, "启动失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (messageType == 1) {
                        CarConditionFragment_new.this.bleTools.ignitionState = 1;
                        CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                        CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "蓝牙点火成功", System.currentTimeMillis()), 0);
                        Toast.makeText(CarConditionFragment_new.this.context, "启动成功", Toast.LENGTH_SHORT).show();
                        CarConditionFragment_new.this.updateCarStateUi(1);
                        return;
                    }
                    return;
                }
                if (status == 5) {
                    // Status 5 is the stop result. On success the next state depends on
                    // controlState: 2 stays armed (2), and 1, 3 or any other value becomes 3.
                    // Example: an armed car reporting controlState 2 stays drawn as armed after
                    // stopping.
                    if (messageType == 0) {
                        CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                        CarConditionFragment_new.this.slideDragHelper.setCarState(-1);
                        CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "蓝牙熄火失败", System.currentTimeMillis()), 0);
                        Toast.makeText(CarConditionFragment_new.this.context, "熄火失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (messageType == 1) {
                        CarConditionFragment_new.this.bleTools.ignitionState = 0;
                        CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                        CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "蓝牙熄火成功", System.currentTimeMillis()), 0);
                        Toast.makeText(CarConditionFragment_new.this.context, "熄火成功", Toast.LENGTH_SHORT).show();
                        if (CarConditionFragment_new.this.app.session.controlState == 1) {
                            CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_THREE);
                            return;
                        } else if (CarConditionFragment_new.this.app.session.controlState == CarConditionFragment_new.VALUE_TWO) {
                            CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_TWO);
                            return;
                        } else if (CarConditionFragment_new.this.app.session.controlState == CarConditionFragment_new.VALUE_THREE) {
                            CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_THREE);
                            return;
                        } else {
                            CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_THREE);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            if (i == 4) {
                // Message 4 is skipped once the fragment is detached, because refreshCarState
                // touches views and resources.
                if (CarConditionFragment_new.this.isAdded()) {
                    CarConditionFragment_new.this.refreshCarState(1);
                    return;
                }
                return;
            }
            if (i != CarConditionFragment_new.VALUE_TWO) {
                if (i == CarConditionFragment_new.VALUE_THREE) {
                    CarConditionFragment_new carConditionFragment_new2 = CarConditionFragment_new.this;
                    carConditionFragment_new2.updateBleState(0, carConditionFragment_new2.getActivity(), null);
                }
            } else {
                // Message 2 rebuilds selectorIndex from the BLE flags. A running engine (ignitionState
                // 1) takes priority over armed (lockState 1), and armed over disarmed (lockState
                // 0).
                if (CarConditionFragment_new.this.bleTools.authState == 1) {
                    // Used when authenticated: the running flag wins over the lock flag. A
                    // lockState other than 0 or 1 leaves controlState as it was.
                    if (CarConditionFragment_new.this.bleTools.ignitionState == 1) {
                        CarConditionFragment_new.this.app.session.controlState = 1;
                    } else if (CarConditionFragment_new.this.bleTools.lockState == 1) {
                        CarConditionFragment_new.this.app.session.controlState = CarConditionFragment_new.VALUE_TWO;
                    } else if (CarConditionFragment_new.this.bleTools.lockState == 0) {
                        CarConditionFragment_new.this.app.session.controlState = CarConditionFragment_new.VALUE_THREE;
                    }
                } else if (CarConditionFragment_new.this.bleTools.authState != 1 && CarConditionFragment_new.this.bleTools.authState != CarConditionFragment_new.VALUE_TWO
                        && CarConditionFragment_new.this.bleTools.isConnected()) {
                    CarConditionFragment_new.this.bleTools.sendAuthentication(CarConditionFragment_new.this.app.session.userName);
                    return;
                }
                // Disabled control forces code -1. A dropped link reconnects to the stored MAC
                // when one exists, and nothing is redrawn in that case. Otherwise the stored state
                // is drawn.
                if (CarConditionFragment_new.this.app.isControlDisabled()) {
                    CarConditionFragment_new.this.updateCarStateUi(-1);
                } else if (!CarConditionFragment_new.this.bleTools.isConnected()) {
                    if (!TextUtils.isEmpty(CarConditionFragment_new.this.app.session.bluetoothMac)) {
                        CarConditionFragment_new.this.bleTools.connectDevice(CarConditionFragment_new.this.app.session.bluetoothMac);
                    }
                } else {
                    CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.this.app.session.controlState);
                }
            }
        }
    };
    // Receives callbacks from the BLE helper between onResume and onPause. Status changes are
    // forwarded to uiHandler as message 1 so the UI work runs on the main looper.
    private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {
        @Override
        public void onBleState(int status, int messageType) {
            // obtainMessage puts status into arg1 and messageType into arg2, which is where branch
            // 1 of uiHandler reads them.
            CarConditionFragment_new.this.uiHandler.sendMessage(CarConditionFragment_new.this.uiHandler.obtainMessage(1, status, messageType));
        }

        @Override
        public void onBleCommonMsg(int messageType) {
            // Common message 3 opens the bound-by-someone-else warning 50 ms later through
            // uiHandler. Every other common message is ignored.
            if (messageType == 3) {
                CarConditionFragment_new.this.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CarConditionFragment_new.this.showWarningDialog();
                    }
                }, 50L);
            }
        }

        @Override
        public void onBleMsg(int status, String arg) {
        }

        @Override
        public void onBleHealderMsg() {
        }

        @Override
        public void getdate(byte[] packet, int packetType) {
        }
    };
    // Confirm dialog for remote commands; built on first use and reused after that.
    private CustomDialog controlDialog = null;
    // Command waiting for confirmation or a server reply: 1 ignite, 2 stop, 3 disarm, 4 arm, 5
    // seat lock, 6 find. 0 means none. It is reset to 0 by cancel, by a server reply, and after a
    // command-6 request.
    private int pendingCommand = 0;

    @SuppressLint("MissingPermission")
    private void checkConnectedBluetooth(final int flag) {
        this.bindChecked = false;
        this.bleTools.getConnectedProfileDevice(new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile profileProxy) {
                List<BluetoothDevice> connectedDevices = profileProxy.getConnectedDevices();
                if (connectedDevices == null || connectedDevices.size() <= 0) {
                    if (flag == 0) {
                        CarConditionFragment_new.this.showBindHint(1);
                        return;
                    }
                    return;
                }
                boolean exists = false;
                // Null or empty device names are skipped, and the first match ends the scan.
                for (int i = 0; i < connectedDevices.size(); i++) {
                    String name = connectedDevices.get(i).getName();
                    if (!TextUtils.isEmpty(name) && name.equals(CarConditionFragment_new.this.app.getDeviceName())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    if (flag == 0) {
                        CarConditionFragment_new.this.app.getSpHelper().putInt("sp_location_carbt_bind", 0);
                        CarConditionFragment_new.this.showBindHint(1);
                        return;
                    }
                    return;
                }
                int i2 = flag;
                if (i2 == 0) {
                    CarConditionFragment_new.this.app.getSpHelper().putInt("sp_location_carbt_bind", 1);
                } else if (i2 == 1) {
                    CarConditionFragment_new.this.bindChecked = true;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // If the profile service disconnects before answering, the flag-0 check still
                // shows the bind hint.
                if (flag == 0) {
                    CarConditionFragment_new.this.showBindHint(1);
                }
            }
        });
    }

    // Redraws the state and battery from the BLE helper, then decides on network work. A flag-0
    // call after the first full refresh only ends the spinner. In mode 1, a flag-1 call always
    // queries the last position again. Sub-users stop after the local redraw, and test mode
    // returns at once.
    private void refreshCarState(int flag) {
        if (PhoneApplication.testMode) {
            return;
        }
        // Same derivation as message 2. An authenticated link overrides controlState with running
        // (1), armed (2) or disarmed (3); without authentication the stored value is drawn
        // unchanged.
        if (this.bleTools.authState == 1) {
            if (this.bleTools.ignitionState == 1) {
                this.app.session.controlState = 1;
            } else if (this.bleTools.lockState == 1) {
                this.app.session.controlState = VALUE_TWO;
            } else if (this.bleTools.lockState == 0) {
                this.app.session.controlState = VALUE_THREE;
            }
        }
        updateCarStateUi(this.app.session.controlState);
        // A level of -1.0 hides the percentage, but the text is still set, for example to "-1.0%".
        if (this.bleTools.batteryLevel == -1.0f) {
            this.batterySocText.setVisibility(View.GONE);
        } else {
            this.batterySocText.setVisibility(View.VISIBLE);
        }
        this.batterySocText.setText(this.bleTools.batteryLevel + "%");
        if (this.app.getDeviceMode() != 1) {
            // Outside mode 1 the icon first comes from beterryType: ≤0 gives ele_0, 1 to 4 give
            // ele_1 to ele_4, and 5 or more gives ele_5. Example: 3 gives ele_3 and 7 gives ele_5.
            int i = this.bleTools.beterryType;
            if (i <= 0) {
                this.batteryImage.setImageResource(R.mipmap.ele_0);
            } else if (i <= 1) {
                this.batteryImage.setImageResource(R.mipmap.ele_1);
            } else if (i <= 2) {
                this.batteryImage.setImageResource(R.mipmap.ele_2);
            } else if (i <= 3) {
                this.batteryImage.setImageResource(R.mipmap.ele_3);
            } else if (i <= 4) {
                this.batteryImage.setImageResource(R.mipmap.ele_4);
            } else {
                this.batteryImage.setImageResource(R.mipmap.ele_5);
            }
            this.batteryText.setText(this.bleTools.sensorValue + "v");
            this.mileageText.setText("" + this.bleTools.distanceMeters);
            // Only modes other than 0 and 1 reach this branch. It replaces the beterryType icon
            // with one from levelForValue(sensorValue), using the same thresholds. An exception
            // leaves the first icon in place.
            if (this.app.getDeviceMode() != 0) {
                try {
                    int level = this.app.levelForValue(this.bleTools.sensorValue);
                    if (level <= 0) {
                        this.batteryImage.setImageResource(R.mipmap.ele_0);
                    } else if (level <= 1) {
                        this.batteryImage.setImageResource(R.mipmap.ele_1);
                    } else if (level <= VALUE_TWO) {
                        this.batteryImage.setImageResource(R.mipmap.ele_2);
                    } else if (level <= VALUE_THREE) {
                        this.batteryImage.setImageResource(R.mipmap.ele_3);
                    } else if (level <= VALUE_FOUR) {
                        this.batteryImage.setImageResource(R.mipmap.ele_4);
                    } else {
                        this.batteryImage.setImageResource(R.mipmap.ele_5);
                    }
                } catch (Exception e) {
                }
            }
        }
        // Sub-users never trigger the network requests; only a running pull refresh is ended with
        // a success toast.
        if (this.app.session.bindUserType == 1) {
            if (this.refreshLayout.isRefreshing()) {
                this.refreshLayout.setRefreshing(false);
                Toast.makeText(this.context, "刷新成功", Toast.LENGTH_SHORT).show();
                return;
            }
            return;
        }
        if (flag == 0 && this.refreshFlag == 1) {
            if (this.refreshLayout.isRefreshing()) {
                this.refreshLayout.setRefreshing(false);
                Toast.makeText(this.context, "刷新成功", Toast.LENGTH_SHORT).show();
                return;
            }
            return;
        }
        // The terminal list is fetched only on the first refresh in mode 1. An empty list clears
        // the stored device name and bound flag and opens the binding screen.
        if (!this.app.isStubFalseQ() && this.refreshFlag == 0 && this.app.getDeviceMode() == 1) {
            // The login id is parsed as an int, so a non-numeric id throws NumberFormatException
            // here.
            this.httpClient.searchUserTerminals(Integer.parseInt(this.app.getLoginId()), 0, new HttpResultListener.HttpSearchDeviceListener() {
                @Override
                public void success(List<DeviceMsg> data) {
                    if (CarConditionFragment_new.this.refreshLayout.isRefreshing()) {
                        CarConditionFragment_new.this.refreshLayout.setRefreshing(false);
                        Toast.makeText(CarConditionFragment_new.this.context, "刷新成功", Toast.LENGTH_SHORT).show();
                    }
                    if (data.size() == 0) {
                        CarConditionFragment_new.this.app.session.bluetoothMac = "";
                        CarConditionFragment_new.this.app.session.connected = false;
                        Intent intent = new Intent(CarConditionFragment_new.this.context, BindingDeviceActivity.class);
                        intent.addFlags(268435456);
                        CarConditionFragment_new.this.context.startActivity(intent);
                    }
                }

                @Override
                public void fail(String result) {
                    if (CarConditionFragment_new.this.refreshLayout.isRefreshing()) {
                        CarConditionFragment_new.this.refreshLayout.setRefreshing(false);
                        Toast.makeText(CarConditionFragment_new.this.context, "刷新失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Set before the mode check, so in modes other than 1 the first call already counts as the
        // full refresh.
        this.refreshFlag = 1;
        if (this.app.getDeviceMode() != 1) {
            return;
        }
        // Queries the last position for the helper's bind id. On success the pending retry
        // (message 4) is cancelled, the counter is reset and the first record becomes
        // session.details. Its timestamp then drives the 3-minute rule in onResume.
        this.httpClient.queryCarLastPosition(new String[]{this.bleTools.getBindId()}, new HttpResultListener.HttpQueryCarLastPosition() {
            @Override
            public void success(List<ScoredItem> data) {
                CarConditionFragment_new.this.uiHandler.removeMessages(4);
                CarConditionFragment_new.this.retryCount = 0;
                if (data.size() > 0) {
                    ScoredItem scoredItem = data.get(0);
                    CarConditionFragment_new.this.app.session.details = scoredItem;
                    CarConditionFragment_new.this.app.session.lastUpdateTime = System.currentTimeMillis();
                    // The redraw is posted to uiHandler 100 ms later with flag 1, so
                    // updateCarLocation reverse-geocodes again if the car has moved. An empty list
                    // redraws the earlier details, which may be null.
                    CarConditionFragment_new.this.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CarConditionFragment_new.this.updateCarLocation(CarConditionFragment_new.this.app.session.details, 1);
                            CarConditionFragment_new carConditionFragment_new = CarConditionFragment_new.this;
                            carConditionFragment_new.updateBleState(0, carConditionFragment_new.getActivity(), null);
                        }
                    }, 100L);
                } else {
                    CarConditionFragment_new.this.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CarConditionFragment_new.this.updateCarLocation(CarConditionFragment_new.this.app.session.details, 1);
                        }
                    }, 100L);
                }
                if (CarConditionFragment_new.this.refreshLayout.isRefreshing()) {
                    CarConditionFragment_new.this.refreshLayout.setRefreshing(false);
                    Toast.makeText(CarConditionFragment_new.this.context, "刷新成功", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void fail(String result) {
                // Schedules at most two automatic retries, each through message 4 after 3 seconds,
                // and redraws the cached details in every case.
                LogUtils.i(CarConditionFragment_new.TAG, "queryCarLastPosition fail-------->" + result);
                if (CarConditionFragment_new.this.refreshLayout.isRefreshing()) {
                    CarConditionFragment_new.this.refreshLayout.setRefreshing(false);
                    Toast.makeText(CarConditionFragment_new.this.context, "刷新失败", Toast.LENGTH_SHORT).show();
                    CarConditionFragment_new.this.refreshFlag = 0;
                    CarConditionFragment_new carConditionFragment_new = CarConditionFragment_new.this;
                    carConditionFragment_new.updateBleState(0, carConditionFragment_new.getActivity(), null);
                }
                CarConditionFragment_new.this.retryCount++;
                if (CarConditionFragment_new.this.retryCount <= CarConditionFragment_new.VALUE_TWO) {
                    CarConditionFragment_new.this.uiHandler.removeMessages(4);
                    CarConditionFragment_new.this.uiHandler.sendEmptyMessageDelayed(4, 3000L);
                }
                CarConditionFragment_new.this.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CarConditionFragment_new.this.updateCarLocation(CarConditionFragment_new.this.app.session.details, 1);
                    }
                }, 100L);
            }
        });
        // When getServerType() is 1, a third-party login and bind flow follows. With no stored login id
        // it logs in again. Within 5 hours (18,000,000 ms) of lastSeenTime, it binds (status 0) or
        // searches bound terminals (status 1). Otherwise it logs in again.
        if (this.app.getServerType() == 1) {
            // The stored login id is keyed by user name and the bind status by device id; both
            // default to 0 when absent.
            int aloneId = this.app.getSpHelper().getInt("fxft_login_" + this.app.session.userName, 0);
            if (aloneId == 0) {
                this.httpClient.loginCallback(this.app.session.userName, this.app.session.password, 1, null);
                return;
            }
            if (this.app.session.lastSeenTime != 0 && System.currentTimeMillis() - this.app.session.lastSeenTime < 18000000) {
                int bindStatus = this.app.getSpHelper().getInt("fxft_bind_" + this.app.session.deviceId, 0);
                if (bindStatus == 0) {
                    this.httpClient.bindDeviceFxft(aloneId, this.app.session.deviceId, "", null);
                    return;
                } else {
                    if (bindStatus == 1) {
                        this.httpClient.searchUserTerminalsBinding(aloneId, 0, null);
                        return;
                    }
                    return;
                }
            }
            this.httpClient.loginCallback(this.app.session.userName, this.app.session.password, 1, null);
        }
    }

    // Rebuilds the tile list from scratch and installs a new adapter on every call. The settings
    // tile comes first, the trip tile follows only in mode 1, the guide tile always follows, and
    // the upgrade tile is added unless session.deviceType is 20. Example: mode 1 with deviceType 5
    // gives settings, trips, guide, upgrade.
    private void updateGridItems() {
        this.gridItems = new ArrayList<>();
        this.gridItems.add(new GradViewInfo("车辆设置", 1, R.mipmap.icon_car, R.mipmap.grid_item_carset_icon, null, -1, 1));
        this.app.getDeviceMode();
        if (this.app.getVersionDigit(9) > 0) {
            // Also syncs the silent button: it is drawn selected exactly when
            // jingyingshefangSwitch is 0.
            if (this.bleTools.jingyingshefangSwitch == 0) {
                this.silentModeView.setMySelected(true, "静音设防");
            } else {
                this.silentModeView.setMySelected(false, "静音设防");
            }
        }
        if (this.app.getDeviceMode() == 1) {
            this.gridItems.add(new GradViewInfo("我的行程", 7, R.mipmap.grid_item_xingcheng_icon, R.mipmap.grid_item_xingcheng_icon, null, -1, 1));
        }
        this.gridItems.add(new GradViewInfo("使用指南", 4, R.mipmap.grid_item_shiyong_icon, R.mipmap.grid_item_shiyong_icon, null, -1, 1));
        this.app.getDeviceMode();
        if (this.app.session.deviceType != 20) {
            this.gridItems.add(new GradViewInfo("智能升级", 10, R.mipmap.grid_item_shiyong_icon, R.mipmap.grid_item_shiyong_icon, null, -1, 1));
        }
        // updateGridState runs after the adapter is set, because it may notify the adapter.
        this.gridAdapter = new CarGridAdapter(this.context, this.gridItems);
        this.gridView.setAdapter(this.gridAdapter);
        this.gridView.setOnItemClickListener(this.gridItemClickListener);
        updateGridState();
        CarGridAdapter carGridAdapter = this.gridAdapter;
        if (carGridAdapter != null) {
            carGridAdapter.notifyDataSetChanged();
        }
    }

    // Adapter over the tile list. getView also reads fragment state (bleTools, app) to choose the
    // hint under the settings tile, so the grid needs notifyDataSetChanged after that state
    // changes.
    public class CarGridAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<GradViewInfo> items;

        public CarGridAdapter(Context context, ArrayList<GradViewInfo> list) {
            this.context = context;
            this.items = list;
        }

        @Override
        public int getCount() {
            // A null list counts as zero tiles.
            ArrayList<GradViewInfo> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            GridItemHolder gridItemHolder;
            // Each cell is inflated once and later reused; its child views are kept in a
            // GridItemHolder stored as the view tag.
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(R.layout.item_car_gridview, null);
                gridItemHolder = new GridItemHolder();
                gridItemHolder.iconImage = (ImageView) view.findViewById(R.id.imageView);
                gridItemHolder.iconLogo = (ImageView) view.findViewById(R.id.imageView_icon);
                gridItemHolder.titleText = (TextView) view.findViewById(R.id.text_title);
                gridItemHolder.msgText = (TextView) view.findViewById(R.id.text_msg);
                gridItemHolder.hintText = (TextView) view.findViewById(R.id.txt_hini);
                view.setTag(gridItemHolder);
            } else {
                gridItemHolder = (GridItemHolder) view.getTag();
            }
            GradViewInfo gradViewInfo = this.items.get(position);
            int i = gradViewInfo.imageRes;
            // A resource of 0 is skipped, so a reused cell keeps its previous image when the tile
            // has none.
            if (i != 0) {
                gridItemHolder.iconImage.setImageResource(i);
            }
            int i2 = gradViewInfo.iconRes;
            if (i2 != 0) {
                gridItemHolder.iconLogo.setImageResource(i2);
            }
            // enabled 0 disables the cell and leaves its background as it was. Otherwise
            // selectedState 1 gets the pressed-style shape, and any other value, including the
            // default -1, gets the selector.
            if (gradViewInfo.enabled == 0) {
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
                if (gradViewInfo.selectedState == 1) {
                    view.setBackground(CarConditionFragment_new.this.getResources().getDrawable(R.drawable.shape_grid_item_bg_p));
                } else {
                    view.setBackground(CarConditionFragment_new.this.getResources().getDrawable(R.drawable.selector_grid_item_bg));
                }
            }
            String str = gradViewInfo.title;
            if (str != null) {
                gridItemHolder.titleText.setText(str);
            }
            String str2 = gradViewInfo.subtitle;
            if (str2 != null) {
                gridItemHolder.msgText.setText(str2);
            }
            // Only the settings tile (action 1) shows a sensing-control hint. With senseBindRequired 1 it
            // always shows one of three texts. With senseBindRequired 0 it shows only the "not opened" text.
            if (CarConditionFragment_new.this.gridItems.get(position).actionId == 1 && CarConditionFragment_new.this.app.senseBindRequired == 1) {
                gridItemHolder.hintText.setVisibility(View.VISIBLE);
                // Example: distanceAutoSwitch 1, carBtSenseSwitch 0 and getBitValue(10, 0) equal
                // to 1 give "感应控车未打开". With sp_location_carbt_bind 1 and distanceAutoSwitch 0, the
                // second text "感应蓝牙未连接" appears instead.
                if (CarConditionFragment_new.this.bleTools.distanceAutoSwitch == 1 && CarConditionFragment_new.this.app.carBtSenseSwitch == 0 && CarConditionFragment_new.this.app.getBitValue(10, 0) == 1) {
                    gridItemHolder.hintText.setText("感应控车未打开");
                } else if (CarConditionFragment_new.this.app.getSpHelper().getInt("sp_location_carbt_bind", 0) == 1 && (CarConditionFragment_new.this.bleTools.distanceAutoSwitch == 0 || CarConditionFragment_new.this.app.carBtSenseSwitch == 1 || (CarConditionFragment_new.this.app.supportsDevice() && CarConditionFragment_new.this.app.getBitValue(10, 0) == 0))) {
                    gridItemHolder.hintText.setText("感应蓝牙未连接");
                } else {
                    gridItemHolder.hintText.setText("感应控车未设置");
                }
            } else if (CarConditionFragment_new.this.gridItems.get(position).actionId == 1 && CarConditionFragment_new.this.app.senseBindRequired == 0) {
                if (CarConditionFragment_new.this.bleTools.distanceAutoSwitch == 1 && CarConditionFragment_new.this.app.carBtSenseSwitch == 0 && CarConditionFragment_new.this.app.getBitValue(10, 0) == 1) {
                    gridItemHolder.hintText.setVisibility(View.VISIBLE);
                    gridItemHolder.hintText.setText("感应控车未打开");
                } else {
                    gridItemHolder.hintText.setVisibility(View.INVISIBLE);
                }
            } else {
                gridItemHolder.hintText.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        /**
         * Caches the child views of one cell so getView avoids repeated findViewById calls.
         */
        class GridItemHolder {
            ImageView iconImage;
            ImageView iconLogo;
            TextView msgText;
            TextView titleText;
            TextView hintText;
        }
    }

    // Data for one tile: title, the actionId used by the click switch, two image resources, an
    // optional subtitle, selectedState (default -1) and the enabled flag (default 1).
    public static class GradViewInfo {
        String title = null;
        int actionId = 0;
        int imageRes = 0;
        int iconRes = 0;
        int selectedState = -1;
        String subtitle = null;

        public interface GradViewInfoLisenner {
            void onclikLisenner(int i);
        }

        public void setListener(GradViewInfoLisenner listener) {
            this.listener = listener;
        }

        /**
         * 0 disables the cell in getView; refreshGridItemStates and updateGridState switch it for
         * the seat lock and silent tiles.
         */
        int enabled = 1;
        private GradViewInfoLisenner listener = null;

        /**
         * The last argument goes into enabled, except that 2 keeps the default of 1.
         */
        public GradViewInfo(String title, int actionId, int imageRes, int iconRes, String subtitle, int selectedState, int visibility) {
            this.title = title;
            this.actionId = actionId;
            this.imageRes = imageRes;
            this.iconRes = iconRes;
            this.subtitle = subtitle;
            this.selectedState = selectedState;
            if (visibility != 2) {
                this.enabled = visibility;
            }
        }
    }

    // In mode 1, shows the navigation entry plus the network and GPS labels, and makes sure the
    // trip tile exists. Other modes show the navigation entry but hide both labels, and leave the
    // grid untouched.
    private void updateNavItems() {
        if (this.app.getDeviceMode() == 1) {
            this.rootView.findViewById(R.id.cat1_go_to_navi).setVisibility(View.VISIBLE);
            this.net4gText.setVisibility(View.VISIBLE);
            this.gpsConnectText.setVisibility(View.VISIBLE);
            boolean exists = false;
            // Scans every tile for actionId 7, so the trip tile is added at most once however
            // often this runs.
            for (int i2 = 0; i2 < this.gridItems.size(); i2++) {
                if (this.gridItems.get(i2).actionId == 7) {
                    exists = true;
                }
                int i3 = this.gridItems.get(i2).actionId;
            }
            if (!exists) {
                this.gridItems.add(new GradViewInfo("我的行程", 7, R.mipmap.grid_item_xingcheng_icon, R.mipmap.grid_item_xingcheng_icon, null, -1, 1));
            }
            this.gridAdapter.notifyDataSetChanged();
            return;
        }
        View navView = this.rootView.findViewById(R.id.cat1_go_to_navi);
        navView.setVisibility(View.VISIBLE);
        this.net4gText.setVisibility(View.GONE);
        this.gpsConnectText.setVisibility(View.GONE);
    }

    // Sets battery visibility. Mode 1, or mode 2 with a positive voltage, always shows the text.
    // Any other case shows it only above 20.0 and forces the icon visible. Example: mode 0 at 12.5
    // hides the text.
    private void updateGridState() {
        if ((this.app.getDeviceMode() == 2 && this.bleTools.sensorValue > 0.0f) || this.app.getDeviceMode() == 1) {
            this.batteryText.setVisibility(View.VISIBLE);
        } else {
            if (this.bleTools.sensorValue > 20.0f) {
                this.batteryText.setVisibility(View.VISIBLE);
            } else {
                this.batteryText.setVisibility(View.GONE);
            }
            this.batteryImage.setVisibility(View.VISIBLE);
        }
        // App deviceType 1 turns on the seat lock bit. Example: funcFlags 6 becomes 7.
        if (this.app.deviceType == 1) {
            this.funcFlags |= 1;
            ArrayList<GradViewInfo> arrayList = this.gridItems;
            // Only re-enables the first tile when it is the seat lock tile (action 3) and is
            // currently disabled.
            if (arrayList != null && arrayList.size() > 0 && this.gridItems.get(0).actionId == 3 && this.gridItems.get(0).enabled != 1) {
                this.gridItems.get(0).enabled = 1;
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    // Recomputes the enabled and selected flags of the seat lock (3) and silent-arming (2) tiles
    // from funcFlags, the version digit and the BLE switch. Other tiles keep their constructor
    // values. Callers notify the adapter themselves.
    private void refreshGridItemStates() {
        for (int i = 0; i < this.gridItems.size(); i++) {
            if (this.gridItems.get(i).actionId == 3) {
                if ((this.funcFlags & 1) == 1) {
                    this.gridItems.get(i).enabled = 1;
                } else {
                    this.gridItems.get(i).enabled = 0;
                }
            } else if (this.gridItems.get(i).actionId == 2) {
                if (this.app.getVersionDigit(9) > 0) {
                    if (this.bleTools.jingyingshefangSwitch == 0) {
                        // Selected exactly when the switch is 0, which matches how updateGridItems
                        // draws the silent button.
                        this.gridItems.get(i).selectedState = 1;
                    } else {
                        this.gridItems.get(i).selectedState = 0;
                    }
                    this.gridItems.get(i).enabled = 1;
                } else {
                    this.gridItems.get(i).enabled = 0;
                }
            }
        }
    }

    private void updateErrorIcons() {
        // Bits 0, 1 and 2 of app.faultState, read through getFaultBit, each control one error
        // icon; a bit equal to 1 shows its icon, anything else hides it.
        if (this.app.getBleTools().getFaultBit(this.app.faultState, 0) == 1) {
            this.errorDianjiImage.setVisibility(View.VISIBLE);
        } else {
            this.errorDianjiImage.setVisibility(View.GONE);
        }
        if (this.app.getBleTools().getFaultBit(this.app.faultState, 1) == 1) {
            this.errorZhuanbaImage.setVisibility(View.VISIBLE);
        } else {
            this.errorZhuanbaImage.setVisibility(View.GONE);
        }
        if (this.app.getBleTools().getFaultBit(this.app.faultState, 2) == 1) {
            this.errorKzqImage.setVisibility(View.VISIBLE);
        } else {
            this.errorKzqImage.setVisibility(View.GONE);
        }
    }

    // Single place that turns a state code into the control widgets. The codes are: -1 unknown or
    // idle, 1 running, 2 off and armed, 3 off and disarmed, 4 running and armed. Code 0 and any
    // other value only store the code and refresh the BLE icon and grid. It writes
    // app.session.controlState first, so callers that read it afterwards see the new state.
    final void updateCarStateUi(int state) {
        this.app.session.controlState = state;
        // The BLE icon is refreshed on every call, so any state change also corrects the link
        // indicator.
        if (this.bleTools.isConnected()) {
            this.bleConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_bt), null, null, null);
        } else {
            this.bleConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_bt_n), null, null, null);
        }
        // In test mode the BLE label text is replaced by the test-account label.
        if (PhoneApplication.testMode) {
            this.bleConnectText.setText("测试账号");
        }
        refreshGridItemStates();
        CarGridAdapter carGridAdapter = this.gridAdapter;
        if (carGridAdapter != null) {
            carGridAdapter.notifyDataSetChanged();
        }
        // When isControlDisabled() is true, the stored state is forced back to -1 even though the
        // switch below still applies the requested code to the widgets.
        if (this.app.isControlDisabled()) {
            this.app.session.controlState = -1;
        } else {
            // Buttons are re-enabled here only when control is allowed; code -1 enables them again
            // below in any case.
            this.powerOnOffView.setEnabled(true);
            this.findView.setEnabled(true);
            this.lockSwitchView.setEnabled(true);
        }
        switch (state) {
            case -1:
                // Code -1 clears every busy marker, parks the slider at -1, shows the stopped and
                // disarmed labels, and shows the idle motion and GPS icons.
                this.powerOnOffView.setDisplayState(0);
                this.findView.setDisplayState(0);
                this.lockSwitchView.setDisplayState(0);
                this.slideDragHelper.setCarState(-1);
                this.powerOnOffView.setEnabled(true);
                this.findView.setEnabled(true);
                this.lockSwitchView.setEnabled(true);
                this.powerOnOffView.setMySelected(false, "已熄火");
                this.lockSwitchView.setMySelected(false, "已解防");
                this.carMotionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot_n), null, null, null);
                this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                return;
            case 0:
            default:
                return;
            case 1:
                this.powerOnOffView.setMySelected(true, "已启动");
                this.lockSwitchView.setMySelected(false, "已解防");
                this.slideDragHelper.setCarState(0);
                this.carMotionText.setText("车辆运动中");
                this.carMotionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot2), null, null, null);
                // Example: a fix time 5 minutes old gives gps_p, while one 15 minutes old, or more
                // than 10 minutes in the future, keeps gps_n. An empty fix time always shows
                // gps_n.
                if (!TextUtils.isEmpty(this.lastGpsTime)) {
                    this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                    // The GPS icon is active only within ±10 minutes of the fix time.
                    if (System.currentTimeMillis() - DateFormatUtils.parseDateTimeToMillis(this.lastGpsTime) <= 600000 && System.currentTimeMillis() - DateFormatUtils.parseDateTimeToMillis(this.lastGpsTime) >= -600000) {
                        this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                        return;
                    }
                    return;
                }
                this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                return;
            case VALUE_TWO:
                // States 2 and 3 both put the slider at 2 and differ only in the lock label: 2
                // shows armed and 3 shows disarmed.
                this.powerOnOffView.setMySelected(false, "已熄火");
                this.slideDragHelper.setCarState(VALUE_TWO);
                this.lockSwitchView.setMySelected(true, "已设防");
                this.carMotionText.setText("车辆静止中");
                this.carMotionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot_n), null, null, null);
                this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                return;
            case VALUE_THREE:
                this.powerOnOffView.setMySelected(false, "已熄火");
                this.slideDragHelper.setCarState(VALUE_TWO);
                this.lockSwitchView.setMySelected(false, "已解防");
                this.carMotionText.setText("车辆静止中");
                this.carMotionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot_n), null, null, null);
                this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                return;
            case VALUE_FOUR:
                // Same motion and GPS handling as state 1.
                this.powerOnOffView.setMySelected(true, "已启动");
                this.lockSwitchView.setMySelected(false, "已设防");
                this.slideDragHelper.setCarState(0);
                this.carMotionText.setText("车辆运动中");
                this.carMotionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot2), null, null, null);
                if (!TextUtils.isEmpty(this.lastGpsTime)) {
                    this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                    if (System.currentTimeMillis() - DateFormatUtils.parseDateTimeToMillis(this.lastGpsTime) <= 600000 && System.currentTimeMillis() - DateFormatUtils.parseDateTimeToMillis(this.lastGpsTime) >= -600000) {
                        this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                        return;
                    }
                    return;
                }
                this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                return;
        }
    }

    private void loadCarImage() {
        // The image URL takes priority over the logo resource, and a carLogoRes of -1 means there
        // is no logo. Integer.MIN_VALUE in override is Glide's original-size value, so the image
        // is not downscaled before the center crop.
        if (!TextUtils.isEmpty(this.app.session.carTypeName)) {
            this.carModelText.setText(this.app.session.carTypeName);
        }
        if (!TextUtils.isEmpty(this.app.session.carImageUrl)) {
            Glide.with(this.app).load(this.app.session.carImageUrl).override(Integer.MIN_VALUE, Integer.MIN_VALUE).centerCrop().into(this.carImage);
        } else if (this.app.session.carLogoRes != -1) {
            Glide.with(this.app).load(Integer.valueOf(this.app.session.carLogoRes)).override(Integer.MIN_VALUE, Integer.MIN_VALUE).centerCrop().into(this.carImage);
        }
    }

    // Starts stopping the engine. BLE sends key 5 and the answer comes back as status 5 in
    // uiHandler. Without BLE, mode 1 main users get the remote dialog with command 2.
    public void remoteFlameOut() {
        // Display state 1 is set now and put back to 0 by the BLE result, the dialog's cancel or
        // back button, or the server reply.
        this.powerOnOffView.setDisplayState(1);
        this.slideDragHelper.setCarState(3);
        if (this.bleTools.isConnected()) {
            this.bleTools.sendKey(5);
            return;
        }
        // Outside mode 1 there is no remote path, so the UI drops to code -1 with a not-connected
        // toast.
        if (this.app.getDeviceMode() != 1) {
            updateCarStateUi(-1);
            Toast.makeText(this.context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
        } else if (this.app.session.bindUserType == 1) {
            // Sub-users get no remote control; the busy markers and slider are reset so the UI
            // doesn't stay waiting.
            this.powerOnOffView.setDisplayState(0);
            this.lockSwitchView.setDisplayState(0);
            this.slideDragHelper.setCarState(-1);
            Toast.makeText(this.context, "子用户不支持远程操作", Toast.LENGTH_SHORT).show();
        } else {
            showRemoteControlDialog(VALUE_TWO);
        }
    }

    // Mirrors remoteFlameOut: BLE key 4 answered by status 4, or remote command 1. The slider is
    // set to 1 while it runs.
    public void remoteIgnite() {
        this.powerOnOffView.setDisplayState(1);
        this.slideDragHelper.setCarState(1);
        if (this.bleTools.isConnected()) {
            this.bleTools.sendKey(4);
            return;
        }
        if (this.app.getDeviceMode() != 1) {
            updateCarStateUi(-1);
            Toast.makeText(this.context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
        } else if (this.app.session.bindUserType == 1) {
            this.powerOnOffView.setDisplayState(0);
            this.lockSwitchView.setDisplayState(0);
            this.slideDragHelper.setCarState(-1);
            Toast.makeText(this.context, "子用户不支持远程操作", Toast.LENGTH_SHORT).show();
        } else {
            showRemoteControlDialog(1);
        }
    }

    // Lock uses BLE key 2, answered by status 2, or remote command 4. Unlike the engine methods it
    // does not touch the slider.
    public void remoteLock() {
        this.lockSwitchView.setDisplayState(1);
        if (this.bleTools.isConnected()) {
            this.bleTools.sendKey(2);
            return;
        }
        if (this.app.getDeviceMode() != 1) {
            updateCarStateUi(-1);
            Toast.makeText(this.context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
        } else if (this.app.session.bindUserType == 1) {
            this.powerOnOffView.setDisplayState(0);
            this.lockSwitchView.setDisplayState(0);
            Toast.makeText(this.context, "子用户不支持远程操作", Toast.LENGTH_SHORT).show();
        } else {
            showRemoteControlDialog(VALUE_FOUR);
        }
    }

    // Unlock uses BLE key 3, answered by status 3, or remote command 3.
    public void remoteUnlock() {
        this.lockSwitchView.setDisplayState(1);
        if (this.bleTools.isConnected()) {
            this.bleTools.sendKey(3);
            return;
        }
        if (this.app.getDeviceMode() != 1) {
            updateCarStateUi(-1);
            Toast.makeText(this.context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
        } else if (this.app.session.bindUserType == 1) {
            this.powerOnOffView.setDisplayState(0);
            this.lockSwitchView.setDisplayState(0);
            Toast.makeText(this.context, "子用户不支持远程操作", Toast.LENGTH_SHORT).show();
        } else {
            showRemoteControlDialog(VALUE_THREE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.app = (PhoneApplication) ((BaseActivity) context).getApplication();
        this.bleTools = this.app.getBleTools();
        this.dbHelper = DbManager.getInstance(context);
        this.coordConverter = MapNaviHelper.getInstance(context);
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.carImg_find:
                // Find: test mode only shows a toast. Outside mode 1 it needs BLE.
                // app.cardCarFindType, read from the JSON config, must be 1. Then BLE sends event
                // 1 with findVoiceType, and without BLE it asks for remote command 6.
                if (PhoneApplication.testMode) {
                    ToastUtils.Companion.showToast(this.context, "寻车鸣笛", Gravity.CENTER);
                    return;
                }
                if (!this.bleTools.isConnected() && this.app.getDeviceMode() != 1) {
                    Toast.makeText(this.app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (this.app.cardCarFindType != 1) {
                    ToastUtils.Companion.showToast(this.context, "暂不支持", Gravity.CENTER);
                    return;
                } else if (this.bleTools.isConnected()) {
                    this.bleTools.sendEventState(1, this.app.findVoiceType);
                    return;
                } else {
                    showRemoteControlDialog(6);
                    return;
                }
            case R.id.carImg_ganyingunlock:
                // Sense unlock: the button is drawn selected when distanceAutoSwitch is 0. Turning
                // it off (switch 1 to 0) sends command 4, unless senseBindRequired is 1, which
                // shows the bind hint instead. Turning it on sends command 3 and sets the switch
                // to 1.
                if (!this.bleTools.isConnected()) {
                    Toast.makeText(this.app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (this.app.session.bindUserType == 1) {
                    Toast.makeText(this.context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
                    return;
                } else if (this.bleTools.distanceAutoSwitch == 1) {
                    if (this.app.senseBindRequired == 1) {
                        this.bindDialogShown = false;
                        showBindHint(1);
                        return;
                    } else {
                        this.bleTools.sendDistanceAuto(4);
                        this.bleTools.distanceAutoSwitch = 0;
                        this.carSenseUnlockView.setMySelected(true, null);
                        return;
                    }
                } else {
                    this.bleTools.sendDistanceAuto(3);
                    this.bleTools.distanceAutoSwitch = 1;
                    this.carSenseUnlockView.setMySelected(false, null);
                    return;
                }
            case R.id.carImg_jingyinshefang:
                if (!this.bleTools.isConnected()) {
                    Toast.makeText(this.app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (this.app.session.bindUserType == 1) {
                    Toast.makeText(this.context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same toggle as grid case 2: switch 0 sends 12 and deselects, switch 1 sends 13
                // and selects. The preference gets the value held before the flip.
                if (this.bleTools.jingyingshefangSwitch == 0) {
                    this.app.getSpHelper().putInt("sp_jingyingshefang_switch", this.bleTools.jingyingshefangSwitch);
                    this.bleTools.sendDistanceAuto(12);
                    this.bleTools.jingyingshefangSwitch = 1;
                    this.silentModeView.setMySelected(false, "静音设防");
                    return;
                }
                this.app.getSpHelper().putInt("sp_jingyingshefang_switch", this.bleTools.jingyingshefangSwitch);
                this.bleTools.sendDistanceAuto(13);
                this.bleTools.jingyingshefangSwitch = 0;
                this.silentModeView.setMySelected(true, "静音设防");
                return;
            case R.id.carImg_lockSwitch:
                // In test mode the label flips between states 3 and 2 without sending anything.
                if (PhoneApplication.testMode) {
                    if (this.lockSwitchView.getMySelected()) {
                        updateCarStateUi(VALUE_THREE);
                        ToastUtils.Companion.showToast(this.context, "已解防", Gravity.CENTER);
                        return;
                    } else {
                        updateCarStateUi(VALUE_TWO);
                        ToastUtils.Companion.showToast(this.context, "已设防", Gravity.CENTER);
                        return;
                    }
                }
                if (this.app.getDeviceMode() != 1) {
                    if (!this.bleTools.isConnected()) {
                        ToastUtils.Companion.showToast(this.context, "蓝牙未连接", Gravity.CENTER);
                        return;
                    }
                }
                // A selected lock button means armed, so a tap disarms. Arming is refused while
                // controlState is 1 or 4 (running), with a stop-first toast.
                if (this.lockSwitchView.getMySelected()) {
                    remoteUnlock();
                    return;
                }
                int currentState = this.app.session.controlState;
                if (currentState != 1 && currentState != VALUE_FOUR) {
                    remoteLock();
                    return;
                } else {
                    ToastUtils.Companion.showToast(this.context, "请先熄火", Gravity.CENTER);
                    return;
                }
            case R.id.carImg_power_on_off:
                if (PhoneApplication.testMode) {
                    if (this.powerOnOffView.getMySelected()) {
                        updateCarStateUi(VALUE_TWO);
                        ToastUtils.Companion.showToast(this.context, "熄火成功", Gravity.CENTER);
                        return;
                    } else {
                        updateCarStateUi(1);
                        ToastUtils.Companion.showToast(this.context, "启动成功", Gravity.CENTER);
                        return;
                    }
                }
                if (this.app.getDeviceMode() != 1) {
                    if (!this.bleTools.isConnected()) {
                        ToastUtils.Companion.showToast(this.context, "蓝牙未连接", Gravity.CENTER);
                        return;
                    }
                }
                // A selected power button means running, so a tap stops the engine; otherwise it
                // starts it.
                if (this.powerOnOffView.getMySelected()) {
                    remoteFlameOut();
                    return;
                } else {
                    remoteIgnite();
                    return;
                }
            case R.id.carImg_power_zuotong:
                // Same rules as grid case 3: funcFlags bit 0, BLE command 9, or remote command 5
                // in mode 1.
                if (!this.bleTools.isConnected() && this.app.getDeviceMode() != 1) {
                    Toast.makeText(this.app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                if ((this.funcFlags & 1) != 1) {
                    Toast.makeText(this.app, "暂不支持", Toast.LENGTH_SHORT).show();
                    return;
                } else if (this.bleTools.isConnected()) {
                    this.bleTools.sendDistanceAuto(9);
                    Toast.makeText(this.app, "开座桶锁", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    showRemoteControlDialog(5);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        ImmersionBar.with(this).init();
        // Stored JSON config (any value except "default") sets cardJsonVersion, cardCarFindType, and deviceType if
        // deviceType is still 0. A parse error is only logged.
        String jsonConfigStr = this.app.getSpHelper().getString("sp_json_type", "default");
        if (!jsonConfigStr.equals("default")) {
            try {
                this.jsonConfig = new JSONObject(jsonConfigStr);
                this.app.cardJsonVersion = this.jsonConfig.optInt("card_jsonversion", 0);
                if (this.app.deviceType == 0) {
                    this.app.deviceType = this.jsonConfig.optInt("card_carBarrellock", 0);
                }
                this.app.cardCarFindType = this.jsonConfig.optInt("card_carFindType", 0);
                LogUtils.logLong("CarSet_fragment", "-----mjsonUpdate---- " + this.jsonConfig.toString());
            } catch (Exception e) {
                LogUtils.i("CarSet", "-----mjsonUpdate----" + e.getMessage());
            }
        }
        // Cleared each time the view is created.
        this.app.yunBoxScreenOpen = false;
        // When deviceType is still 0 after the config, it is looked up in preferences under the
        // device id. This lookup needs the id to have at least 10 characters.
        if (this.app.deviceType == 0 && !TextUtils.isEmpty(this.app.session.deviceId) && this.app.session.deviceId.length() >= 10) {
            this.app.deviceType = this.app.getSpHelper().getInt(this.app.session.deviceId, 0);
        }
        // Entered when Bluetooth is off or checkPermissions returns true. After a successful bind
        // with a live link, the flag-0 device check runs, with bindDialogShown reset so the hint
        // may show again.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || this.app.checkPermissions(getActivity())) {
            if (BindingDeviceActivity.bindSuccess && this.bleTools.isConnected()) {
                this.bindDialogShown = false;
                checkConnectedBluetooth(0);
            } else if ((this.bleTools.headerCount >= 1 || !this.bleTools.isConnected()) && this.app.getDeviceMode() == 1) {
                ScoredItem details = this.app.session.details;
            }
        }
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.car_state_fragment, parent, false);
        }
        Integer linkKey = 0;
        // Closes socket 0 of the link service when BLE or the session is not connected, or there
        // have been more than 5 retries. This happens only if link 0 has an entry whose linkState
        // is 1.
        if ((!this.bleTools.isConnected() || !this.app.session.connected || LinkService.retryCount > 5) && LinkService.ipInfoMap != null && LinkService.ipInfoMap.containsKey(linkKey) && LinkService.ipInfoMap.get(linkKey) != null && LinkService.ipInfoMap.get(linkKey).linkState == 1) {
            LinkService.tcpClient.closeSocket(0);
        }
        // These firmware version prefixes always support the seat lock. Otherwise deviceType 1
        // needs cardJsonVersion to be at most the app version code.
        if (this.app.getVersion().startsWith("B2-001") || this.app.getVersion().startsWith("B2-002") || this.app.getVersion().startsWith("B2-003") || this.app.getVersion().startsWith("B2-004") || this.app.getVersion().startsWith("B2-005")) {
            this.funcFlags |= 1;
        } else if (this.app.deviceType == 1 && this.app.cardJsonVersion <= this.app.getVersionCode()) {
            this.funcFlags |= 1;
        }
        this.httpClient = HttpManager.getInstance(this.context);
        initViews();
        updateGridItems();
        updateNavItems();
        if (this.app.getDeviceMode() == 1) {
            loadTerminalName();
        }
        // With no link the UI starts at -1. If no MAC is stored, it scans, setting the name suffix
        // from the device id after its first 8 characters when there is one; otherwise it connects
        // directly to the stored MAC.
        if (!this.bleTools.isConnected()) {
            updateCarStateUi(-1);
            if (TextUtils.isEmpty(this.app.session.bluetoothMac)) {
                if (!TextUtils.isEmpty(this.app.session.deviceId)) {
                    // Example: an id of "ABCDEFGH1234" gives the suffix "1234-ble". An id shorter
                    // than 8 characters makes substring throw.
                    BleCTools.NAME_SUFFIX = this.app.session.deviceId.substring(8) + "-ble";
                } else {
                    this.app.session.sortOrder = 1;
                }
                this.bleTools.scanWithListener(true, null);
            } else {
                this.app.session.sortOrder = 0;
                this.app.session.remark = null;
                this.bleTools.connectDevice(this.app.session.bluetoothMac);
            }
        }
        TextureMapView textureMapView = this.mapView;
        // The map view gets the matching lifecycle calls here, in onResume, onPause and onDestroy;
        // it is null outside mode 1.
        if (textureMapView != null) {
            textureMapView.onCreate(savedInstanceState);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImmersionBar.with(this);
        ImmersionBar.destroy(this);
        TextureMapView textureMapView = this.mapView;
        if (textureMapView != null) {
            textureMapView.onDestroy();
        }
        // Drops pending retries (message 4), resyncs (message 2) and posted redraws, so none of
        // them touch views after the fragment is destroyed.
        this.uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        TextureMapView textureMapView = this.mapView;
        if (textureMapView != null) {
            textureMapView.onPause();
        }
        // Ends any running pull refresh. The listener is removed under the host activity's class
        // name, the same key onResume registers it with.
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.setRefreshing(false);
        }
        updateBleState(0, getActivity(), null);
        this.bleTools.unregisterListener(this.bleListener, getActivity().getLocalClassName());
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int errorCode) {
        if (errorCode != 1000) {
            return;
        }
        if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
            String addressName = regeocodeResult.getRegeocodeAddress().getFormatAddress() + " ";
            if (addressName.length() > 6) {
                this.app.carAddress = addressName.substring(3);
            } else {
                this.app.carAddress = addressName;
            }
        }
        TextView textView = this.addressText;
        if (textView != null) {
            textView.setText(this.app.carAddress);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TextureMapView textureMapView = this.mapView;
        if (textureMapView != null) {
            textureMapView.onResume();
        }
        this.app.loggedIn = false;
        // Clears any busy markers left from before the pause, since a pending result may have
        // arrived while the listener was unregistered.
        this.lockSwitchView.setDisplayState(0);
        this.silentModeView.setDisplayState(0);
        this.findView.setDisplayState(0);
        this.powerOnOffView.setDisplayState(0);
        this.powerZuotongView.setDisplayState(0);
        this.slideDragHelper.setCarState(-1);
        refreshGridItemStates();
        CarGridAdapter carGridAdapter = this.gridAdapter;
        if (carGridAdapter != null) {
            carGridAdapter.notifyDataSetChanged();
        }
        this.bleTools.registerListener(this.bleListener, getActivity().getLocalClassName());
        // Without details, mode 1 forces a network refresh (flag 1) and other modes refresh
        // locally. Details older than 180000 ms (3 minutes) force flag 1, and fresher ones are
        // redrawn with flag 0, without reverse geocoding. Example: data loaded 2 minutes ago is
        // redrawn from cache, and data loaded 4 minutes ago is fetched again.
        if (this.app.session.details == null) {
            if (this.app.getDeviceMode() == 1) {
                refreshCarState(1);
            } else {
                refreshCarState(0);
            }
        } else if (System.currentTimeMillis() - this.app.session.lastUpdateTime > 180000) {
            refreshCarState(1);
        } else {
            updateCarLocation(this.app.session.details, 0);
        }
        // Repeats the BLE-flag derivation after the refresh, so an authenticated link decides the
        // drawn state.
        if (this.bleTools.authState == 1) {
            if (this.bleTools.ignitionState == 1) {
                this.app.session.controlState = 1;
            } else if (this.bleTools.lockState == 1) {
                this.app.session.controlState = VALUE_TWO;
            } else if (this.bleTools.lockState == 0) {
                this.app.session.controlState = VALUE_THREE;
            }
        }
        boolean bound = this.app.session.bound;
        if (this.app.isControlDisabled()) {
            updateCarStateUi(-1);
        } else {
            updateCarStateUi(this.app.session.controlState);
        }
        // Starts the 2-second resync loop. It is rescheduled only by BLE status 160 and by the
        // next onResume.
        this.uiHandler.removeMessages(2);
        this.uiHandler.sendEmptyMessageDelayed(2, 2000L);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void resetMapZoom() {
        if (this.mapView == null) {
            return;
        }
        configureMapUi();
        // Zoom level 18 is also applied after each marker placement in markCarOnMap.
        this.mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(18.0f));
    }

    private void configureMapUi() {
        if (this.mapView == null) {
            return;
        }
        this.mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
        this.mapView.getMap().getUiSettings().setCompassEnabled(false);
        this.mapView.getMap().getUiSettings().setScaleControlsEnabled(false);
        this.mapView.getMap().getUiSettings().setRotateGesturesEnabled(false);
        this.mapView.getMap().getUiSettings().setTiltGesturesEnabled(false);
        this.mapView.getMap().getUiSettings().setLogoBottomMargin(-50);
    }

    private void initViews() {
        // Only mode 1 uses the map. Other modes destroy any earlier map view and null it, and the
        // map helpers then return early.
        if (this.app.getDeviceMode() == 1) {
            this.mapView = (TextureMapView) this.rootView.findViewById(R.id.carstate_mapview);
        } else {
            TextureMapView textureMapView = this.mapView;
            if (textureMapView != null) {
                textureMapView.onDestroy();
                this.mapView = null;
            }
        }
        this.errorKzqImage = (ImageView) this.rootView.findViewById(R.id.device_erorr_kzq);
        this.errorDianjiImage = (ImageView) this.rootView.findViewById(R.id.device_erorr_dianji);
        this.errorZhuanbaImage = (ImageView) this.rootView.findViewById(R.id.device_erorr_zhuanba);
        this.carModelText = (TextView) this.rootView.findViewById(R.id.car_xinghao);
        this.carModelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model popup is created once, with the model label's width and a height of
                // 400, and opens 5 px below the label. Picking an entry reloads the car image.
                if (CarConditionFragment_new.this.carInfoWindow == null) {
                    CarConditionFragment_new.this.carInfoWindow = new CarXHInfoWindow(CarConditionFragment_new.this.getActivity(), CarConditionFragment_new.this.carModelText.getWidth(), 400);
                }
                CarConditionFragment_new.this.carInfoWindow.setListener(new CarXHInfoWindow.PopWindowClikeLisenner() {
                    @Override
                    public void onWindowClike(int which) {
                        CarConditionFragment_new.this.loadCarImage();
                    }
                });
                CarConditionFragment_new.this.carInfoWindow.showAsDropDown(CarConditionFragment_new.this.carModelText, 0, 5);
            }
        });
        this.carMsgLayout = (LinearLayout) this.rootView.findViewById(R.id.lin_car_msg);
        this.carMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CarConditionFragment_new.this.showRenameDialog();
            }
        });
        this.gridView = (GridView) this.rootView.findViewById(R.id.car_gridview);
        this.carNameText = (TextView) this.rootView.findViewById(R.id.car_name);
        this.carNameLogo = (ImageView) this.rootView.findViewById(R.id.car_name_logo);
        // Sub-users always see the default car name. Main users get the session name, or failing
        // that the device_nike value from the user_message table for this login and device, or the
        // default.
        if (this.app.session.bindUserType == 1) {
            this.carNameText.setText("我的爱车");
        } else {
            if (TextUtils.isEmpty(this.app.session.carName)) {
                this.app.session.carName = (String) this.dbHelper.getDbValue("user_message", "login_id", this.app.session.loginId, "device_nike", this.app.session.deviceId);
            }
            if (TextUtils.isEmpty(this.app.session.carName)) {
                this.carNameText.setText("我的爱车");
            } else {
                this.carNameText.setText(this.app.session.carName);
            }
        }
        this.powerOnOffView = (CustomImageView) this.rootView.findViewById(R.id.carImg_power_on_off);
        this.lockSwitchView = (CustomImageView) this.rootView.findViewById(R.id.carImg_lockSwitch);
        this.findView = (CustomImageView) this.rootView.findViewById(R.id.carImg_find);
        this.powerZuotongView = (CustomImageView) this.rootView.findViewById(R.id.carImg_power_zuotong);
        this.silentModeView = (CustomImageView) this.rootView.findViewById(R.id.carImg_jingyinshefang);
        this.carSenseUnlockView = (CustomImageView) this.rootView.findViewById(R.id.carImg_ganyingunlock);
        if (this.bleTools.distanceAutoSwitch == 1) {
            this.carSenseUnlockView.setDisplayState(0);
        } else {
            this.carSenseUnlockView.setDisplayState(0);
        }
        this.carUserView = (CustomImageView) this.rootView.findViewById(R.id.carImg_caruser);
        this.carUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CarConditionFragment_new.this.app.session.bindUserType == 1) {
                    Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持", Toast.LENGTH_SHORT).show();
                } else if (!CarConditionFragment_new.this.app.session.connected) {
                    Toast.makeText(CarConditionFragment_new.this.context, "请先绑定车辆", Toast.LENGTH_SHORT).show();
                } else {
                    CarConditionFragment_new.this.startActivity(new Intent(CarConditionFragment_new.this.context, DeviceMsgActivity.class));
                }
            }
        });
        this.settingView = (CustomImageView) this.rootView.findViewById(R.id.ic_setting_img);
        this.settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarConditionFragment_new.this.context, MoreActivity.class);
                intent.addFlags(268435456);
                CarConditionFragment_new.this.startActivity(intent);
            }
        });
        this.slideDragHelper = (SlideCarViewDragHelper) this.rootView.findViewById(R.id.car_slidecarviewdraghelper);
        this.slideDragHelper.setSlideCarViewDragHelperListenner(this.slideListener);
        this.carImage = (ImageView) this.rootView.findViewById(R.id.ic_car);
        this.bleConnectText = (TextView) this.rootView.findViewById(R.id.ble_connect);
        this.gpsConnectText = (TextView) this.rootView.findViewById(R.id.gps_connect);
        this.net4gText = (TextView) this.rootView.findViewById(R.id.net4g_connect);
        // Tapping the BLE label reconnects to the stored MAC when the link is down; with no MAC
        // nothing happens.
        this.bleConnectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CarConditionFragment_new.this.bleTools.isConnected() && !TextUtils.isEmpty(CarConditionFragment_new.this.app.session.bluetoothMac)) {
                    CarConditionFragment_new.this.bleTools.connectDevice(CarConditionFragment_new.this.app.session.bluetoothMac);
                }
            }
        });
        this.batteryText = (TextView) this.rootView.findViewById(R.id.battery);
        this.batteryImage = (ImageView) this.rootView.findViewById(R.id.battery_img);
        this.batterySocText = (TextView) this.rootView.findViewById(R.id.battery_soc);
        this.mileageText = (TextView) this.rootView.findViewById(R.id.mileage);
        this.carMotionText = (TextView) this.rootView.findViewById(R.id.car_motion);
        this.positioningTimeText = (TextView) this.rootView.findViewById(R.id.positioning_time);
        this.updateTimeText = (TextView) this.rootView.findViewById(R.id.update_time);
        this.updateTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarConditionFragment_new.this.context, MsgInfoActivity.class);
                intent.addFlags(268435456);
                CarConditionFragment_new.this.startActivity(intent);
            }
        });
        this.addressText = (TextView) this.rootView.findViewById(R.id.tv_address);
        if (this.app.getDeviceMode() != 1) {
            this.rootView.findViewById(R.id.cat1_go_to_navi).setVisibility(View.VISIBLE);
        } else {
            View navView = this.rootView.findViewById(R.id.cat1_go_to_navi);
            navView.setVisibility(View.VISIBLE);
        }
        // The address text, its icon and the address label share this handler. They open the map
        // screen in mode 1 with a Tip holding the trimmed address and position. Sub-users are
        // refused, and nothing opens until the address has more than 3 characters and a position
        // exists.
        this.rootView.findViewById(R.id.tv_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CarConditionFragment_new.this.app.session.bindUserType == 1) {
                    Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持", Toast.LENGTH_SHORT).show();
                    return;
                }
                String address = CarConditionFragment_new.this.addressText.getText().toString().trim();
                if (address.length() > 3 && CarConditionFragment_new.this.location != null) {
                    Tip tip = new Tip();
                    tip.setAddress(address);
                    tip.setPostion(CarConditionFragment_new.this.location);
                    Bundle b = new Bundle();
                    b.putParcelable("tip", tip);
                    Intent intent = new Intent(CarConditionFragment_new.this.context, ShowMarkActivity.class);
                    intent.putExtra("mode", 1);
                    intent.putExtra("bund", b);
                    CarConditionFragment_new.this.context.startActivity(intent);
                }
            }
        });
        this.rootView.findViewById(R.id.adress_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CarConditionFragment_new.this.app.session.bindUserType == 1) {
                    Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持", Toast.LENGTH_SHORT).show();
                    return;
                }
                String address = CarConditionFragment_new.this.addressText.getText().toString().trim();
                if (address.length() > 3 && CarConditionFragment_new.this.location != null) {
                    Tip tip = new Tip();
                    tip.setAddress(address);
                    tip.setPostion(CarConditionFragment_new.this.location);
                    Bundle b = new Bundle();
                    b.putParcelable("tip", tip);
                    Intent intent = new Intent(CarConditionFragment_new.this.context, ShowMarkActivity.class);
                    intent.putExtra("mode", 1);
                    intent.putExtra("bund", b);
                    CarConditionFragment_new.this.context.startActivity(intent);
                }
            }
        });
        this.rootView.findViewById(R.id.cat1_go_to_tv_address_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CarConditionFragment_new.this.app.session.bindUserType == 1) {
                    Toast.makeText(CarConditionFragment_new.this.context, "子用户不支持", Toast.LENGTH_SHORT).show();
                    return;
                }
                String address = CarConditionFragment_new.this.addressText.getText().toString().trim();
                if (address.length() > 3 && CarConditionFragment_new.this.location != null) {
                    Tip tip = new Tip();
                    tip.setAddress(address);
                    tip.setPostion(CarConditionFragment_new.this.location);
                    Bundle b = new Bundle();
                    b.putParcelable("tip", tip);
                    Intent intent = new Intent(CarConditionFragment_new.this.context, ShowMarkActivity.class);
                    intent.putExtra("mode", 1);
                    intent.putExtra("bund", b);
                    CarConditionFragment_new.this.context.startActivity(intent);
                }
            }
        });
        this.refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.refresh_car_state);
        this.refreshLayout.setColorSchemeColors(Color.BLACK, Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE);
        // A pull refresh in mode 1 uses flag 1 and always queries the server again; other modes
        // use flag 0 and mostly redraw locally.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CarConditionFragment_new.this.app.getDeviceMode() != 1) {
                    CarConditionFragment_new.this.refreshCarState(0);
                } else {
                    CarConditionFragment_new.this.refreshCarState(1);
                }
            }
        });
        this.lockSwitchView.setDisplayState(0);
        this.findView.setDisplayState(0);
        this.powerOnOffView.setDisplayState(0);
        this.slideDragHelper.setCarState(-1);
        this.silentModeView.setDisplayState(0);
        this.powerOnOffView.setOnClickListener(this);
        this.lockSwitchView.setOnClickListener(this);
        this.findView.setOnClickListener(this);
        this.powerZuotongView.setOnClickListener(this);
        this.silentModeView.setOnClickListener(this);
        this.carSenseUnlockView.setOnClickListener(this);
        // A geocoder that fails to build is ignored here; updateCarLocation tries to build it
        // again before its first query.
        try {
            this.geocodeSearch = new GeocodeSearch(this.context);
            this.geocodeSearch.setOnGeocodeSearchListener(this);
        } catch (Exception e) {
        }
        resetMapZoom();
        loadCarImage();
    }

    // The terminal name is fetched once (first item of warn types 8 and 6) and cached in
    // app.terminalName. Later calls use the cache.
    private void loadTerminalName() {
        if (TextUtils.isEmpty(this.app.terminalName)) {
            ArrayList<Integer> types = new ArrayList<>();
            types.add(8);
            types.add(6);
            HttpManager.getInstance(this.context).getNetWarnList(this.app.session.deviceId, 0, 5, types, false, new HttpResultListener.HttpWarnStateListener() {
                @Override
                public void successjson(final JSONArray array) {
                    // Returns when the fragment has been detached by the time the list arrives,
                    // and otherwise applies the result on the activity's UI thread. An empty array
                    // yields no object and leaves the label as it was.
                    Activity activity = CarConditionFragment_new.this.getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject object = array.optJSONObject(0);
                            if (object != null) {
                                CarConditionFragment_new.this.app.terminalName = object.optString("TerminalName");
                                if (!TextUtils.isEmpty(CarConditionFragment_new.this.app.terminalName)) {
                                    CarConditionFragment_new.this.updateTimeText.setText(CarConditionFragment_new.this.app.terminalName);
                                    CarConditionFragment_new.this.updateTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }

                @Override
                public void fail(String result) {
                }

                @Override
                public void success() {
                }
            });
            return;
        }
        this.updateTimeText.setText(this.app.terminalName);
        this.updateTimeText.setVisibility(View.VISIBLE);
    }

    // Shows or updates the sense-bind dialog for main users only. hintType is read only in the
    // first early-exit test. The dialog's mode and texts then depend on senseBindRequired,
    // sp_location_carbt_bind and the sense switches.
    private void showBindHint(final int hintType) {
        if (this.app.session.bindUserType == 1) {
            return;
        }
        if (hintType == 0 && this.bindDialog == null && !BindingDeviceActivity.bindSuccess && this.bleTools.distanceAutoSwitch == 1 && this.app.carBtSenseSwitch == 0 && this.app.getBitValue(10, 0) == 1) {
            return;
        }
        boolean isConnected = false;
        CustomBindDialog customBindDialog = this.bindDialog;
        // With an existing dialog and senseBindRequired 0: in mode 1 it checks the headset connection once
        // after a bind, otherwise it switches to mode 3. In other modes it resets and dismisses
        // when no bind has succeeded.
        if (customBindDialog != null && this.app.senseBindRequired == 0) {
            if (customBindDialog.getMode() == 1) {
                if (!this.bindChecked && BindingDeviceActivity.bindSuccess) {
                    checkConnectedBluetooth(1);
                } else {
                    this.bindDialog.setMode(3);
                }
            } else if (!BindingDeviceActivity.bindSuccess) {
                this.bindDialog.setMode(0);
                if (this.bindDialog.isShowing()) {
                    this.bindDialog.dismiss();
                }
            }
        } else if (this.app.senseBindRequired != 0 && !this.bindDialogShown) {
            this.bindDialogShown = true;
            String name = this.app.getDeviceName();
            if (this.bindDialog == null) {
                this.bindDialog = new CustomBindDialog(getActivity());
            }
            this.bindDialog.setDialogTitle("提示");
            // Bound and sensing enabled gives mode 5: an outside-touch-cancelable 'not connected'
            // message naming the device, with manual-connect and restart buttons. Otherwise it
            // gives mode 0: a set-up prompt that can't be cancelled by touching outside.
            if (this.app.getSpHelper().getInt("sp_location_carbt_bind", 0) == 1 && (this.bleTools.distanceAutoSwitch == 0 || this.app.carBtSenseSwitch == 1 || (this.app.supportsDevice() && this.app.getBitValue(10, 0) == 0))) {
                isConnected = true;
            }
            if (isConnected) {
                this.bindDialog.setCanceledOnTouchOutside(true);
                this.bindDialog.setMode(5);
                this.bindDialog.setContent("车辆蓝牙" + name + "未连接,请断开空开电源三十秒上电或者重启设备连接");
                this.bindDialog.setConfirmText("手动连接");
                this.bindDialog.setCancelText("重启设备");
            } else {
                this.bindDialog.setCanceledOnTouchOutside(false);
                this.bindDialog.setMode(0);
                this.bindDialog.setContent("感应未设置,无感控车和一键启动需要连接车辆蓝牙:" + name + ",是否进行设置？");
                this.bindDialog.setConfirmText("下一步");
                this.bindDialog.setCancelText("取消");
            }
            // A failure to show the dialog is logged and otherwise ignored.
            try {
                if (!this.bindDialog.isShowing()) {
                    this.bindDialog.show();
                }
            } catch (Exception e) {
                LogUtils.i("dialog", "---bt showBtHinidialog erorr---" + e.getMessage());
            }
        }
    }

    private void updateBleState(int holejianma, Activity acitvity, String url) {
    }

    // Draws one server position record: voltage, mileage, fix time, GPS and network icons, map
    // marker, address and, while BLE isn't authenticated, the control state. With flag 1 a car
    // that has moved is reverse-geocoded again; with flag 0 a cached address is kept. Null details
    // only redraw the BLE voltage when a link exists.
    private void updateCarLocation(ScoredItem details, int flag) {
        float voltage;
        if (details == null) {
            if (this.bleTools.isConnected()) {
                this.batteryText.setText(this.bleTools.sensorValue + "v");
                try {
                    int level = this.app.levelForValue(this.bleTools.sensorValue);
                    if (level <= 0) {
                        this.batteryImage.setImageResource(R.mipmap.ele_0);
                    } else if (level <= 1) {
                        this.batteryImage.setImageResource(R.mipmap.ele_1);
                    } else if (level <= VALUE_TWO) {
                        this.batteryImage.setImageResource(R.mipmap.ele_2);
                    } else if (level <= VALUE_THREE) {
                        this.batteryImage.setImageResource(R.mipmap.ele_3);
                    } else if (level <= VALUE_FOUR) {
                        this.batteryImage.setImageResource(R.mipmap.ele_4);
                    } else {
                        this.batteryImage.setImageResource(R.mipmap.ele_5);
                    }
                } catch (Exception e) {
                }
            }
            return;
        }
        // In mode 1 the navigation items and the trip tile are rechecked before drawing.
        if (this.app.getDeviceMode() == 1) {
            updateNavItems();
            updateBleState(0, getActivity(), null);
        }
        // Example: a label of "52.3" shows "52.3v", while "8.0" is below 10 and shows the BLE
        // voltage instead. An unparsable label counts as 100, so its raw text is shown, and the
        // level parse below then throws and leaves the icon unchanged.
        try {
            voltage = Float.valueOf(details.getLabel()).floatValue();
        } catch (Exception e2) {
            voltage = 100.0f;
        }
        if (voltage >= 10.0f) {
            this.batteryText.setText(details.getLabel() + "v");
        } else {
            this.batteryText.setText(this.bleTools.sensorValue + "v");
        }
        try {
            int level2 = this.app.levelForValue(Float.valueOf(details.getLabel()).floatValue());
            if (level2 <= 0) {
                this.batteryImage.setImageResource(R.mipmap.ele_0);
            } else if (level2 <= 1) {
                this.batteryImage.setImageResource(R.mipmap.ele_1);
            } else if (level2 <= VALUE_TWO) {
                this.batteryImage.setImageResource(R.mipmap.ele_2);
            } else if (level2 <= VALUE_THREE) {
                this.batteryImage.setImageResource(R.mipmap.ele_3);
            } else if (level2 <= VALUE_FOUR) {
                this.batteryImage.setImageResource(R.mipmap.ele_4);
            } else {
                this.batteryImage.setImageResource(R.mipmap.ele_5);
            }
        } catch (Exception e3) {
        }
        // The record's code is both stored as session.imageId and shown as the mileage text.
        this.app.session.imageId = details.getCode();
        this.mileageText.setText(details.getCode());
        this.lastGpsTime = details.getName();
        if (!TextUtils.isEmpty(this.lastGpsTime)) {
            // this fixed timestamp is shown as no positioning time
            if (this.lastGpsTime.equals("2023-08-26 00:00:00")) {
                this.positioningTimeText.setText(" ");
                this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
            } else {
                this.positioningTimeText.setText(this.lastGpsTime);
                // The fix must be within ±600000 ms (10 minutes) of now, and the car must be in
                // state 1 or 4, before gps_p is shown. Otherwise the icon stays as it was, or
                // becomes gps_n when the fix is out of range.
                if (System.currentTimeMillis() - DateFormatUtils.parseDateTimeToMillis(this.lastGpsTime) > 600000 || System.currentTimeMillis() - DateFormatUtils.parseDateTimeToMillis(this.lastGpsTime) < -600000) {
                    this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                } else {
                    int i = this.app.session.controlState;
                    if (i == 1 || i == VALUE_FOUR) {
                        this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                    }
                }
            }
        } else {
            this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
            this.positioningTimeText.setText(" ");
        }
        // The marker and the saved location use the converted coordinates. The reverse-geocode
        // query uses the raw record coordinates with coordinate type "gps".
        LatLng obj_gps = this.coordConverter.convertToGps(new LatLng(details.getLatitude(), details.getLongitude()));
        LatLonPoint latLonPoint = new LatLonPoint(obj_gps.latitude, obj_gps.longitude);
        this.location = latLonPoint;
        markCarOnMap(Double.valueOf(this.location.getLatitude()), Double.valueOf(this.location.getLongitude()));
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(details.getLatitude(), details.getLongitude()), 0.0f, "gps");
        try {
            if (this.geocodeSearch == null) {
                this.geocodeSearch = new GeocodeSearch(this.context);
                this.geocodeSearch.setOnGeocodeSearchListener(this);
            }
            // An address that is empty or at most 4 characters long is always fetched. With flag
            // 1, identical coordinates reuse the cached address, and changed ones clear it, store
            // the new coordinates and fetch again. With flag 0 the shown text is left as it was.
            if (TextUtils.isEmpty(this.app.carAddress) || this.app.carAddress.length() <= 4) {
                this.geocodeSearch.getFromLocationAsyn(query);
            } else if (flag == 1) {
                if (this.app.latitude == details.getLatitude() && this.app.longitude == details.getLongitude()) {
                    this.addressText.setText(this.app.carAddress);
                } else {
                    this.app.carAddress = null;
                    this.app.latitude = details.getLatitude();
                    this.app.longitude = details.getLongitude();
                    this.geocodeSearch.getFromLocationAsyn(query);
                }
            }
        } catch (Exception e4) {
            LogUtils.i(TAG, "---erorr---" + e4.getMessage());
        }
        boolean isVisible = details.isVisible();
        // The online or offline word is stored in session.imageUrl.
        this.app.session.imageUrl = isVisible ? "在线" : "离线";
        if (isVisible) {
            // Example: a score of 12.0 shows 'moving' and 3.0 shows 'still'; the threshold is 5.0.
            this.carMotionText.setText(details.getScore() > 5.0d ? "车辆运动中" : "车辆静止中");
            this.net4gText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.net4g_p), null, null, null);
            boolean gpsState = details.isEnabled();
            boolean powerState = details.isChecked();
            this.positionFlag = gpsState;
            // Server state is applied only while BLE is not authenticated. An enabled record means
            // running (1); otherwise a checked record means armed (2) and an unchecked one
            // disarmed (3).
            if (gpsState) {
                if (this.bleTools.authState != 1) {
                    updateCarStateUi(1);
                }
            } else if (this.bleTools.authState != 1) {
                if (powerState) {
                    updateCarStateUi(VALUE_TWO);
                } else {
                    updateCarStateUi(VALUE_THREE);
                }
            }
        } else {
            this.carMotionText.setText("离线");
            this.net4gText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.net4g_n), null, null, null);
            this.gpsConnectText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
        }
    }

    private void markCarOnMap(Double latitude, Double longitude) {
        // Clears everything on the map, adds a single flat, non-draggable car marker, and centres
        // at zoom 18. Any exception is logged and skipped.
        if (this.mapView == null) {
            return;
        }
        try {
            this.mapView.getMap().clear();
            LatLng cur_GPS = new LatLng(latitude.doubleValue(), longitude.doubleValue());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(cur_GPS);
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.mark_car)));
            markerOptions.setFlat(true);
            this.mapView.getMap().addMarker(markerOptions);
            LatLng latLng = new LatLng(latitude.doubleValue(), longitude.doubleValue());
            this.mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(latLng));
            this.mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(18.0f));
        } catch (Exception e) {
            LogUtils.i(TAG, "----showMark-erorr--" + e.getMessage());
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
    }

    // Stores the command, builds the dialog once, sets its text for the command, and installs a
    // fresh action listener on each call. Confirm sends command 6 through remoteControlSetting and
    // 1 to 5 through sendRemoteCommand. The dialog closes right away, and the reply arrives later
    // in the listener.
    private void showRemoteControlDialog(int cmd) {
        this.pendingCommand = cmd;
        if (this.controlDialog == null) {
            this.controlDialog = new CustomDialog(getActivity());
            this.controlDialog.setDialogTitle("提示");
            this.controlDialog.setCanceledOnTouchOutside(false);
            this.controlDialog.setAutoDismiss(1);
            this.controlDialog.setConfirmText("确定");
            this.controlDialog.setCancelText("取消");
            this.controlDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    int command = CarConditionFragment_new.this.pendingCommand;
                }
            });
            // The back button clears the busy markers and slider but leaves pendingCommand as it
            // was.
            this.controlDialog.setBackPressedListener(new CustomDialog.OnDialogonBackPressedListener() {
                @Override
                public void ononBackPressedListener() {
                    CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                    CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                    CarConditionFragment_new.this.slideDragHelper.setCarState(-1);
                }
            });
        }
        // An unknown command keeps whatever text the dialog showed last.
        switch (this.pendingCommand) {
            case 1:
                this.controlDialog.setContentText("是否远程点火");
                break;
            case VALUE_TWO:
                this.controlDialog.setContentText("是否远程熄火");
                break;
            case VALUE_THREE:
                this.controlDialog.setContentText("是否远程解防");
                break;
            case VALUE_FOUR:
                this.controlDialog.setContentText("是否远程设防");
                break;
            case 5:
                this.controlDialog.setContentText("是否远程开座桶");
                break;
            case 6:
                this.controlDialog.setContentText("是否远程寻车鸣笛");
                break;
            default:
                break;
        }
        this.controlDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
            @Override
            public void onCancelClick() {
                // Cancel forgets the command and clears the busy markers before closing.
                CarConditionFragment_new.this.pendingCommand = 0;
                CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                CarConditionFragment_new.this.slideDragHelper.setCarState(-1);
                CarConditionFragment_new.this.controlDialog.dismiss();
            }

            @Override
            public void onConfirmClick() {
                int flag;
                String title;
                String mode;
                if (CarConditionFragment_new.this.pendingCommand == 6) {
                    // Command 6 sends a 4-byte array, all zero except index 2 set to 1,
                    // hex-encoded for this device id. pendingCommand is then cleared at the end of
                    // onConfirmClick.
                    byte[] data = new byte[4];
                    data[2] = 1;
                    CarConditionFragment_new.this.httpClient.remoteControlSetting(new String[]{CarConditionFragment_new.this.app.session.deviceId}, 0, ByteUtils.bytesToHex(data), new HttpResultListener.HttpRemoteControlListener() {
                        @Override
                        public void success() {
                            Toast.makeText(CarConditionFragment_new.this.context, "操作成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void fail(String error) {
                            Toast.makeText(CarConditionFragment_new.this.context, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (CarConditionFragment_new.this.pendingCommand > 0) {
                    // Maps the command to title, mode and flag. 1 and 2 both use the ignition
                    // mode, with flags 1 and 0. 3 and 4 use the control mode with flags 0 and 1. 5
                    // uses the unlock title with flag 1.
                    switch (CarConditionFragment_new.this.pendingCommand) {
                        case 1:
                            title = "点火控制";
                            flag = CarConditionFragment_new.VALUE_ONE;
                            mode = "IgnitionControl";
                            break;
                        case VALUE_TWO:
                            title = "点火控制";
                            flag = 0;
                            mode = "IgnitionControl";
                            break;
                        case VALUE_THREE:
                            title = "车辆控制";
                            flag = 0;
                            mode = "控制标志";
                            break;
                        case VALUE_FOUR:
                            title = "车辆控制";
                            flag = CarConditionFragment_new.VALUE_ONE;
                            mode = "控制标志";
                            break;
                        case 5:
                            title = "开锁";
                            flag = CarConditionFragment_new.VALUE_ONE;
                            mode = "控制标志";
                            break;
                        default:
                            title = "点火控制";
                            flag = CarConditionFragment_new.VALUE_ONE;
                            mode = "IgnitionControl";
                            break;
                    }
                    CarConditionFragment_new.this.httpClient.sendRemoteCommand(CarConditionFragment_new.this.app.session.deviceId, title, mode, flag, CarConditionFragment_new.this.remoteTimeout, new HttpResultListener.HttpRemoteControlListener() {
                        @Override
                        public void success() {
                            // These success branches update session.details when a position
                            // record is present.
                            if (CarConditionFragment_new.this.pendingCommand == CarConditionFragment_new.VALUE_ONE) {
                                CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                                if (CarConditionFragment_new.this.app.session.details != null) {
                                    CarConditionFragment_new.this.app.session.details.setVisible(true);
                                    CarConditionFragment_new.this.app.session.details.setEnabled(true);
                                }
                                CarConditionFragment_new.this.updateCarStateUi(1);
                            } else if (CarConditionFragment_new.this.pendingCommand == CarConditionFragment_new.VALUE_TWO) {
                                CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                                if (CarConditionFragment_new.this.app.session.details != null) {
                                    CarConditionFragment_new.this.app.session.details.setVisible(true);
                                    CarConditionFragment_new.this.app.session.details.setEnabled(false);
                                }
                                // Same rule as the BLE stop result: a car that was armed (2) stays
                                // armed, and every other prior state becomes 3.
                                if (CarConditionFragment_new.this.app.session.controlState == 1) {
                                    CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_THREE);
                                } else if (CarConditionFragment_new.this.app.session.controlState == CarConditionFragment_new.VALUE_TWO) {
                                    CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_TWO);
                                } else if (CarConditionFragment_new.this.app.session.controlState == CarConditionFragment_new.VALUE_THREE) {
                                    CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_THREE);
                                } else {
                                    CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_THREE);
                                }
                            } else if (CarConditionFragment_new.this.pendingCommand == CarConditionFragment_new.VALUE_THREE) {
                                CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                                if (CarConditionFragment_new.this.app.session.details != null) {
                                    CarConditionFragment_new.this.app.session.details.setVisible(true);
                                    CarConditionFragment_new.this.app.session.details.setChecked(false);
                                }
                                if (CarConditionFragment_new.this.app.session.controlState == 1) {
                                    CarConditionFragment_new.this.updateCarStateUi(1);
                                } else {
                                    CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_THREE);
                                }
                            } else if (CarConditionFragment_new.this.pendingCommand == CarConditionFragment_new.VALUE_FOUR) {
                                CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                                if (CarConditionFragment_new.this.app.session.details != null) {
                                    CarConditionFragment_new.this.app.session.details.setVisible(true);
                                    CarConditionFragment_new.this.app.session.details.setChecked(true);
                                }
                                CarConditionFragment_new.this.updateCarStateUi(CarConditionFragment_new.VALUE_TWO);
                            }
                            CarConditionFragment_new.this.pendingCommand = 0;
                            CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "操作成功", System.currentTimeMillis()), 0);
                            Toast.makeText(CarConditionFragment_new.this.context, "操作成功", Toast.LENGTH_SHORT).show();
                            // Schedules message 4 after 11 seconds, so the server position and
                            // state are fetched again once the command has taken effect.
                            CarConditionFragment_new.this.uiHandler.removeMessages(4);
                            CarConditionFragment_new.this.uiHandler.sendEmptyMessageDelayed(4, 11000L);
                        }

                        @Override
                        public void fail(String msg) {
                            // On failure, the engine commands clear the power marker and slider,
                            // and the lock commands clear the lock marker. The error text is
                            // logged and shown.
                            if (CarConditionFragment_new.this.pendingCommand == CarConditionFragment_new.VALUE_ONE || CarConditionFragment_new.this.pendingCommand == CarConditionFragment_new.VALUE_TWO) {
                                CarConditionFragment_new.this.powerOnOffView.setDisplayState(0);
                                CarConditionFragment_new.this.slideDragHelper.setCarState(-1);
                            } else if (CarConditionFragment_new.this.pendingCommand == CarConditionFragment_new.VALUE_THREE || CarConditionFragment_new.this.pendingCommand == CarConditionFragment_new.VALUE_FOUR) {
                                CarConditionFragment_new.this.lockSwitchView.setDisplayState(0);
                            }
                            CarConditionFragment_new.this.pendingCommand = 0;
                            CarConditionFragment_new.this.dbHelper.saveDeviceMessage(new Announcement(CarConditionFragment_new.this.app.session.userName, CarConditionFragment_new.this.app.session.loginId, "操作失败，错误信息：" + msg, System.currentTimeMillis()), 0);
                            Toast.makeText(CarConditionFragment_new.this.context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                CarConditionFragment_new.this.controlDialog.dismiss();
            }

            @Override
            public void onTextTitleClick() {
                CarConditionFragment_new.this.controlDialog.dismiss();
            }
        });
        try {
            if (!this.controlDialog.isShowing()) {
                this.controlDialog.show();
            }
        } catch (Exception e) {
        }
    }

    // Asks for a new car name. An empty entry is rejected with a toast. Any other entry is shown,
    // stored in the session and saved through DbManager.updateUser with the user name, login id
    // and device id. The dialog closes either way.
    private void showRenameDialog() {
        if (this.renameDialog == null) {
            this.renameDialog = new CustomDialog(getActivity());
            this.renameDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() {
                    CarConditionFragment_new.this.renameDialog.dismiss();
                }

                @Override
                public void onConfirmClick() {
                    String result = CarConditionFragment_new.this.renameDialog.getInputText();
                    if (TextUtils.isEmpty(result)) {
                        ToastUtils.Companion.showToast(CarConditionFragment_new.this.context, "名称不能为空", Gravity.CENTER);
                    } else {
                        CarConditionFragment_new.this.carNameText.setText(result);
                        ToastUtils.Companion.showToast(CarConditionFragment_new.this.context, "设置成功", Gravity.CENTER);
                        CarConditionFragment_new.this.app.session.carName = result;
                        DbManager.getInstance(CarConditionFragment_new.this.context).updateUser(CarConditionFragment_new.this.app.session.userName, String.valueOf(CarConditionFragment_new.this.app.session.loginId), null, null, null, null, false, 0, CarConditionFragment_new.this.app.session.deviceId, 10000, null, null, result, null, null, null);
                    }
                    CarConditionFragment_new.this.renameDialog.dismiss();
                }

                @Override
                public void onTextTitleClick() {
                }
            });
        }
        this.renameDialog.setTitleColor(0, 1);
        this.renameDialog.setDialogTitle("修改名称");
        this.renameDialog.setContentText("设置自己的爱车名称");
        this.renameDialog.setConfirmText("确定");
        this.renameDialog.setCancelText("取消");
        this.renameDialog.setInputType(1);
        this.renameDialog.setInputVisible(true, "爱车名称");
        try {
            if (!this.renameDialog.isShowing()) {
                this.renameDialog.show();
            }
        } catch (Exception e) {
            LogUtils.i("costom_dialog", "---bt dialog erorr---" + e.getMessage());
        }
    }

    // Warns that the car is bound to someone else. It is built once, shows only a confirm button
    // because cancel is hidden, and opens after BLE common message 3.
    private void showWarningDialog() {
        if (this.warningDialog == null) {
            this.warningDialog = new CustomDialog(getActivity());
            this.warningDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() {
                    CarConditionFragment_new.this.warningDialog.dismiss();
                }

                @Override
                public void onConfirmClick() {
                    CarConditionFragment_new.this.warningDialog.dismiss();
                }

                @Override
                public void onTextTitleClick() {
                }
            });
        }
        this.warningDialog.setTitleColor(0, 1);
        this.warningDialog.setDialogTitle("警告");
        this.warningDialog.setContentText("车辆已被他人绑定，请解除当前绑定后重新绑定");
        this.warningDialog.setConfirmText("确定");
        this.warningDialog.setCancelText("取消");
        this.warningDialog.setCancelVisible(false);
        this.warningDialog.setInputType(1);
        try {
            if (!this.warningDialog.isShowing()) {
                this.warningDialog.show();
            }
        } catch (Exception e) {
            LogUtils.i("costom_dialog", "---bt dialog erorr---" + e.getMessage());
        }
    }
}
