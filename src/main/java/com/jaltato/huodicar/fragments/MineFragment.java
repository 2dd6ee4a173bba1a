/*
 * Builds the account ("mine") page: it shows the login name, the device state, the app version and
 * the cache size, and it routes taps to other screens. It also runs logout and the device unbind
 * flow. For unbinding, a tap shows unbindDialog, and onConfirmClick then picks one of three paths.
 * It clears a sub-user's binding locally, calls the presenter's unBindingDevice directly, or first
 * calls searchDevice so that deviceCallback can find the terminal number. Each path ends by
 * resetting the shared session, preferences and database. onAttach must run before onCreateView,
 * because it sets app, spHelper and bleTools, which every later step reads. BLE state events reach
 * the UI through bleListener and the main-looper handler.
 */
package com.jaltato.huodicar.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BaseActivity;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.activitys.CarSetActivity;
import com.jaltato.huodicar.activitys.DeviceMsgActivity;
import com.jaltato.huodicar.activitys.ItineraryReportActivity;
import com.jaltato.huodicar.activitys.RegisterActivity;
import com.jaltato.huodicar.activitys.SettingActivity;
import com.jaltato.huodicar.activitys.WebViewActivity;
import com.jaltato.huodicar.activitys.XufeiActivity;
import com.jaltato.huodicar.activitys.YiBiaoActivity;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.ftp.FTPContants;
import com.jaltato.huodicar.http.HttpLink;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.interfaces.IMineCallback;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.login.MinePresenter;
import com.jaltato.huodicar.update.UpdateManage;
import com.jaltato.huodicar.utils.CacheCleaner;
import com.jaltato.huodicar.utils.FileUtils;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.BackDialog;
import com.jaltato.huodicar.views.LoadingView;
import com.jaltato.huodicar.views.ProgressDialogView;
import com.jaltato.huodicar.views.UpdateDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * The two dialog listener roles split the work: BackDialog callbacks drive the unbind
 * confirmation, and UpdateDialog callbacks drive the app update download.
 */
public class MineFragment extends Fragment implements View.OnClickListener, BackDialog.OnDialogActionClickListener, UpdateDialog.onUpdateListener {

	private static final String TAG = "MineFragment";
	private Context context;
	private TextView userName;
	private TextView deviceState;
	private ImageView logoView;
	private TextView cacheText;
	/**
	 * The application object; its session fields (bound, connected, bindUserType, deviceId,
	 * loginId) decide almost every branch below, and this class both reads and rewrites them.
	 */
	private PhoneApplication app;
	private BleCTools bleTools;
	private SpHelper spHelper = null;
	private RelativeLayout bindLayout;
	private RelativeLayout unbindLayout;
	/**
	 * Created once and reused when the view is rebuilt; its confirm and cancel buttons call back
	 * into onConfirmClick and onCancelClick.
	 */
	private BackDialog unbindDialog;
	/**
	 * Presenter for the server calls; its results arrive on deviceCallback, which is assigned
	 * before the presenter is built in onCreateView.
	 */
	private MinePresenter deviceBinder;
	private UpdateDialog updateDialog;
	private UpdateManage updateManage = null;
	/**
	 * Kept after the first inflate, so a later onCreateView reuses the same view tree, though
	 * initViews and initPrimaryViews still run again and reattach their listeners.
	 */
	private View rootView = null;
	private ProgressDialogView progressDialog;
	private RelativeLayout carYibiaoLayout;
	private JSONObject cardJson = null;

	private static final int MESSAGE_BLE_STATE = 1;

	/**
	 * Only onBleState does anything; it packs state and openled into arg1 and arg2 so the handling
	 * runs on the main looper, whatever thread BleCTools calls from.
	 */
	private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {

		@Override
		public void onBleState(int state, int openled) {
			handler.sendMessage(handler.obtainMessage(MESSAGE_BLE_STATE, state, openled));
		}

		@Override
		public void onBleMsg(int type, String msg) {

		}

		@Override
		public void onBleCommonMsg(int openled) {

		}

		@Override
		public void getdate(byte[] data, int length) {
		}

		@Override
		public void onBleHealderMsg() {

		}
	};

	/**
	 * Bound to the main looper, so the Toasts and presenter calls inside run on the UI thread.
	 */
	private Handler handler = new Handler( Looper.getMainLooper()){
		@Override
		public void dispatchMessage(@NonNull Message msg) {
			// The base dispatch runs first; the switch below then handles every message, whether
			// or not handleMessage was overridden.
			super.dispatchMessage(msg);

			switch (msg.what) {
			case MESSAGE_BLE_STATE:
				int state = msg.arg1;
				int openled = msg.arg2;

				switch (state) {
				// Only state 7 is acted on. With openled 1 the unbind continues; any other openled
				// value shows the unbind failure toast.
				case 7:
					if(openled == 1) {
						// Same choice as onConfirmClick: if the login may unbind directly, the
						// stored terminalId is used; otherwise searchDevice runs first, and
						// deviceCallback finds the terminal number.
						if (app.session.connected) {
							if(app.canUnbindDirectly(app.session.loginId)){
								// getLoginId must hold a decimal integer string, or
								// Integer.parseInt throws NumberFormatException.
								deviceBinder.unBindingDevice(Integer.parseInt(app.getLoginId()), app.session.terminalId);

							}else{
								deviceBinder.searchDevice(Integer.parseInt(app.getLoginId()), 0);

							}
							// The sub-message table is cleared now, before the server result
							// arrives, so it stays empty even if the unbind later fails.
							DbManager.getInstance(app).clearTable("user_sub_message");
						}
					}else {
						Toast.makeText(context, "解绑设备失败", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				break;
			default:
				break;
			}
	}};

	/**
	 * Returns null when the package lookup fails; that null then goes straight to
	 * versionCodeView.setText.
	 */
	private String getVersionName() {
		PackageManager packageManager = null;
		PackageInfo packageInfo = null;
		String versionName = null;

		try {
			// getActivity() must be non-null here. It is called while the view is being built, and
			// on the update-success callback only after that callback has checked for a null
			// activity.
			packageManager = getActivity().getPackageManager();
			packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	private TextView logView;
	private RelativeLayout logSwitchLayout;

	private TextView versionCodeView;
	private LoadingView loadingView;

	/**
	 * Runs after initViews in onCreateView; it needs rootView inflated and app set by onAttach.
	 */
	private void initPrimaryViews() {
		loadingView = ((LoadingView) rootView.findViewById(R.id.load_view));
		logView = ((TextView) rootView.findViewById(R.id.log));
		logSwitchLayout = ((RelativeLayout) rootView.findViewById(R.id.log_switch));

		carYibiaoLayout = ((RelativeLayout) rootView.findViewById(R.id.car_yibiao));
		carYibiaoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A bound device is required, but a missing BLE connection only warns: there is no
				// return, so the gauge screen still opens.
				if (!app.session.connected) {
					Toast.makeText(context, "请先绑定设备", Toast.LENGTH_LONG).show();
					return;
				}
				if (!app.getBleTools().isConnected()){
					Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_LONG).show();
				}
				Intent in = new Intent(getActivity(), YiBiaoActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(in);
			}
		});

		versionCodeView = ((TextView) rootView.findViewById(R.id.version_code));
		versionCodeView.setText(getVersionName());

		// The dialog survives view rebuilds; registering this fragment routes its buttons to
		// onConfirm and onCancel.
		if (updateDialog == null)
			updateDialog = new UpdateDialog();

		updateDialog.setTitle("版本升级确认");
		updateDialog.setUpdateListener(this);

		rootView.findViewById(R.id.un_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// The announcement record and the password update both read session fields, so
				// they must run before session.reset() clears them; the stored token is blanked
				// last.
				if (app.session.bound) {
					DbManager.getInstance(getActivity()).saveDeviceMessage(new Announcement(app.session.userName,
							app.session.loginId, "退出登录", System.currentTimeMillis()), 1);
					Toast.makeText(getActivity(), "退出登录", Toast.LENGTH_SHORT).show();
					DbManager.getInstance(getActivity()).updateLoginIdAndPassword(
							app.session.userName, app.session.loginId, "", null);
					app.getSpHelper().putBoolean("key_is_login", false);

					app.session.reset();
					HttpLink.getInstance(getActivity()).setToken("", 0);
				} else {
					Toast.makeText(getActivity(), "当前没有登录", Toast.LENGTH_SHORT).show();
				}
            }
        });

		rootView.findViewById(R.id.modify_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RegisterActivity is reused for password change; the "modify" extra selects that
                // mode.
                if (app.session.bound) {
                	Intent in = new Intent(getActivity(), RegisterActivity.class);
					in.putExtra("modify", "modify");
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(in);
                } else {
                	Toast.makeText(getActivity(), "您当前还没有登录账号", Toast.LENGTH_SHORT).show();
                }
            }
        });
	}

	/**
	 * Finds the views, sets bind or unbind visibility from session.connected, and registers this
	 * fragment as the click handler for the entries that onClick switches on.
	 */
	private void initViews() {
        logoView = ((ImageView) rootView.findViewById(R.id.ic_logo));
        FrameLayout deviceBashui = ((FrameLayout) rootView.findViewById(R.id.header_btn));
		userName = ((TextView) rootView.findViewById(R.id.user_name));
		deviceState = ((TextView) rootView.findViewById(R.id.device_state));
		bindLayout = ((RelativeLayout) rootView.findViewById(R.id.car_bind));
		rootView.findViewById(R.id.ic_setting_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				startActivity(new Intent(context, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

		RelativeLayout car_xufei = (RelativeLayout) rootView.findViewById(R.id.car_xufei);
		// The renewal entry is shown and wired only in device mode 1; in other modes it keeps its
		// layout visibility and has no listener.
		if (app.getDeviceMode() == 1) {
			car_xufei.setVisibility(View.VISIBLE);
			car_xufei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!app.session.connected) {
						ToastUtils.Companion.showToast(context, "未绑定设备", Gravity.CENTER);
						return;
					}
					startActivity(new Intent(context, XufeiActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});
		}
		unbindLayout = (RelativeLayout) rootView.findViewById(R.id.car_unbind);

		if (!app.session.connected) {
			bindLayout.setVisibility(View.VISIBLE);
			unbindLayout.setVisibility(View.GONE);
		} else {
			bindLayout.setVisibility(View.GONE);
			unbindLayout.setVisibility(View.VISIBLE);
		}
		rootView.findViewById(R.id.car_gyangli).setOnClickListener(this);
		rootView.findViewById(R.id.car_device_reset).setOnClickListener(this);
		// deviceResetFlag was loaded from the stored card JSON just before initViews. When it is
		// not 1, the button keeps its layout state, and onClick checks the flag again anyway.
		if (app.deviceResetFlag == 1){
			rootView.findViewById(R.id.car_device_reset).setEnabled(true);
		}
		rootView.findViewById(R.id.car_wenti).setOnClickListener(this);
        deviceBashui.setOnClickListener(this);
		bindLayout.setOnClickListener(this);
		unbindLayout.setOnClickListener(this);

		if (unbindDialog == null)
			unbindDialog = new BackDialog(context);

		unbindDialog.setTitleText("解绑确认");
		unbindDialog.setContent("确定解绑该设备?\n\n1.解绑后将不能用app控制设备\n\n2.解绑了将清除相关数据");
		unbindDialog.setActionListener(this);

		// Returning true consumes the long press, so it triggers nothing, not even the normal
		// click.
		unbindLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		// Trims the cache when getCacheSize reports more than 300; onResume applies a second check
		// based on the total size text.
		if (CacheCleaner.getCacheSize(context) > 300L)
			CacheCleaner.clearCache(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Paired with ImmersionBar.destroy in onDestroy.
		ImmersionBar.with(this).init();
		if (rootView == null)
			rootView = inflater.inflate(R.layout.fragment_mine_new, container, false);

		updateManage = UpdateManage.getInstance(app);

		// The stored card config uses "default" as its "nothing saved" sentinel. Only the
		// JSONObject constructor can throw here, because optInt returns 0 for missing keys. So
		// either every app field is set or none is. For example, {"card_car_sys_reset":1} gives
		// deviceResetFlag 1 and 0 for the rest.
		String mjsonString = app.getSpHelper().getString("sp_json_type", "default");
		if (!mjsonString.equals("default")) {
			try {
				cardJson = new JSONObject(mjsonString);
				app.cardJsonVersion = cardJson.optInt("card_jsonversion", 0);
				app.cardAutoFlame = cardJson.optInt("card_autoFlame", 0);
				app.cardWarnType = cardJson.optInt("card_warnType", 0);
				app.cardCarFindType = cardJson.optInt("card_carFindType", 0);
				app.cardCarbtConnect = cardJson.optInt("card_carbtConnect", 0);
				app.cardStartType = cardJson.optInt("card_startType", 0);
				app.deviceResetFlag = cardJson.optInt("card_car_sys_reset", 0);
				LogUtils.print("CarSet", "-----mjsonUpdate---- "+cardJson.toString());
			} catch (Exception e) {
				LogUtils.i("CarSet", "-----mjsonUpdate----"+e.getMessage());
			}

		}
		// Built before initViews, so every click path that reaches onConfirmClick finds
		// deviceBinder set.
		deviceBinder = new MinePresenter(app, deviceCallback);
		initViews();
		initPrimaryViews();

		// The listener is registered under the host activity's local class name.
		bleTools.registerListener(bleListener, getActivity().getLocalClassName());

		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		app = (PhoneApplication) ((BaseActivity) context).getApplication();
		spHelper = app.getSpHelper();
		bleTools = app.getBleTools();
	}

	@Override
	public void onCancel() {
		updateDialog.dismiss();
		spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
	}

	@Override
	public void onCancelClick() {
		unbindDialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.car_wenti:
		case R.id.user_guide:
		case R.id.theft_report:
			Intent in = new Intent(context, WebViewActivity.class);
			in.putExtra("web_url", "http://server.example:8099/user_book.html");
			startActivity(in);
			break;

		case R.id.online_service:
			// The online service page path is built from the product code, so each product gets
			// its own page.
			String ServerSource = app.getProductCode();
			String url = "http://server.example:8099/" + ServerSource + "/online_server.html";
			Intent in2 = new Intent(context, WebViewActivity.class);
			in2.putExtra("web_url", url);
			startActivity(in2);
			break;

		case R.id.device_msg:
		case R.id.car_gyangli:
			// Sub-users (bindUserType 1) are refused before the binding check, so they always see
			// the sub-user toast.
			if (app.session.bindUserType == 1){
				Toast.makeText(context, "子用户不支持", Toast.LENGTH_SHORT).show();
				return;
			}else if (!app.session.connected) {
				Toast.makeText(context, "请先绑定车辆", Toast.LENGTH_SHORT).show();
				return;
			}else{
				startActivity(new Intent(context, DeviceMsgActivity.class));
			}
			break;

		case R.id.shock_setting:
			// The checks run in order: BLE connection, then device binding, then user type. The
			// toast names the first one that fails.
			if (bleTools.isConnected()) {
				if (app.session.connected) {
					if (app.session.bindUserType == 1){
						Toast.makeText(context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
					}else{
						startActivity(new Intent(context, CarSetActivity.class));
					}
				} else {
					Toast.makeText(context, "请先绑定设备", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "请先连接蓝牙设备", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bind_device_container:
		case R.id.car_bind:
			startActivity(new Intent(context, BindingDeviceActivity.class));
			break;
		case R.id.msg_setting:{
			if (app.getDeviceMode() == 1){
				startActivity(new Intent(context, ItineraryReportActivity.class));
			}else{
				Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.car_device_reset:{
			// The reset event goes out only when BLE is connected and the card config enabled
			// reset; the success toast appears right after sending, without waiting for a device
			// reply.
			if (bleTools.isConnected()){
				if(app.deviceResetFlag == 1) {
					bleTools.sendEventState(26, 0x00);
					Toast.makeText(app, "操作成功", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
			}

			break;
		}
		case R.id.protect_setting:
			Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
			break;
		case R.id.electronic_fence:
			Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
			break;
		// Only opens the confirmation dialog, and a second tap while it is showing does nothing;
		// the real unbind starts in onConfirmClick.
		case R.id.car_unbind:
		case R.id.un_Binding:
			if (app.session.bindUserType == 1){
				if (!unbindDialog.isShowing())
					unbindDialog.show();
			}else{
				if (!unbindDialog.isShowing())
					unbindDialog.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfirm() {
		Toast.makeText(getActivity(), "开始更新", Toast.LENGTH_SHORT).show();

		updateManage.download(new UpdateManage.UPdateLissenner() {

			@Override
			public void updateState(int state, final String msg) {
				// A download that ends after the user left finds the fragment detached.
				final Activity activity = getActivity();
				switch (state) {
				case 1:// 成功
					// Written even when the fragment has detached, since spHelper does not need
					// the activity.
					spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
					if (activity != null) activity.runOnUiThread(() -> {
                        Toast.makeText(getActivity(), "更新成功", Toast.LENGTH_SHORT).show();
                        versionCodeView.setText(getVersionName());
                    });
					break;
				case -1:
					if (activity != null) activity.runOnUiThread(() -> Toast.makeText(getActivity(), "更新失败", Toast.LENGTH_SHORT).show());
					break;
				case 3:// 下载进度
					if (activity != null) activity.runOnUiThread(() -> {
                        // The progress dialog is created lazily once and reused for every later
                        // progress update.
                        if (progressDialog == null) {
                        	progressDialog = new ProgressDialogView(getActivity());
                        	progressDialog.setTitle("下载更新中");
                        	progressDialog.updateButtons(null);
                        }

                        // msg must be an integer string; Integer.valueOf throws
                        // NumberFormatException otherwise.
                        progressDialog.setProgressState(Integer.valueOf(msg), "apk");

                        if (!progressDialog.isShowing())
                            progressDialog.show();
                    });
					break;
				default:
					break;
				}
			}
		}, 0);
	}

	@Override
	public void onConfirmClick() {
		if (!TextUtils.isEmpty(app.session.loginId)) {
			if (app.getServerType() == 1) {
				int fxftLoginId = app.getSpHelper().getInt("fxft_login_" + app.session.userName, 0);
				if (fxftLoginId != 0){
					int fxftBindId = app.getSpHelper().getInt("fxft_bind_" + app.session.deviceId, 0);
					if (fxftBindId != 0){
						HttpManager.getInstance(app).unbindDeviceFxft(
								fxftLoginId, String.valueOf(fxftBindId), null);
					}
				}
			}
			// sub users only drop the local binding
			if (app.session.bindUserType == 1){
				// No presenter call happens here: the session fields, the sub-user preference and
				// the device password flag are reset locally, and the layouts are switched to the
				// bind entry.
				Toast.makeText(context, "子用户解绑设备成功", Toast.LENGTH_SHORT).show();
				bindLayout.setVisibility(View.VISIBLE);
				app.session.imageUrl = "未绑定设备";
				deviceState.setText("未绑定设备");
				app.getSpHelper().putString("sp_phone_sub_user_id", "null");
				if (!TextUtils.isEmpty(app.session.deviceId)){
					spHelper.putString("set_psw_" + app.session.deviceId, "0");
				}
				app.session.connected = false;
				app.session.imageUrl = "";
				app.session.bindUserType = 0;
				if (app.session.connected) {
					bindLayout.setVisibility(View.GONE);
					unbindLayout.setVisibility(View.VISIBLE);
				} else {
					bindLayout.setVisibility(View.VISIBLE);
					unbindLayout.setVisibility(View.GONE);
				}
			}else{
				// restoreLoginState runs before the device number is checked again, so that check sees
				// whatever state restoreLoginState leaves.
				app.restoreLoginState();
				// The login id is checked again because restoreLoginState may have changed it; an
				// empty id stops the unbind silently.
				if (!TextUtils.isEmpty(app.session.loginId)) {
					if (app.canUnbindDirectly(app.session.loginId)){
						deviceBinder.unBindingDevice(Integer.parseInt(app.getLoginId()), app.session.terminalId);
					}else{
						deviceBinder.searchDevice(Integer.parseInt(app.getLoginId()), 0);
					}
				}
			}
		}
	}
	/**
	 * Receives presenter results. Both success paths end in the same local cleanup, and both
	 * failure paths only show the message.
	 */
	private IMineCallback deviceCallback = new IMineCallback() {

		@Override
		public void unBindingDeviceSuccess() {
			// Clears everything tied to the device: bonded BLE devices, the per-device preference
			// keys, the session identifiers, the stored user row, the sub-message table and the
			// app cache. It then shows the default logo and the bind entry.
			Toast.makeText(context, "解绑设备成功", Toast.LENGTH_SHORT).show();
			bleTools.removeBondedDevices();
            bindLayout.setVisibility(View.VISIBLE);
            app.session.imageUrl = "未绑定设备";
            deviceState.setText("未绑定设备");
			app.session.deviceType = 0;
			spHelper.putInt("sp_location_carbt_bind", 0);
			spHelper.putString("sp_hb_cat1_version", "null");
			spHelper.putString("yunbox_name_" + app.session.deviceId, "null");
			if (!TextUtils.isEmpty(app.session.deviceId)){
				spHelper.putString("set_psw_" + app.session.deviceId, "0");
			}
			app.session.iccid = "";
			app.session.bluetoothMac = "";
			app.session.imei = "";
			if (!TextUtils.isEmpty(app.session.deviceId)){
				// The stored user row keeps the device id only when one exists; otherwise null is
				// passed in that position.
				DbManager.getInstance(context).updateUser(
						app.session.userName, app.session.loginId, "",
						"", app.session.bluetoothMac, "", true, 0,
						app.session.deviceId, 10000, app.session.imei,
						app.session.iccid, "我的爱车", "", "", "0"
				);
			}else{
				DbManager.getInstance(context).updateUser(
						app.session.userName, app.session.loginId, "",
						"", app.session.bluetoothMac, "", true, 0,
						null, 10000, app.session.imei,
						app.session.iccid, "我的爱车", "", "", "0"
				);
			}
			app.session.connected = false;
			app.session.deviceVersion = null;
			app.session.imageUrl = "";
			app.session.bindUserType = 0;
			spHelper.putString("sp_t_version", "default");
			app.session.deviceVersion = null;
			DbManager.getInstance(app).clearTable("user_sub_message");
			app.clearCache();
			logoView.setImageResource(R.mipmap.ic_logo_round);
			if (app.session.connected) {
				bindLayout.setVisibility(View.GONE);
				unbindLayout.setVisibility(View.VISIBLE);
			} else {
				bindLayout.setVisibility(View.VISIBLE);
				unbindLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void unBindingDeviceFail(String msg) {
			Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void searchDeviceFail(String msg) {
			LogUtils.i(TAG, "searchDeviceFail: " + msg);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void searchDeviceSuccess(List<DeviceMsg> deviceList) {
			boolean isTrue = false;
			for (int i = 0; i < deviceList.size(); i++) {
				DeviceMsg deviceMsg = deviceList.get(i);
				if (deviceMsg.getTerminalId().equalsIgnoreCase(app.session.deviceId)) {
					app.session.terminalId = deviceMsg.getTerminalNo();
					isTrue = true;
				}
			}
			LogUtils.print(TAG, "searchDeviceSuccess: "+isTrue);
			if (deviceList.size() > 0 && isTrue) {
				// If the login id is empty, nothing happens and no toast is shown.
				if (!TextUtils.isEmpty(app.getLoginId())) {
					deviceBinder.unBindingDevice(Integer.parseInt(app.getLoginId()), app.session.terminalId);
				}
			} else {
				Toast.makeText(context, "解绑设备成功", Toast.LENGTH_SHORT).show();
				bleTools.removeBondedDevices();
				bindLayout.setVisibility(View.VISIBLE);
				app.session.imageUrl = "未绑定设备";
				deviceState.setText("未绑定设备");
				spHelper.putInt("sp_location_carbt_bind", 0);
				spHelper.putString("sp_hb_cat1_version", "null");
				spHelper.putString("yunbox_name_" + app.session.deviceId, "null");
				if (!TextUtils.isEmpty(app.session.deviceId)) {
					spHelper.putString("set_psw_" + app.session.deviceId, "0");
				}
				// Unlike unBindingDeviceSuccess, this path also tells a connected BLE device about
				// the unbind.
				if (bleTools.isConnected()) {
					bleTools.sendUnBindState(app.session.userName, 0);
				}
				app.session.bluetoothMac = "";
				app.session.connected = false;
				app.session.bindUserType = 0;
				app.session.imageUrl = "";
				app.session.deviceType = 0;
				app.session.iccid = "";
				app.session.imei = "";
				if (!TextUtils.isEmpty(app.session.deviceId)) {
					DbManager.getInstance(context).updateUser(
							app.session.userName, app.session.loginId,
							"", "", app.session.bluetoothMac, "", true,
							0, app.session.deviceId, 10000,
							app.session.imei, app.session.iccid,
							"我的爱车", "", "", "0"
					);
				} else {
					DbManager.getInstance(context).updateUser(
							app.session.userName, app.session.loginId,
							"", "", app.session.bluetoothMac, "", true,
							0, null, 10000,
							app.session.imei, app.session.iccid,
							"我的爱车", "", "", "0"
					);
				}
				DbManager.getInstance(app).clearTable("user_sub_message");
				spHelper.putString("sp_t_version", "default");
				app.session.deviceVersion = null;
				app.clearCache();
				logoView.setImageResource(R.mipmap.ic_logo_round);
				if (app.session.connected) {
					bindLayout.setVisibility(View.GONE);
					unbindLayout.setVisibility(View.VISIBLE);
				} else {
					bindLayout.setVisibility(View.VISIBLE);
					unbindLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the immersion bar state that onCreateView set up.
		ImmersionBar.with(this);
		ImmersionBar.destroy(this);
	}

	private long lastClickTime = 0;
	private int tapCount = 0;

	@Override
	public void onResume() {
		super.onResume();

		// The log entry follows LogUtils.logEnabled on every resume, so a change made on another
		// screen shows up on return.
		if (LogUtils.logEnabled)
			logView.setVisibility(View.VISIBLE);
		else
			logView.setVisibility(View.GONE);

		// The size text is read before any clearing, so a value ending in "GB" triggers clearing
		// but still appears on screen. Any exception here is only printed.
		try {
			String totalCacheSize = CacheCleaner.getTotalCacheSize(getActivity());
			if (totalCacheSize != null && totalCacheSize.endsWith("GB"))
				CacheCleaner.clearCache(getActivity());

			cacheText.setText(totalCacheSize);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// In device mode 1 the label switches to vehicle state, and deviceState shows
		// session.imageUrl while connected; in other modes it shows the user's role.
		if (app.session.bound) {
			userName.setText(app.session.userName);
			if (app.getDeviceMode() != 1){

				if (app.session.bindUserType == 1){
					deviceState.setText("子用户");
				}else{
					deviceState.setText("主用户");
				}
			}else{
				((TextView) rootView.findViewById(R.id.user_type)).setText("车辆状态");
				if (app.session.connected) {
					deviceState.setText(app.session.imageUrl);
				} else {
					deviceState.setText("未绑定设备");
				}

			}
		} else {
			userName.setText("未登录");
			deviceState.setText("未登录");
			bindLayout.setVisibility(View.GONE);
			unbindLayout.setVisibility(View.GONE);
		}

		// This block runs after the login branch, so its choice replaces the GONE set for
		// logged-out users. Sub-users always get the unbind entry, whatever the connection state.
		if (app.session.bindUserType == 1)
		{
			bindLayout.setVisibility(View.GONE);
			unbindLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			bindLayout.setVisibility(app.session.connected ? View.INVISIBLE : View.VISIBLE);
			if (!app.session.connected) {
				bindLayout.setVisibility(View.VISIBLE);
				unbindLayout.setVisibility(View.GONE);
			} else {
				bindLayout.setVisibility(View.GONE);
				unbindLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		if (app.session.connected) {
			String path = context.getExternalCacheDir().getParent() + "/"
					+ FTPContants.logoDirName + "/" + FileUtils.iconLogoFileName;
			app.showCachedImage(path, logoView, context);
		} else {
			logoView.setImageResource(R.mipmap.ic_logo_round);
		}
		if (!app.session.connected) {
			bindLayout.setVisibility(View.VISIBLE);
			unbindLayout.setVisibility(View.GONE);
		} else {
			bindLayout.setVisibility(View.GONE);
			unbindLayout.setVisibility(View.VISIBLE);
		}
		// As in onResume, a sub-user always ends with the unbind entry shown, overriding the
		// connected check above.
		if (app.session.bindUserType == 1)
		{
			bindLayout.setVisibility(View.GONE);
			unbindLayout.setVisibility(View.VISIBLE);
		}
	}
}
