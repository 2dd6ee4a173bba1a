/*
 * Shows the bound vehicle's device details and lets the user switch between bound devices, add a
 * new one by auto-binding or QR scan, and manage sub-users over Bluetooth. onCreate registers a
 * BLE listener and builds the horizontal car list from the database, and onResume fills the detail
 * fields, asking the device over BLE for any missing IMEI, ICCID or Cat1 version. BLE state events
 * are posted with a 200 ms delay to a main-thread handler, which updates the database and the
 * sub-user list. Most methods read and write the shared app.session fields. The phone field
 * carries a number from the sent user command to the handling of its reply.
 */
package com.jaltato.huodicar.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.bean.CarInfo;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.CarInfoWindow;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.DialogView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * initViews must run before loadDeviceList and onResume, because both write into the views it
 * looks up, and bleTools must be set before initViews reads its status bytes.
 */
public class DeviceMsgActivity extends BaseActivity
{

    private TextView snText;
    private TextView imeiText;   //IMEI
    private TextView iccidText;
    private TextView cat1VersionText;   //CAT1版本号
    private TextView bltNameText;   //蓝牙名字
    private TextView myCarText;  //车牌
    private TextView bltAddressText;  //蓝牙地址
    private TextView termVersionText;
    private TextView onelineText;
    private  ImageView addCarImage;
    private BleCTools bleTools;
    private SpHelper spHelper;
    private LinearLayout oneLineLayout;
    private LinearLayout iccidLayout;
    private LinearLayout cat1Layout;
    /**
     * Created on the first add-device click and reused afterwards, so its listener is attached
     * only once.
     */
    private CustomDialog customDialog=null;
    /**
     * Built lazily on the first click of the add-car image; the click listener is set again on
     * every show.
     */
    private CarInfoWindow carInfoWindow=null;
    private RecyclerView carRecyclerView;
    private MyRecyclerViewAdapter adapter;
    /**
     * The same list object is handed to MyRecyclerViewAdapter through setDevices, so clearing or
     * adding here changes what the adapter shows directly.
     */
    private ArrayList<CarInfo> carList=new ArrayList<>();
    /**
     * Plate number of the car most recently added to carList; loadDeviceList compares each row
     * against it to skip a row that repeats the previous id.
     */
    private String lastCarId=null;

    //蓝牙功能----------------------------------------------------------------------------------------------
    //手机号正则
    public static final String PHONE_PATTERN = "^((13[0-9])|(14[0-7])|(15[0-3,5-9])|(17[0-8])|(18[0-9])|(16[0-9])|(19[0-9]))\\d{8}$";
    /**
     * Built once in onResume for main users, and shown from the add-user icon only while BLE is
     * connected.
     */
    private DialogView addUserDialog;
    private ListView userListView;
    private TextView addUserText;  //增加用户图标
    private DialogView passwordDialog;
    /**
     * The add-user icon is hidden once the list holds this many entries: three entries give GONE,
     * two give VISIBLE.
     */
    private static final int MAX_SUB_USERS = 3;
    /**
     * Replaced with a fresh list from DbManager by refreshDeviceInfo and onResume; SubUserAdapter
     * reads this field on every call, so it sees the new list without being rebuilt.
     */
    private ArrayList<String> subUsers = new ArrayList<>();
    private SubUserAdapter subUserAdapter;
    /**
     * Number of the add or delete command in flight; it is set before sendUserSet and read by
     * messageHandler when the reply event arrives, so the reply always applies to the most
     * recently sent number.
     */
    private String phone;
    /**
     * Initial value used for the advanced-settings password until success_password supplies a
     * non-empty one.
     */
    private String advancedPass ="ADVANCED_PASSWORD";

    /**
     * Popup action 1 reloads the detail fields for the current session and 0 closes the screen;
     * any other value is ignored.
     */
    private CarInfoWindow.PopWindowClikeLisenner carWindowListener = new CarInfoWindow.PopWindowClikeLisenner() {

        @Override
        public void onWindowClike(int type) {
            if (type==1){
                refreshDeviceInfo();
            }else if (type==0){
                finish();
            }
        }
    };


    //蓝牙功能-----------------------------------------------------------------------------------------------------------------------------------------

    //增加副用户输入回调
    private DialogView.ClickListenerInterface addUserListener = new DialogView.ClickListenerInterface() {
        @Override
        public void onclik(int type, String text) {
            // Only type 0 is acted on; any other dialog action leaves the input unchecked and
            // sends nothing.
            if (type == 0) {
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(app, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The pattern already fixes the length at 11, a three-digit prefix such as 138
                // plus eight digits, so the length test below agrees with it; a 10-digit input
                // fails both.
                boolean isPhone = text.matches(PHONE_PATTERN);
                boolean isPlateNo = text.length() == 11 && isPhone;
                if (isPlateNo) {
                    // Rejects the logged-in user's own name, so the main account can't be added as
                    // its own sub-user.
                    if (app.session.userName.equals(text)) {
                        Toast.makeText(app, "不可添加主用户", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //增加一个副用户
                    phone = text;
                    // Sends event 20 with the number; the outcome comes back through onBleState as
                    // event 20 and is handled in messageHandler, which reads phone again.
                    bleTools.sendUserSet(20, phone);
                } else {
                    Toast.makeText(app, "手机号格式不对", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    //蓝牙回调
    private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {
        @Override
        public void onBleMsg(int flag, String msg) {

        }

        @Override
        public void onBleHealderMsg() {

        }

        //0x0A: ICCID 与 Cat1 版本已更新；0x0B: IMEI 已更新
        @Override
        public void onBleCommonMsg(int flag) {
            // The callback may run off the main thread and views may only be touched on the UI
            // thread, so each update is posted through runOnUiThread.
            if (flag == 0x0A) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(app.session.iccid)) {
                            iccidText.setText(app.session.iccid);
                        }
                        // The Cat1 version row is filled from bleTools.deviceSerial, not from the
                        // stored sp_hb_cat1_version value that onResume uses.
                        if (!TextUtils.isEmpty(bleTools.deviceSerial)) {
                            cat1VersionText.setText(bleTools.deviceSerial);
                        }
                    }
                });
            } else if (flag == 0x0B) {
                // The emptiness check is done before posting, so nothing is queued when no IMEI
                // has arrived.
                if (!TextUtils.isEmpty(app.session.imei)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imeiText.setText(app.session.imei);
                        }
                    });
                }
            }
        }

        @Override
        public void getdate(byte[] data, int len) {
        }

        @Override
        public void onBleState(int Event, int arg) {
            // Every state event is forwarded as what=1 with arg1=Event and arg2=arg, delayed 200
            // ms, onto the main looper, so the handler's Toasts and view updates run on the UI
            // thread.
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1, Event, arg), 200);
        }
    };

    /**
     * Handle 回调
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        // Overrides dispatchMessage rather than handleMessage; the super call still runs the
        // default handling before the event logic below.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                int event = msg.arg1;
                int arg = msg.arg2;
                // arg 0 reports failure and arg 1 success; any other arg value is ignored for both
                // events.
                if (event == 20) {//增加用户
                    if (arg == 0) {
                        Toast.makeText(app, "添加失败", Toast.LENGTH_SHORT).show();
                    } else if (arg == 1) {
                        // Any positive result counts as success, 100 included; zero or a negative
                        // value shows the database-error Toast and the in-memory list is left
                        // unchanged.
                        int result = DbManager.getInstance(app).addSubUserOnce(app.session.userName, phone, app.session.deviceId);
                        if (result > 0 || result == 100) {
                            //更新UI
                            subUsers.add(phone);
                            subUserAdapter.notifyDataSetChanged();
                            Toast.makeText(app, "添加成功", Toast.LENGTH_SHORT).show();
                            //达到3个隐藏
                            if (subUsers.size() >= MAX_SUB_USERS) {
                                addUserText.setVisibility(View.GONE);
                            } else {
                                addUserText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(app, "添加失败,数据库出错", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (event == 21) {//删除用户
                    if (arg == 0) {
                        Toast.makeText(app, "已删失败", Toast.LENGTH_SHORT).show();
                    } else if (arg == 1) {
                        //数据库删除
                        DbManager.getInstance(app).delete("user_sub_message", "user_name=? and user_name_sub=?", new String[]{app.session.userName, phone});
                        // Removes the first entry equal to phone; if none matches, the list stays
                        // the same but the Toast still shows.
                        subUsers.remove(phone);
                        subUserAdapter.notifyDataSetChanged();
                        Toast.makeText(app, "已删除", Toast.LENGTH_SHORT).show();
                        //达到3个隐藏
                        if (subUsers.size() >= MAX_SUB_USERS) {
                            addUserText.setVisibility(View.GONE);
                        } else {
                            addUserText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };
    //蓝牙功能-----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * 获取设备信息
     */
    private void loadDeviceList() {
        // Reads the user_message rows for the logged-in user; each row becomes one CarInfo unless
        // its bind_device_number is empty.
        ArrayList<HashMap<String, String>> results = DbManager.getInstance(this).queryDeviceMessages("user_message",
                "user_name", app.session.userName, "bind_device_number", null);
        // Both lists are cleared first so that rebuilding does not pile up entries from an earlier
        // pass.
        carList.clear();
        app.session.subUserNames.clear();
        for (int i = 0; i < results.size(); i++) {
            String id = results.get(i).get("bind_device_number");
            if (!TextUtils.isEmpty(id)) {
                CarInfo car = new CarInfo();
                car.plateNumber = id;
                String category = results.get(i).get("device_type");
                if (!TextUtils.isEmpty(category)) {
                    // A non-numeric device_type makes Integer.valueOf throw NumberFormatException.
                    car.grade = Integer.valueOf(category);
                }
                // Column mapping: vin holds device_iccid, engineNo device_imei, imageUrl bt_mac,
                // carName device_nike and remark device_version; the switch code below reads them
                // back under these names.
                car.vin = results.get(i).get("device_iccid");
                car.engineNo = results.get(i).get("device_imei");
                car.imageUrl = results.get(i).get("bt_mac");
                car.carName = results.get(i).get("device_nike");
                car.remark = results.get(i).get("device_version");

                // The bt_mac values of all listed cars are collected into session.subUserNames.
                if (!TextUtils.isEmpty(car.imageUrl)){
                    app.session.subUserNames.add(car.imageUrl);
                }

                // Only a row whose id differs, ignoring case, from the previous added one is kept:
                // rows A, A, B give A, B, while A, B, A give A, B, A.
                if (lastCarId!=null){
                    if (!lastCarId.equalsIgnoreCase(car.plateNumber)){
                        if (car.plateNumber.equals(app.session.deviceId)) {
                        }
                        carList.add(car);
                        lastCarId = car.plateNumber;
                    }
                }else{
                    if (car.plateNumber.equals(app.session.deviceId)) {
                    }
                    carList.add(car);
                    lastCarId = car.plateNumber;
                }
            }

        }
        //添加
        CarInfo carInfo = new CarInfo();
        // The trailing entry is the add button; category 0 makes the adapter draw the binding icon
        // with this text and makes a click open the add-device dialog.
        carInfo.color = "添加设备";
        carInfo.category = 0;
        carList.add(carInfo);

        // A new adapter and a spacing decoration are attached here; loadDeviceList runs only from
        // onCreate in this class, so the decoration is added once.
        carRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_carinfo);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        carRecyclerView.setLayoutManager(linearLayoutManager);
        adapter = new MyRecyclerViewAdapter(this);
        adapter.setDevices(carList);
        carRecyclerView.setAdapter(adapter);
        carRecyclerView.addItemDecoration(new SpacesItemDecoration(20));
        adapter.setOnItemClickListener(new MyRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes carList, the same list the adapter draws, so it always names
                // the tapped entry.
                if (carList.get(position).category == 0) {
                    showAddDeviceDialog();
                } else if (carList.get(position).category == 1) {
                    //判断是否相等
                    if (carList.get(position).plateNumber.equals(app.session.deviceId)) return;
                    //删除绑定关系
                    app.getSpHelper().putInt("sp_location_carbt_bind", 0);
                    // The current binding row is written with flag "0" while session.deviceId still
                    // names the old device. The second update below writes "1" only after token
                    // has been switched, so the order of these two calls must be kept.
                    DbManager.getInstance(app).updateUser(app.session.userName, String.valueOf(app.session.loginId),
                            null, null, null, null, false, 0, app.session.deviceId, 10000,
                            null,null,null,null,null,"0");
                    // Switches the session to the tapped car; bluetoothImei is set to the plate
                    // number, not to engineNo.
                    app.session.deviceId = carList.get(position).plateNumber;
                    app.session.bluetoothImei = carList.get(position).plateNumber;
                    app.session.imei = carList.get(position).engineNo;
                    app.session.iccid = carList.get(position).vin;
                    app.session.carName = carList.get(position).carName;
                    app.session.deviceType = carList.get(position).grade;
                    app.session.deviceVersion = carList.get(position).remark;
                    //地址信息
                    if (TextUtils.isEmpty(carList.get(position).imageUrl)) {
                        app.session.naviAddress = app.session.bluetoothMac;
                    } else {
                        app.session.naviAddress = null;
                    }
                    app.session.bluetoothMac = carList.get(position).imageUrl;
                    //校准设备类型
                    if (!TextUtils.isEmpty(app.session.deviceVersion) && app.session.deviceVersion.length() > 5) {
                        app.getSpHelper().putString("sp_t_version", app.session.deviceVersion);
                    } else {
                        app.getSpHelper().putString("sp_t_version", "default");
                    }
                    //更新数据库
                    DbManager.getInstance(app).updateUser(app.session.userName, String.valueOf(app.session.loginId),
                            null, null, null, null, false, 0, app.session.deviceId, 10000,
                            null,null,null,null,null,"1");
                    // When connected, currentAddress is pointed at the new car's MAC before the
                    // link is closed.
                    if (app.getBleTools().isConnected()) {
                        app.getBleTools().currentAddress = app.session.bluetoothMac;
                        app.getBleTools().closeConnection(false);
                    }
                    // Clearing details drops anything cached for the previous device before the
                    // fields are redrawn.
                    app.session.details = null;
                    //更新UI
                    refreshDeviceInfo();

                }
            }
        });
    }

    /**
     * Sets bleTools before initViews, which reads bleTools.statusBytes, and registers the listener
     * under getLocalClassName, the same key onDestroy uses to unregister it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化布局
        setContentView(R.layout.activity_device_msg);
        ImmersionBar.with(this).init();
        bleTools=app.getBleTools();
        spHelper=new SpHelper(this);
        bleTools.readBleEba2();
        //初始化UI
        initViews();
        //注册蓝牙信息
        bleTools.registerListener(bleListener, getLocalClassName());
        // Builds the car list after initViews, since a tap in the list calls refreshDeviceInfo,
        // which writes into the views it looked up.
        loadDeviceList();

    }

    /**
     * Looks up every view and sets the listeners that don't depend on session state; the sub-user
     * list's adapter and the add-user click are set later in onResume.
     */
    private void initViews() {
        oneLineLayout=(LinearLayout)findViewById(R.id.lin_device_oneline);//设备通讯
        onelineText=(TextView) findViewById(R.id.lin_device_oneline_txt);//设备通讯在线状态
        // The online text is set only when the first status byte is 0x0a; a nonzero getBitValue
        // result shows 有通讯, zero shows 无通讯, and otherwise the layout's text stays.
        if (bleTools.statusBytes[0] == 0x0a) {
            boolean online = app.getBitValue(0x09, 0) != 0;   //在线，不在线
            onelineText.setText(!online ? "无通讯" : "有通讯");
        }
        iccidLayout=(LinearLayout)findViewById(R.id.lin_iccid);
        iccidText=(TextView) findViewById(R.id.iccid);
        cat1VersionText=(TextView) findViewById(R.id.cat1_version);
        cat1Layout=(LinearLayout)findViewById(R.id.lin_cat1_version);
        // A long press replaces the version text with bleTools.statusCodeA and statusCodeB;
        // returning false leaves the event unconsumed.
        cat1Layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cat1VersionText.setText("riss: 4G:" + bleTools.statusCodeA + ",gps:" + bleTools.statusCodeB);
                return false;
            }
        });
        myCarText=(TextView) findViewById(R.id.tv_myCar);  //车牌
        addCarImage = (ImageView) findViewById(R.id.iv_add_car);
        addCarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //增加设备  判断是否是子用户 bindUserType==1 是子用户
                if (app.session.bindUserType==1){
                    Toast.makeText(app,"子用不支持",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The popup is as wide as myCarText and drops 5 px below it; without a bound
                // device only a Toast shows.
                if (app.session.connected) {
                    if (carInfoWindow==null) {
                        carInfoWindow = new CarInfoWindow(DeviceMsgActivity.this, myCarText.getWidth(), 400);
                    }
                    carInfoWindow.setWindowClickListener(carWindowListener);
                    carInfoWindow.showAsDropDown(myCarText, 0, 5);
                } else {
                    Toast.makeText(app, "设备未绑定", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
        // Long-pressing tv11 needs a live BLE link and a main user; it then sends event 29,
        // requests the password from the network and opens the password dialog.
        findViewById(R.id.tv11).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //连接状态下，才可以设置
                if (!bleTools.isConnected()) {
                    Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return true;
                }
                //判断是否是子用户 bindUserType==1 是子用户
                if (app.session.bindUserType==1){
                    Toast.makeText(app,"子用不支持",Toast.LENGTH_SHORT).show();
                    return true;
                }
                app.getBleTools().sendEventState(29, 0x01);
                //获取高级密码
                HttpManager.getInstance(app).getNetConfig(new HttpResultListener.HttpNetConfigListener() {
                    @Override
                    public void success(int flag) {

                    }

                    @Override
                    public void success_password(String pas) {
                        if (pas!=null&&!TextUtils.isEmpty(pas)){
                            advancedPass=pas;
                        }
                    }

                    @Override
                    public void fail(String flag) {

                    }

                    @Override
                    public void successList(ArrayList<Object> objs) {

                    }
                });
                // The dialog and its listener are built once; advancedPass is read when the user
                // confirms, not when the dialog is built.
                if (passwordDialog == null) {
                    passwordDialog = new DialogView(DeviceMsgActivity.this);
                    passwordDialog.setTitleText("高级设置");
                    passwordDialog.setHint("请输入密码");
                    passwordDialog.setPasswordInput(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordDialog.setClickListener(new DialogView.ClickListenerInterface() {
                        @Override
                        public void onclik(int type, String text) {
                            if (type == 0) {
                                if (!TextUtils.isEmpty(text)) {
                                    String FORALS = advancedPass;
                                    if (text.equals(FORALS)) {
                                        Intent intent = new Intent(DeviceMsgActivity.this, BtSetActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        app.startActivity(intent);
                                    } else {
                                        Toast.makeText(app, "密码不对", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(app, "密码不对", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
                passwordDialog.show();
                return true;
            }
        });
        TextView title = (TextView) findViewById(R.id.title_white_bar);
        title.setText("车辆管理");
        ImageView imageButton = (ImageView) findViewById(R.id.close);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        snText = (TextView) findViewById(R.id.sn);
        imeiText = (TextView) findViewById(R.id.imei);
        bltNameText = (TextView) findViewById(R.id.blt_name);
        bltAddressText = (TextView) findViewById(R.id.blt_address);
        termVersionText=(TextView) findViewById(R.id.termier_version);

        // The adapter of userListView and the click of addUserText are attached in onResume, only
        // for main users.
        userListView = (ListView) findViewById(R.id.user_list);
        addUserText=(TextView) findViewById(R.id.iv_add_user);
    }

    //提示框
    private void showAddDeviceDialog() {
        // The dialog and its listener are built once; the title and texts are set again on every
        // call.
        if (customDialog==null) {
            customDialog = new CustomDialog(this);
            customDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() { //二维码扫码绑定
                    startQrScan();
                    return;
                }

                @Override
                public void onTextTitleClick() {
                }

                @Override
                public void onConfirmClick() { //自动绑定
                    // Auto-bind clears the bound device from the session, keeping the current MAC
                    // as naviAddress and setting needRebind, then opens BindingDeviceActivity
                    // without a bindMode extra and closes this screen.
                    app.getSpHelper().putInt("sp_location_carbt_bind", 0);
                    app.session.naviAddress = app.session.bluetoothMac;
                    app.needRebind = true;  //表示重新绑定
                    app.session.connected = false;
                    app.session.bluetoothMac=null;
                    app.session.imei=null;
                    app.session.iccid=null;
                    app.session.carName="我的爱车";//用户默认显示姓名
                    app.session.details=null;
                    if (app.getBleTools().isConnected()){
                        app.getBleTools().currentAddress=null;
                        app.getBleTools().closeConnection(false);
                        try {
                            // After closing the link it pauses 300 ms before opening the binding
                            // screen.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    customDialog.dismiss();
                    Intent intent = new Intent(DeviceMsgActivity.this,BindingDeviceActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        customDialog.setDialogTitle("新加车辆");
        customDialog.setContentText("是否新加绑定车辆");
        customDialog.setConfirmText("自动绑定");
        customDialog.setCancelText("扫码绑定");
        // Any exception from isShowing or show is dropped, leaving the dialog unshown.
        try {
            if (!customDialog.isShowing()){
                customDialog.show();
            }
        }catch (Exception e){

        }

    }

    //刷新设备信息
    private void refreshDeviceInfo() {
        /*
        SN设备号
	IMEI设备号
	蓝牙名称
	蓝牙地址
	Cat1版本（最新信息）
	区分标准版充电座
         */
        //SN设备号
        snText.setText(bleTools.getBindId());
        // The string "null" is the default that marks no stored Cat1 version, and it is compared
        // as text below.
        String cat1Version = spHelper.getString("sp_hb_cat1_version", "null");
        // Device mode 1 shows the ICCID and Cat1 rows and fills IMEI from session.imei; any other
        // mode hides them and shows bluetoothImei as the IMEI.
        if (app.getDeviceMode() == 1) {
            iccidLayout.setVisibility(View.VISIBLE);
            cat1Layout.setVisibility(View.VISIBLE);
            //IMEI设备号
            if (!TextUtils.isEmpty(app.session.imei)) {
                imeiText.setText(app.session.imei);
            }
            //Cat1信息
            if (!TextUtils.isEmpty(app.session.iccid)) {
                iccidText.setText(app.session.iccid);
            }
            //Cat1版本（最新信息）
            if (!cat1Version.equals("null")) {
                cat1VersionText.setText(cat1Version);
            }
        } else {
            iccidLayout.setVisibility(View.GONE);
            cat1Layout.setVisibility(View.GONE);
            imeiText.setText(app.session.bluetoothImei);
        }
        // Re-reads the sub-users for the newly selected deviceId; subUserAdapter exists only after
        // onResume ran for a main user, hence the null check.
        subUsers = DbManager.getInstance(app).getSubUsers(app.session.userName, app.session.deviceId);
        if (subUserAdapter != null) {
            subUserAdapter.notifyDataSetChanged();
        }
        if (subUsers.size() >= MAX_SUB_USERS) {
            addUserText.setVisibility(View.GONE);
        } else {
            addUserText.setVisibility(View.VISIBLE);
        }

        //蓝牙名称
        bltNameText.setText(bleTools.getUserPhone());
        //蓝牙地址
        bltAddressText.setText(app.session.bluetoothMac);
        String version = spHelper.getString("sp_t_version", "default");
        termVersionText.setText(version);
        // Shows carName when set, otherwise deviceId; if both are empty the previous text stays.
        if (TextUtils.isEmpty(app.session.carName)) { //默认名称
            if (!TextUtils.isEmpty(app.session.deviceId)) {
                myCarText.setText(app.session.deviceId);
            }
        } else {
            myCarText.setText(app.session.carName);
        }
    }

    /**
     * 开始扫码
     */
    private void startQrScan() {
        // The scan runs in QRcodeSanActivity with any barcode format, and its result is delivered
        // to onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this)
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setPrompt("将二维码/条码放入框内，即可自动扫描")
                .setOrientationLocked(false)
                .setCaptureActivity(QRcodeSanActivity.class);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that don't come from the scanner, which go
        // to super; null contents mean the scan was cancelled and nothing happens.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
            } else {
                String deviceVersion = result.getContents();
                if (TextUtils.isEmpty(deviceVersion)) {
                    ToastUtils.Companion.showToast(DeviceMsgActivity.this, "设备号不能为空", Gravity.CENTER);
                    return;
                }
                // The trimmed code must be 5 to 13 characters: a 4-character code is rejected. The
                // untrimmed string is the one stored in deviceId.
                if (deviceVersion.trim().length() < 5 || deviceVersion.trim().length() > 13) {
                    ToastUtils.Companion.showToast(DeviceMsgActivity.this, "设备号格式不对", Gravity.CENTER);
                    return;
                }
                //成功
                app.getSpHelper().putInt("sp_location_carbt_bind", 0);
                app.session.naviAddress = app.session.bluetoothMac;
                app.needRebind = true;  //表示重新绑定
                app.session.connected = false;
                app.session.bluetoothMac=null;
                app.session.imei=null;
                app.session.iccid=null;
                app.session.carName="我的爱车";//用户默认显示姓名
                app.session.details=null;
                if (app.getBleTools().isConnected()){
                    app.getBleTools().currentAddress=null;
                    app.getBleTools().closeConnection(false);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // customDialog is already set here because a scan can only start from that
                // dialog's button.
                customDialog.dismiss();
                // The scanned code becomes deviceId, and bindMode 1 tells BindingDeviceActivity
                // that this bind came from a scan rather than auto-bind.
                app.session.deviceId=deviceVersion;
                Intent bindIntent = new Intent(this, BindingDeviceActivity.class);
                bindIntent.putExtra("bindMode", 1);
                startActivity(bindIntent);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters with the same getLocalClassName key used in onCreate, so callbacks stop
        // reaching this finished screen.
        super.onDestroy();
        // 注销蓝牙监听
        bleTools.unregisterListener(bleListener, getLocalClassName());
    }

    @Override
    protected void onResume() {
        // Repeats the detail filling of refreshDeviceInfo, but an IMEI or ICCID counts only when
        // longer than 10 characters, and each missing value is requested over BLE when connected.
        super.onResume();
        /*
        SN设备号
	IMEI设备号
	蓝牙名称
	蓝牙地址
	Cat1版本（最新信息）
	区分标准版充电座
         */
        //SN设备号
        snText.setText(bleTools.getBindId());
        String cat1Version = spHelper.getString("sp_hb_cat1_version", "null");
        if (app.getDeviceMode() == 1) {
            iccidLayout.setVisibility(View.VISIBLE);
            cat1Layout.setVisibility(View.VISIBLE);
            //IMEI设备号
            LogUtils.log("xhd","imei = "+app.session.imei+",miccid = "+app.session.iccid);
            if (!TextUtils.isEmpty(app.session.imei)&&app.session.imei.length()>10) {
                imeiText.setText(app.session.imei);
            }else{  //获取IMEI
                if (bleTools.isConnected()) {
                    // Per the comments here, argument 2 asks for the IMEI, 1 for the ICCID and 3
                    // for the Cat1 version; replies are shown later by onBleCommonMsg.
                    bleTools.sendEventState(13, 2);
                }
            }
            //Cat1信息
            if (!TextUtils.isEmpty(app.session.iccid) && app.session.iccid.length() > 10) {
                iccidText.setText(app.session.iccid);
            }else{  //获取iccid
                if (bleTools.isConnected()) {
                    bleTools.sendEventState(13, 1);
                }
            }
            //Cat1版本（最新信息）
            if (!cat1Version.equals("null")) {
                cat1VersionText.setText(cat1Version);
            }else{  //获取Cat1版本
                if (bleTools.isConnected()) {
                    bleTools.sendEventState(13, 3);
                }
            }
        } else {
            iccidLayout.setVisibility(View.GONE);
            cat1Layout.setVisibility(View.GONE);
            imeiText.setText(app.session.bluetoothImei);
        }
        //蓝牙名称

        bltNameText.setText(bleTools.getUserPhone());
        //蓝牙地址
        bltAddressText.setText(app.session.bluetoothMac);
        String version = spHelper.getString("sp_t_version", "default");
        termVersionText.setText(version);
        if (TextUtils.isEmpty(app.session.carName)) { //默认名称
            if (!TextUtils.isEmpty(app.session.deviceId)) {
                myCarText.setText(app.session.deviceId);
            }
        } else {
            myCarText.setText(app.session.carName);
        }


        //蓝牙功能-----------------------------------------------------------------------------------------------------------------------------------------
        //初始化数据
        //判断是否是子用户 bindUserType==1 是子用户
        if (app.session.bindUserType!=0){
            findViewById(R.id.txt_subInfo).setVisibility(View.GONE);
            findViewById(R.id.relat_subMange).setVisibility(View.GONE);
        }else {
            findViewById(R.id.txt_subInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.relat_subMange).setVisibility(View.VISIBLE);
        if (addUserDialog == null) {
            addUserDialog = new DialogView(this);
            addUserDialog.setClickListener(addUserListener);
            addUserDialog.setTitleText("添加子用户");
            addUserDialog.setHint("请输手机号");
        }
        // Reloaded on each resume so changes made on other screens appear; the adapter is created
        // once and keeps reading this field.
        subUsers = DbManager.getInstance(app).getSubUsers(app.session.userName, app.session.deviceId);
        if (subUserAdapter == null) {
            subUserAdapter = new SubUserAdapter();
            userListView.setAdapter(subUserAdapter);
        }

        if (subUsers.size() >= MAX_SUB_USERS) {
            addUserText.setVisibility(View.GONE);
        } else {
            addUserText.setVisibility(View.VISIBLE);
        }
        // The click listener is set again on every resume; the dialog opens only with a live BLE
        // link and isn't shown twice.
        addUserText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bleTools.isConnected()) {
                    Toast.makeText(app, "请先连接蓝牙", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!addUserDialog.isShowing()) {
                    addUserDialog.show();
                }
            }
        });
        }

        //蓝牙功能-----------------------------------------------------------------------------------------------------------------------------------------

    }


    /**
     * Lists the phone numbers in subUsers, each row with a delete button that sends the delete
     * command for its number.
     */
    class SubUserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the outer field every time, so a reassigned subUsers list shows after
            // notifyDataSetChanged.
            return subUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return subUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubUserHolder holder;
            // Rows are recycled through the holder in the tag; the delete listener is replaced on
            // every getView, so it always matches the row's current position.
            if (convertView == null) {
                holder = new SubUserHolder();
                convertView = LayoutInflater.from(app).inflate(R.layout.user_manger_list, parent, false);
                holder.userText = (TextView) convertView.findViewById(R.id.sub_user);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.img_del_user);
                convertView.setTag(holder);
            } else {
                holder = (SubUserHolder) convertView.getTag();
            }
            holder.userText.setText(subUsers.get(position));
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the number in phone before sending event 21, because messageHandler
                    // reads phone when the delete reply arrives.
                    phone = subUsers.get(position);
                    bleTools.sendUserSet(21, phone);
                }
            });
            return convertView;
        }

        private class SubUserHolder {
            TextView userText;
            ImageView deleteButton;
        }
    }
    //设置车辆
    public static class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        /**
         * Replaced by setDevices with the caller's list, not a copy, so the activity's edits to
         * carList show here.
         */
        private ArrayList<CarInfo> devices = new ArrayList<>();
        private Context context;

        private OnItemClickListener itemClickListener;

        /**
         * context is used to load the background drawable and for Glide.
         */
        public MyRecyclerViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shopping_viewpager_item2, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {
            // Holders are recycled, so the background and the hidden money text are reset on every
            // bind.
            holder.backgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.selector_btn_def_bg2));
            holder.moneyText.setVisibility(View.GONE);
            // holder.itemView is the lin_view child found in ViewHolder, which hides
            // RecyclerView.ViewHolder.itemView; the row itself stays visible.
            holder.itemView.setVisibility(View.GONE);
            // Category 0 is the add entry and gets the binding icon with its label in color.
            if (devices.get(i).category == 0) {
                Glide.with(context)
                        .load(R.mipmap.ic_binding)
                        .placeholder(R.mipmap.ic_car)
                        .error(R.mipmap.ic_car)
                        .into(holder.imageView);
                if (!TextUtils.isEmpty(devices.get(i).color)) {
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(devices.get(i).color);
                }
            } else {
                Glide.with(context)
                        .load(R.mipmap.ic_car)
                        .placeholder(R.mipmap.ic_car)
                        .error(R.mipmap.ic_car)
                        .into(holder.imageView);
                // The label falls back in order: color wins over carName, and carName wins over
                // plateNumber; a car with only carName set shows carName.
                holder.nameText.setText(devices.get(i).plateNumber);
                if (!TextUtils.isEmpty(devices.get(i).carName)) {
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(devices.get(i).carName);
                }
                if (!TextUtils.isEmpty(devices.get(i).color)) {
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(devices.get(i).color);
                }
            }
            // Only the image is clickable, and it reports the index i captured at bind time.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(i);
                    }
                }
            });
        }

        /**
         * With no listener set, image clicks do nothing.
         */
        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.itemClickListener = onItemClickListener;
        }

        public void setDevices(ArrayList<CarInfo> devices) {
            this.devices = devices;
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Private, but still usable by the enclosing activity because both belong to the same
         * top-level class.
         */
        private interface OnItemClickListener {
            void onItemClick(int position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout backgroundLayout;
            public TextView nameText;
            public TextView moneyText;
            private ImageView imageView;
            /**
             * Has the same name as the inherited itemView, so code in this adapter reaches
             * lin_view and not the row root.
             */
            private View itemView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.imageView = (ImageView) itemView.findViewById(R.id.image);
                this.nameText = (TextView) itemView.findViewById(R.id.name);
                this.moneyText = (TextView) itemView.findViewById(R.id.money);
                this.backgroundLayout = (LinearLayout) itemView.findViewById(R.id.lin_bg);
                this.itemView=(View)itemView.findViewById(R.id.lin_view);
            }
        }
    }
    //设置车辆位子距离
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Applied on all four sides of each item, in pixels; with 20, neighbouring cars end up 40
         * px apart horizontally.
         */
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }
}
