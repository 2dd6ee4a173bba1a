/*
 * Shows one bound vehicle's state and controls it from one screen. BLE events reach bleListener
 * and are posted as MSG_BLE_STATE messages to a main-looper handler. The handler repaints the
 * start, cutoff, lock and unlock buttons, logs each outcome to the local database and calls
 * updateControlState. A one-shot MSG_TIMER tick is posted one second after onResume and after each
 * connection event; it opens or closes LinkService socket slot 0, re-derives
 * app.session.controlState from the BleCTools flags and redials BLE. refreshCarStatus and
 * showLastPosition feed the same controlState from server data, and updateControlState draws
 * whatever controlState ends up holding.
 */
package com.jaltato.huodicar.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Tip;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BaseActivity;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.activitys.GuideLoginActivity;
import com.jaltato.huodicar.activitys.NaviActivity;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.bean.ScoredItem;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.ftp.FTPContants;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.utils.FileUtils;
import com.jaltato.unistepnet.main.LinkService;

import java.util.List;

import org.json.JSONObject;

/**
 * Listens for clicks on the four control buttons and the statistics row, and receives
 * reverse-geocoding results for the position panel.
 */
public class CarConditionFragment extends Fragment implements View.OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener {

	private static final String TAG = "CarConditionFragment";
	private RelativeLayout cyclingStatisticsLayout;
	/**
	 * Set in onAttach to the host activity. It is used for toasts, intents and database access.
	 */
	private Context context;
	/**
	 * Starts null, and onCreateView inflates only while it is still null. A view created again
	 * therefore reuses the first layout, even if the layout choice would now differ.
	 */
	private View rootView =null;
	private PhoneApplication app;
	/**
	 * Parsed in onCreateView from the "sp_json_type" preference string. It is only read there.
	 */
	private JSONObject jsonConfig;
	private TextView mileageText;

	/**
	 * Written from details.isEnabled() in showLastPosition and read only there.
	 */
	private boolean engineOn = false;
	/**
	 * Passed as the timeout to every sendRemoteCommand call in the four remote* methods.
	 */
	private int timeoutMillis = 30000;
	private static final int MSG_BLE_STATE = 1;
	private static final int MSG_TIMER = 2;
    private TextView bindDevText;

	/**
	 * Bound to the main looper, so BLE callbacks that fire on other threads touch views only on
	 * the UI thread. For MSG_BLE_STATE, arg1 carries the BLE event type and arg2 its flag, as
	 * packed by bleListener.onBleState.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			int method = msg.what;

			if (method == MSG_BLE_STATE) {
				int type = msg.arg1;
				int arg2 = msg.arg2;

				// Type 160 is handled as a link-state change. An arg2 of 0 paints the disconnected
				// state, 1 paints the connected state, and any other value only re-posts the tick.
				if (type == 160) {

					// Removing first collapses a burst of link events into one pending tick, due
					// one second after the last event.
					handler.removeMessages(MSG_TIMER);
					handler.sendEmptyMessageDelayed(MSG_TIMER, 1000);
					// Every spinner still showing is hidden and its button restored, because no
					// result for that command can arrive over a dropped link.
					if (arg2 == 0) {
						if (startProgress.getVisibility() == View.VISIBLE) {
							startProgress.setVisibility(View.GONE);
							startIv.setVisibility(View.VISIBLE);
						}
						if (cutoffProgress.getVisibility() == View.VISIBLE) {
							cutoffProgress.setVisibility(View.GONE);
							cutoffIv.setVisibility(View.VISIBLE);
						}
						if (lockProgress.getVisibility() == View.VISIBLE) {
							lockProgress.setVisibility(View.GONE);
							lockIv.setVisibility(View.VISIBLE);
						}
						if (unlockProgress.getVisibility() == View.VISIBLE) {
							unlockProgress.setVisibility(View.GONE);
							unlockIv.setVisibility(View.VISIBLE);
						}
						bleConnectText.setText("蓝牙未连接");
						bindDevText.setVisibility(View.GONE);
						refreshCarStatus(0);
					} else if (arg2 == 1) {
						if (startProgress.getVisibility() == View.VISIBLE) {
							startProgress.setVisibility(View.GONE);
							startIv.setVisibility(View.VISIBLE);
						}
						if (cutoffProgress.getVisibility() == View.VISIBLE) {
							cutoffProgress.setVisibility(View.GONE);
							cutoffIv.setVisibility(View.VISIBLE);
						}
						if (lockProgress.getVisibility() == View.VISIBLE) {
							lockProgress.setVisibility(View.GONE);
							lockIv.setVisibility(View.VISIBLE);
						}
						if (unlockProgress.getVisibility() == View.VISIBLE) {
							unlockProgress.setVisibility(View.GONE);
							unlockIv.setVisibility(View.VISIBLE);
						}
						bleConnectText.setText("蓝牙已连接");
						bindDevText.setVisibility(View.VISIBLE);
						// Reads the bind flag from app.session.connected, not the BLE link state.
						bindDevText.setText(app.session.connected?"已绑定设备":"未绑定设备");

						refreshCarStatus(0);
					}
				}

				// Type 178 re-derives the state with the same precedence as the tick: ignition 1,
				// then lock 2, then unlocked 3. It does this only when authState is 1. The repaint
				// happens only when the derived value differs from the stored one, so repeated
				// reports don't redraw.
				if (type == 178) {
					int mID = -1;
					if (BleCTools.getInstance(app).authState == 1) {
						if (BleCTools.getInstance(context.getApplicationContext()).ignitionState == 1) {//点火成功
							mID = 1;
						} else if (BleCTools.getInstance(context.getApplicationContext()).lockState == 1) // 加锁成功
						{
							mID = 2;
						} else if (BleCTools.getInstance(context.getApplicationContext()).lockState == 0) // 未加锁
						{
							mID = 3;
						}

					}
					if (mID != -1 && mID != app.session.controlState) {
						updateControlState(mID);
					}
				} else if (type == 2) {

					if (arg2 == 1) {// 成功
						// Setting lockState locally makes later derivations report locked (2)
						// before the device sends new flags, unless ignitionState is 1.
						BleCTools.getInstance(app).lockState = 1;

						lockProgress.setVisibility(View.GONE);
						lockIv.setVisibility(View.VISIBLE);
						localDatabase.saveDeviceMessage(
								new Announcement(app.session.userName, app.session.loginId, "蓝牙加锁成功", System.currentTimeMillis()),
								0);

						Toast.makeText(context, "加锁成功", Toast.LENGTH_SHORT).show();
						updateControlState(2);

					} else if (arg2 == 0) {
						lockProgress.setVisibility(View.GONE);
						lockIv.setVisibility(View.VISIBLE);
						Toast.makeText(context, "加锁失败", Toast.LENGTH_SHORT).show();
						localDatabase.saveDeviceMessage(
								new Announcement(app.session.userName, app.session.loginId, "蓝牙加锁失败", System.currentTimeMillis()),
								0);
						// Deselects the lock button so it no longer shows the locked look after a
						// failed attempt.
						lockIv.setSelected(false);

					}

				} else if (type == 3) {
					if (arg2 == 1) {// 成功
						BleCTools.getInstance(app).lockState = 0;
						unlockProgress.setVisibility(View.GONE);
						unlockIv.setVisibility(View.VISIBLE);
						Toast.makeText(context, "解锁成功", Toast.LENGTH_SHORT).show();
						if (app.session.controlState == 1) {
							updateControlState(1);
						} else {
							updateControlState(3);
						}

						localDatabase.saveDeviceMessage(
								new Announcement(app.session.userName, app.session.loginId, "蓝牙解锁成功", System.currentTimeMillis()),
								0);
					} else if (arg2 == 0) {
						unlockProgress.setVisibility(View.GONE);
						unlockIv.setVisibility(View.VISIBLE);
						// 点火状态下无需提示解锁失败
						if (BleCTools.getInstance(app).ignitionState != 1) {
							Toast.makeText(context, "解锁失败", Toast.LENGTH_SHORT).show();
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "蓝牙解锁失败", System.currentTimeMillis()),
									0);
							unlockIv.setSelected(false);
						}

					}
				} else if (type == 4) {
					if (arg2 == 1) {// 成功
						BleCTools.getInstance(app).ignitionState = 1;
						startProgress.setVisibility(View.GONE);
						startIv.setVisibility(View.VISIBLE);
						localDatabase.saveDeviceMessage(
								new Announcement(app.session.userName, app.session.loginId, "蓝牙点火成功", System.currentTimeMillis()),
								0);

						Toast.makeText(context, "启动成功", Toast.LENGTH_SHORT).show();
						updateControlState(1);

					} else if (arg2 == 0) {
						startProgress.setVisibility(View.GONE);
						startIv.setVisibility(View.VISIBLE);
						startIv.setSelected(false);
						localDatabase.saveDeviceMessage(
								new Announcement(app.session.userName, app.session.loginId, "蓝牙点火失败", System.currentTimeMillis()),
								0);

						Toast.makeText(context, "启动失败", Toast.LENGTH_SHORT).show();
					}

				} else if (type == 5) {
					if (arg2 == 1) {// 成功
						BleCTools.getInstance(app).ignitionState = 0;
						cutoffProgress.setVisibility(View.GONE);
						cutoffIv.setVisibility(View.VISIBLE);
						localDatabase.saveDeviceMessage(
								new Announcement(app.session.userName, app.session.loginId, "蓝牙熄火成功", System.currentTimeMillis()),
								0);
						Toast.makeText(context, "熄火成功", Toast.LENGTH_SHORT).show();
						if (app.session.controlState == 1) {
							updateControlState(3);
						} else if (app.session.controlState == 2) {
							updateControlState(2);
						} else if (app.session.controlState == 3) {
							updateControlState(3);
						} else {
							updateControlState(3);
						}

					} else if (arg2 == 0) {
						cutoffProgress.setVisibility(View.GONE);
						cutoffIv.setVisibility(View.VISIBLE);
						localDatabase.saveDeviceMessage(
								new Announcement(app.session.userName, app.session.loginId, "蓝牙熄火失败", System.currentTimeMillis()),
								0);

						cutoffIv.setSelected(false);
						Toast.makeText(context, "熄火失败", Toast.LENGTH_SHORT).show();
					}

				}

			}  else if (method == MSG_TIMER) {
				// Slot 0 is wanted only while BLE is connected, the session is bound and
				// LinkService.retryCount is at most 5. In every other case, a live slot 0 is
				// closed in the else branch below.
				if(BleCTools.getInstance(app).isConnected()&&app.session.connected
                        && LinkService.retryCount<=5){
                    // When ipInfoMap is null or the device mode is 1, nothing is opened and
                    // nothing is closed.
                    if (null != LinkService.ipInfoMap &&app.getDeviceMode()!=1) {

                        // The condition reduces to one test: slot 0 is absent, is null, or has
                        // linkState 0. A slot with linkState 1 is left alone.
                        if (!(LinkService.ipInfoMap.containsKey(0)) || null == LinkService.ipInfoMap.get(0) ||
                                (LinkService.ipInfoMap.containsKey(0) && LinkService.ipInfoMap.get(0)!=null && LinkService.ipInfoMap.get(0).linkState==0) ) {
                        // Before opening the socket, stores the session's deviceId as
                        // LinkService.token and points slot 0 at the fixed gateway host and port
                        // 5051.
                        LinkService.token = app.session.deviceId;
                        LinkService.tcpClient.setTcpParams(0, "gateway.vehicle-link.example", 5051, "", 0);
                        LinkService.tcpClient.createSocket(0);
                         }
                    }
                }else {

					if (LinkService.ipInfoMap != null && LinkService.ipInfoMap.containsKey(0)
							&&LinkService.ipInfoMap.get(0)!=null && LinkService.ipInfoMap.get(0).linkState==1) {

						LinkService.tcpClient.closeSocket(0);
					}

				}


				// The BLE work flags take priority over server data once authState is 1. Ignition
				// (ignitionState == 1) wins over the lock flag, and lockState then chooses locked (2)
				// or unlocked (3).
				if (BleCTools.getInstance(app).authState == 1) {
					// If authState is 1 but lockState is neither 0 nor 1 and ignition is off,
					// controlState keeps its previous value.
					if (BleCTools.getInstance(context.getApplicationContext()).ignitionState == 1) // 点火成功
					{
						app.session.controlState = 1;
					} else if (BleCTools.getInstance(context.getApplicationContext()).lockState == 1) // 加锁成功
					{
						app.session.controlState = 2;
					} else if (BleCTools.getInstance(context.getApplicationContext()).lockState == 0) // 未加锁
					{
						app.session.controlState = 3;
					}
				}




				// When app.isControlDisabled() is true, all controls are disabled through index -1.
				// Otherwise a dropped BLE link is redialled each tick, and only a live link
				// repaints the control state.
				if (app.isControlDisabled()) {
					updateControlState(-1);
				}else {
                	// A drop in the link is noticed only when a tick runs. Each tick is posted in
                	// onResume or after a type-160 event, and the tick does not post itself again.
                	if (!bleTools.isConnected()) {
						if (!TextUtils.isEmpty(app.session.deviceSelector)) {
							bleTools.connectDevice(app.session.deviceSelector);
						}
					} else {

						updateControlState(app.session.controlState);
					}
				}
			}
		}
	};

	/**
	 * Repaints from local state first, then may start a server query. Every call in this class
	 * passes 0. Any other value skips the querying guard below.
	 */
	private void refreshCarStatus(int force) {
		if (BleCTools.getInstance(app).authState == 1) {
			if (BleCTools.getInstance(context.getApplicationContext()).ignitionState == 1) // 点火成功
			{
				app.session.controlState = 1;
			} else if (BleCTools.getInstance(context.getApplicationContext()).lockState == 1) // 加锁成功
			{
				app.session.controlState = 2;
			} else if (BleCTools.getInstance(context.getApplicationContext()).lockState == 0) // 未加锁
			{
				app.session.controlState = 3;
			}
		}


		updateControlState(app.session.controlState);

		// Maps the BLE battery level to one of six icons. For example, -2 shows ele_0, 3 shows
		// ele_3 and 7 shows ele_5.
		int batteryLevel = bleTools.batteryLevel;

		if (batteryLevel <= 0) {
			batteryImg.setImageResource(R.mipmap.ele_0);
		} else if (batteryLevel <= 1) {
			batteryImg.setImageResource(R.mipmap.ele_1);
		} else if (batteryLevel <= 2) {
			batteryImg.setImageResource(R.mipmap.ele_2);
		} else if (batteryLevel <= 3) {
			batteryImg.setImageResource(R.mipmap.ele_3);
		} else if (batteryLevel <= 4) {
			batteryImg.setImageResource(R.mipmap.ele_4);

		} else {
			batteryImg.setImageResource(R.mipmap.ele_5);
		}
		// Cleared here. showLastPosition later fills it with the item label once a server position
		// is loaded.
		batteryText.setText("");
		// Shows the BLE distance for now. showLastPosition overwrites it with details.getCode()
		// when a position arrives.
		mileageText.setText(""+bleTools.distanceMeters);
		// Sub-users (bindUserType 1) get no server query. A pending pull-to-refresh ends at once
		// with the success toast.
		if (app.session.bindUserType == 1) {
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
				Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// force 0 lets only one server query run per querying flag. Once querying is 1, later
		// non-forced calls return here. The server callbacks reset it to 0.
		if (force == 0) {
			if (querying == 1)
				return;
		}
		querying = 1; // 查询中


		// When isStubFalseQ() is false, only the terminal list is fetched and the method returns.
		// When it is true, the position query runs first and the terminal list is fetched from
		// inside its success callback.
		if(!app.isStubFalseQ()){

		// app.getLoginId() must parse as an int, or Integer.parseInt throws NumberFormatException
		// before any request starts.
		httpApi.searchUserTerminals(Integer.parseInt(app.getLoginId()),0,new HttpResultListener.HttpSearchDeviceListener() {
			@Override
			public void fail(String msg) {
				querying = 0;
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
					Toast.makeText(context, "刷新失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void success(List<DeviceMsg> list) {
				querying = 0;
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
					Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
				}
				// An empty terminal list means no device is bound. The code clears the selector,
				// marks the session unbound, saves that to the user row and opens
				// BindingDeviceActivity. FLAG_ACTIVITY_NEW_TASK is added for the start from this
				// context.
				if(list.size() == 0){//跳转到绑定页面
					app.session.deviceSelector = "";
					app.session.connected = false;
					DbManager.getInstance(context).updateUser(app.session.userName,app.session.loginId,"",app.session.bluetoothImei,
							app.session.deviceSelector,app.session.bluetoothImei,true,2,null,10000,
							null,null,"我的爱车", String.valueOf(app.session.signalStrength),null,null);
					Intent intent = new Intent(context, BindingDeviceActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
		return;
		}

		// Asks for the last position of the single bind id reported by bleTools.
		httpApi.queryCarLastPosition(new String[] { bleTools.getBindId() },
				new HttpResultListener.HttpQueryCarLastPosition() {

					@Override
					public void fail(String msg) {
						LogUtils.i(TAG,"queryCarLastPosition fail-------->"+msg);
						querying = 0;
						if (refreshLayout.isRefreshing()) {
							refreshLayout.setRefreshing(false);
							Toast.makeText(context, "刷新失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void success(List<ScoredItem> list) {
						querying = 0;
						// Only the first item is used. The time it is stored lets onResume reuse
						// it for three minutes without a new query.
						if (list.size() > 0) {
							ScoredItem details = list.get(0);
							app.session.details = details;
							app.session.lastUpdateTime = System.currentTimeMillis();
							showLastPosition(app.session.details);
						}
						if (refreshLayout.isRefreshing()) {
							refreshLayout.setRefreshing(false);
							Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
						}

							// This follow-up query does not touch querying, and its failure is
							// ignored.
							httpApi.searchUserTerminals(Integer.parseInt(app.getLoginId()),0,new HttpResultListener.HttpSearchDeviceListener() {
								@Override
								public void success(List<DeviceMsg> list) {
									if(list.size() == 0){//跳转到绑定页面

										app.session.deviceSelector = "";
										app.session.connected = false;
										DbManager.getInstance(context).updateUser(app.session.userName,app.session.loginId,"",app.session.bluetoothImei,
												app.session.deviceSelector,app.session.bluetoothImei,true,2,null,10000,
												null,null,"我的爱车", String.valueOf(app.session.signalStrength),null,null);
										Intent intent = new Intent(context, BindingDeviceActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);

									}

								}

								@Override
								public void fail(String msg) {

								}
							});

					}
				});
	}

	private TextView carMotionText;

	private ImageView carImage;
	private TextView batteryText;
	private ImageView batteryImg;
	private TextView positioningTimeText, positioningNaviText, addressText;
	private ImageView startIv, cutoffIv, lockIv, unlockIv, lockSeatIv, lockVoiceIv;
	private ProgressBar startProgress, cutoffProgress, lockProgress, unlockProgress;
	private TextView bleConnectText;
	private HttpManager httpApi;
	private SwipeRefreshLayout refreshLayout;

	private DbManager localDatabase;
	/**
	 * Set from the converted coordinates in showLastPosition. It stays null until a position has
	 * been shown, and the navigation click does nothing while it is null.
	 */
	private LatLonPoint lastLocation;
	private GeocodeSearch geocodeSearch;
	private BleCTools bleTools;
	/**
	 * 0 means no server query is outstanding and 1 means one is running. The flag is reset only in
	 * the query callbacks.
	 */
	private int querying = 0;
	/**
	 * Only onBleState forwards anything, as a MSG_BLE_STATE message. The listener is registered in
	 * onResume and removed in onPause, both keyed by the activity's local class name.
	 */
	private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {


		@Override
		public void onBleState(int type, int  flag) {
			// obtainMessage(what, arg1, arg2) packs the event type into arg1 and the flag into
			// arg2 for the handler.
			handler.sendMessage(handler.obtainMessage(MSG_BLE_STATE, type, flag));
		}

		@Override
		public void getdate(byte[] valueBytes, int length) {

		}

		@Override
		public void onBleCommonMsg(int task) {

		}

		@Override
		public void onBleHealderMsg() {

		}

		@Override
		public void onBleMsg(int type, String addressr) {

		}
	};
	private MapNaviHelper locationConverter;

	/**
	 * Needs rootView to be inflated and app to be set by onAttach, so it runs from onCreateView
	 * after inflation.
	 */
	private void initViews() {
		carImage = (ImageView) rootView.findViewById(R.id.ic_car);
		bleConnectText = (TextView) rootView.findViewById(R.id.ble_connect);


		cyclingStatisticsLayout = (RelativeLayout) rootView.findViewById(R.id.go_cycling_statistics);

		//启用车辆找寻功能
		if (app.cardCarFindType==1 && app.cardJsonVersion <= app.getVersionCode()){
			rootView.findViewById(R.id.ic_carfind).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.txt_carfind).setVisibility(View.VISIBLE);
		}

		batteryText = (TextView) rootView.findViewById(R.id.battery);
		batteryImg =  (ImageView) rootView.findViewById(R.id.battery_img);
		mileageText = (TextView) rootView.findViewById(R.id.mileage);
		carMotionText = (TextView) rootView.findViewById(R.id.car_motion);
		positioningTimeText = (TextView) rootView.findViewById(R.id.positioning_time);
		positioningNaviText = (TextView) rootView.findViewById(R.id.positioning_navi);
		addressText = (TextView) rootView.findViewById(R.id.tv_address);
		bindDevText = rootView.findViewById(R.id.bind_dev);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);
		refreshLayout.setColorSchemeColors(Color.BLACK, Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE);

		// While a query is already outstanding, refreshCarStatus returns early. The spinner then
		// stays until that query's callback stops it.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshCarStatus(0);
			}
		});

		/* ===== 座桶锁按钮 ===== */
		lockSeatIv = (ImageView) rootView.findViewById(R.id.lock_seat_iv);

		lockSeatIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!BleCTools.getInstance(app.getApplicationContext()).isConnected()) {
					Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
				} else {
					// The command is sent only over a live BLE link. No result is awaited here.
					BleCTools.getInstance(app).sendDistanceAuto(9);
					Toast.makeText(app, "开座桶锁", Toast.LENGTH_SHORT).show();
				}

			}
		});
		/* ===== 静音设防按钮 ===== */
		lockVoiceIv = rootView.findViewById(R.id.lock_voice_iv);
			// Switch value 1 shows the button unselected, and any other value shows it selected.
			if(BleCTools.getInstance(app.getApplicationContext()).jingyingshefangSwitch==1)
				lockVoiceIv.setSelected(false);
			else
				lockVoiceIv.setSelected(true);
		lockVoiceIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!BleCTools.getInstance(app.getApplicationContext()).isConnected()) {
					Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
				} else {
					BleCTools.getInstance(app).sendDistanceAuto(13);
					Toast.makeText(app, "静音设防", Toast.LENGTH_SHORT).show();
					// After command 13 is sent, the button is selected and the switch is set to 0.
					// This matches the initial rule, where 0 means selected.
					lockVoiceIv.setSelected(true);
					BleCTools.getInstance(app.getApplicationContext()).jingyingshefangSwitch = 0;//关闭静音设防按钮
				}
			}
		});

		startIv = (ImageView) rootView.findViewById(R.id.stat_iv);
		cutoffIv = (ImageView) rootView.findViewById(R.id.cutoff_iv);
		lockIv = (ImageView) rootView.findViewById(R.id.lock_iv);
		unlockIv = (ImageView) rootView.findViewById(R.id.unlocking_iv);
		startProgress = (ProgressBar) rootView.findViewById(R.id.start_pro);
		cutoffProgress = (ProgressBar) rootView.findViewById(R.id.cutoff_pro);
		lockProgress = (ProgressBar) rootView.findViewById(R.id.lock_pro);
		unlockProgress = (ProgressBar) rootView.findViewById(R.id.unlocking_pro);

		startIv.setOnClickListener(this);
		cutoffIv.setOnClickListener(this);
		unlockIv.setOnClickListener(this);
		lockIv.setOnClickListener(this);
		cyclingStatisticsLayout.setOnClickListener(this);


		// If construction throws, the exception is swallowed and geocodeSearch stays null.
		try {
			geocodeSearch = new GeocodeSearch(context);

			geocodeSearch.setOnGeocodeSearchListener(this);

		} catch (Exception e) {

		}

		rootView.findViewById(R.id.go_to_navi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String locationDesc = addressText.getText().toString().trim();
				// Navigation starts only when the trimmed address is longer than 3 characters and
				// a position exists. For example, an empty address after a failed lookup does
				// nothing. The Tip travels inside a Bundle under "tip", which is passed as the
				// extra "bund" with mode 1.
				if (locationDesc.length() > 3) {
					if (lastLocation != null) {
						Tip tip = new Tip();

						tip.setAddress(locationDesc);
						tip.setPostion(lastLocation);
						Bundle bundle = new Bundle();
						bundle.putParcelable("tip", tip);
						Intent intent = new Intent(context, NaviActivity.class);
						intent.putExtra("mode", 1);
						intent.putExtra("bund", bundle);
						context.startActivity(intent);
					}

				}

			}
		});
	}

	/**
	 * Fills the position panel, starts an asynchronous reverse geocode, and applies server lock
	 * and ignition state when BLE has not set it. A null argument returns at once.
	 */
	private void showLastPosition(ScoredItem details) {
		if(null==details)
			return;
		batteryText.setText(details.getLabel());
		app.session.imageId = details.getCode();
		mileageText.setText( details.getCode());

		// A score above 2 reads as moving. For example, 3 shows moving and 2 shows still.
		carMotionText.setText(details.getScore()>2 ? "车辆运动中" : "车辆静止中");
		String txt = details.getName();
		// Every 'T' in the name is replaced by a space before it is shown.
		txt = txt.replace("T", " ");
		positioningTimeText.setText(txt);

		// The latitude is passed as the first LatLng argument and the longitude as the second. The
		// converted point is stored for navigation, while reverse geocoding uses the unconverted
		// coordinates in GPS mode.
		LatLng ll = locationConverter.convertToGps(new LatLng(details.getLatitude(), details.getLongitude()));
		lastLocation = new LatLonPoint(ll.latitude, ll.longitude);
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(details.getLatitude(), details.getLongitude()), 0, GeocodeSearch.GPS);
		geocodeSearch.getFromLocationAsyn(query);
		boolean visible = details.isVisible();
		// Stores an online or offline label from isVisible() in the session.
		app.session.imageUrl = visible ? "在线" : "离线";

		engineOn = details.isEnabled();
		boolean locked = details.isChecked();

		// Server state is used only while BLE authState is not 1, so BLE flags win whenever they
		// are available. Engine on gives 1; otherwise locked gives 2 and unlocked gives 3.
		if (engineOn) {
			if (BleCTools.getInstance(app).authState != 1) {
				updateControlState(1);
			}
		} else {
			if (BleCTools.getInstance(app).authState != 1) {
				if (locked) {
					updateControlState(2);
				} else {
					updateControlState(3);
				}
			}
		}
	}

	/**
	 * Index meanings: -1 means all disabled, 1 means engine on, 2 means locked, 3 means unlocked
	 * and stopped, and 4 means engine on with unlock disabled. The index is stored in the session
	 * before drawing. Under app.isControlDisabled() it is overwritten with -1, but the switch still
	 * draws the requested index.
	 */
	private void updateControlState(int index) {
		app.session.controlState = index;
		// The connection label is refreshed on every call, whatever index is drawn.
		if (bleTools.isConnected()) {
			bleConnectText.setText("蓝牙已连接");
			bindDevText.setVisibility(View.VISIBLE);
			if(app.session.bindUserType==1){
				bindDevText.setText("子用户");
			}else {
				bindDevText.setText(app.session.connected?"已绑定":"未绑定");
			}
		} else {
			bleConnectText.setText("蓝牙未连接");
			bindDevText.setVisibility(View.GONE);
		}

		// When controls are not disabled, all four buttons are enabled again first. This undoes an
		// earlier -1, or the lockIv and unlockIv disabling done by cases 1 and 4. For example,
		// going from 1 to 2 re-enables lockIv before selecting it.
		if(app.isControlDisabled()){
			app.session.controlState=-1;
		}else {
			startIv.setEnabled(true);
			cutoffIv.setEnabled(true);
			unlockIv.setEnabled(true);
			lockIv.setEnabled(true);
		}

		// An index outside the listed cases, such as 0, changes only the labels and the enabled
		// state above.
		switch (index) {
		case -1:
			startIv.setEnabled(false);
			cutoffIv.setEnabled(false);
			unlockIv.setEnabled(false);
			lockIv.setEnabled(false);
			carMotionText.setText("");
			break;
		case 1:
			startIv.setSelected(true);
			cutoffIv.setSelected(false);
			unlockIv.setSelected(true);
			lockIv.setEnabled(false);
			carMotionText.setText("车辆运动中");
			break;
		case 2:
			lockIv.setSelected(true);
			cutoffIv.setSelected(true);
			unlockIv.setSelected(false);
			startIv.setSelected(false);
			carMotionText.setText("车辆静止中");
			break;
		case 3:
			cutoffIv.setSelected(true);
			unlockIv.setSelected(true);
			startIv.setSelected(false);
			lockIv.setSelected(false);
			carMotionText.setText("车辆静止中");
			break;
		case 4:
			startIv.setSelected(true);
			cutoffIv.setSelected(false);
			unlockIv.setEnabled(false);
			lockIv.setSelected(false);
			carMotionText.setText("车辆运动中");
			break;

		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		app = (PhoneApplication) ((BaseActivity) context).getApplication();
		bleTools = app.getBleTools();
		localDatabase = DbManager.getInstance(context);
		locationConverter = MapNaviHelper.getInstance(context);

	}

	@Override
	public void onClick(View v) {
		// Each control button routes to its remote* method, which tries BLE first. The statistics
		// row sends the find-car event only when the car-find feature gate from initViews holds.
		switch (v.getId()) {
		case R.id.stat_iv:
			remoteStartEngine();
			break;
		case R.id.cutoff_iv:
			remoteCutoffEngine();
			break;
		case R.id.unlocking_iv:
			remoteUnlockCar();
			break;
		case R.id.lock_iv:
			remoteLockCar();
			break;
		case R.id.go_cycling_statistics:
			if(app.cardCarFindType==1 && app.cardJsonVersion <= app.getVersionCode()){
				BleCTools.getInstance(app).sendEventState(1,app.findVoiceType);
			}
			break;

		}
	}

	/**
	 * Shows the spinner before sending. Over BLE, key 5 is sent and the spinner stays until the
	 * handler's type 5 branch, a link-down event or onResume hides it.
	 */
	public void remoteCutoffEngine() {
		cutoffProgress.setVisibility(View.VISIBLE);
		cutoffIv.setVisibility(View.GONE);

		if (BleCTools.getInstance(getActivity().getApplicationContext()).isConnected()) {
			BleCTools.getInstance(getActivity().getApplicationContext()).sendKey(5);
		} else {
			// Without BLE, the HTTP fallback runs only when isStubFalseQ() is true. Otherwise a
			// toast is shown and the method returns.
			if(!app.isStubFalseQ()) {
				Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
				return;
			}


			// Sends ignition control with value 0 here. remoteStartEngine sends value 1 with the
			// same command names.
			httpApi.sendRemoteCommand(app.session.deviceId, "点火控制", "IgnitionControl", 0, timeoutMillis,
					new HttpResultListener.HttpRemoteControlListener() {

						@Override
						public void fail(String msg) {
							cutoffProgress.setVisibility(View.GONE);
							cutoffIv.setVisibility(View.VISIBLE);
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "远程熄火失败，错误信息：" + msg, System.currentTimeMillis()),
									0);
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void success() {
							cutoffProgress.setVisibility(View.GONE);
							cutoffIv.setVisibility(View.VISIBLE);
							// The success handlers write into app.session.details when a position
							// has been loaded.
							if (app.session.details != null) {
								app.session.details.setVisible(true);
								app.session.details.setEnabled(false);
							}
							// Same mapping as the BLE cutoff success: state 2 stays 2 and every
							// other state becomes 3.
							if (app.session.controlState == 1) {
								updateControlState(3);
							} else if (app.session.controlState == 2) {
								updateControlState(2);
							} else if (app.session.controlState == 3) {
								updateControlState(3);
							} else {
								updateControlState(3);
							}
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "远程熄火成功", System.currentTimeMillis()),
									0);

							Toast.makeText(context, "远程熄火成功", Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	/**
	 * Mirrors remoteCutoffEngine with BLE key 4 and ignition value 1. Success always moves to
	 * state 1.
	 */
	public void remoteStartEngine() {
		startProgress.setVisibility(View.VISIBLE);
		startIv.setVisibility(View.GONE);
		if (BleCTools.getInstance(getActivity().getApplicationContext()).isConnected()) {
			BleCTools.getInstance(getActivity().getApplicationContext()).sendKey(4);
		} else {
			if(!app.isStubFalseQ()) {
				Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
				return;
			}


			httpApi.sendRemoteCommand(app.session.deviceId, "点火控制", "IgnitionControl", 1, timeoutMillis,
					new HttpResultListener.HttpRemoteControlListener() {

						@Override
						public void fail(String msg) {
							startProgress.setVisibility(View.GONE);
							startIv.setVisibility(View.VISIBLE);
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "远程点火失败，错误信息：" + msg, System.currentTimeMillis()),
									0);
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void success() {
							startProgress.setVisibility(View.GONE);
							startIv.setVisibility(View.VISIBLE);
							if (app.session.details != null) {
								app.session.details.setVisible(true);
								app.session.details.setEnabled(true);
							}
							updateControlState(1);
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "远程点火成功", System.currentTimeMillis()), 0);

							Toast.makeText(context, "远程点火成功", Toast.LENGTH_SHORT).show();
						}
					});

		}
	}

	/**
	 * Over BLE, key 2 is sent and the handler's type 2 branch ends the spinner. The HTTP fallback
	 * sends vehicle control value 1.
	 */
	public void remoteLockCar() {
		lockProgress.setVisibility(View.VISIBLE);
		lockIv.setVisibility(View.GONE);
		if (BleCTools.getInstance(getActivity().getApplicationContext()).isConnected()) {
			BleCTools.getInstance(getActivity().getApplicationContext()).sendKey(2);//设防
		} else {
			if(!app.isStubFalseQ()){
				Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
				return;
			}

			httpApi.sendRemoteCommand(app.session.deviceId, "车辆控制", "控制标志", 1, timeoutMillis,
					new HttpResultListener.HttpRemoteControlListener() {

						@Override
						public void fail(String msg) {
							lockProgress.setVisibility(View.GONE);
							lockIv.setVisibility(View.VISIBLE);
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "远程加锁失败，错误信息：" + msg, System.currentTimeMillis()),
									0);
						}

						@Override
						public void success() {
							lockProgress.setVisibility(View.GONE);
							lockIv.setVisibility(View.VISIBLE);
							Toast.makeText(context, "远程后台加锁成功", Toast.LENGTH_SHORT).show();
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "远程加锁成功", System.currentTimeMillis()), 0);
							if (app.session.details != null) {
								app.session.details.setVisible(true);
								app.session.details.setChecked(true);
							}
							updateControlState(2);
						}
					});

		}
	}

	/**
	 * Over BLE, key 3 is sent and the handler's type 3 branch ends the spinner. The HTTP fallback
	 * sends vehicle control value 0. On success, an engine-on state 1 is kept.
	 */
	public void remoteUnlockCar() {
		unlockProgress.setVisibility(View.VISIBLE);
		unlockIv.setVisibility(View.GONE);
		if (BleCTools.getInstance(getActivity().getApplicationContext()).isConnected()) {
			BleCTools.getInstance(getActivity().getApplicationContext()).sendKey(3);
		} else {
			if(!app.isStubFalseQ()){
				Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
				return;
			}


			httpApi.sendRemoteCommand(app.session.deviceId, "车辆控制", "控制标志", 0, timeoutMillis,
					new HttpResultListener.HttpRemoteControlListener() {

						@Override
						public void fail(String msg) {
							unlockProgress.setVisibility(View.GONE);
							unlockIv.setVisibility(View.VISIBLE);
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "远程解锁失败，错误信息：" + msg, System.currentTimeMillis()),
									0);

							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void success() {
							unlockProgress.setVisibility(View.GONE);
							unlockIv.setVisibility(View.VISIBLE);
							if (app.session.details != null) {
								app.session.details.setVisible(true);
								app.session.details.setChecked(false);
							}
							if (app.session.controlState == 1) {
								updateControlState(1);
							} else {
								updateControlState(3);
							}
							localDatabase.saveDeviceMessage(
									new Announcement(app.session.userName, app.session.loginId, "远程解锁成功", System.currentTimeMillis()), 0);

							Toast.makeText(context, "远程后台解锁成功", Toast.LENGTH_SHORT).show();
						}
					});

		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// The config must be read before the layout choice, because deviceType and cardJsonVersion
		// decide it, and initViews reads cardCarFindType. A missing key reads as 0. On a parse
		// error, fields set before the error keep their new values.
		String sp_json = app.getSpHelper().getString("sp_json_type", "default");
		if(!sp_json.equals("default")){
			try {
				jsonConfig = new JSONObject(sp_json);
				app.cardJsonVersion =  jsonConfig.optInt("card_jsonversion",0);
				app.deviceType = jsonConfig.optInt("card_carBarrellock",0); //座桶锁标识
				app.cardCarFindType =  jsonConfig.optInt("card_carFindType",0); //寻车功能标识
				LogUtils.print("CarSet_fragment", "-----mjsonUpdate---- " + jsonConfig.toString());
			}catch (Exception e){
				LogUtils.i("CarSet", "-----mjsonUpdate----" + e.getMessage());
			}

		}

		// Selects the new layout for versions starting "B2-001" to "B2-005", or when deviceType is
		// 1 and cardJsonVersion is not above the version code. For example, "B2-003x" gets the new
		// layout.
		if(app.getVersion().startsWith("B2-001") || app.getVersion().startsWith("B2-002") || app.getVersion().startsWith("B2-003")
				|| app.getVersion().startsWith("B2-004")|| app.getVersion().startsWith("B2-005") || (app.deviceType ==1 && app.cardJsonVersion <= app.getVersionCode())){
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_car_condition_new, container, false);
			}
		}else {
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_car_condition, container, false);
			}
		}



		// Makes the same slot-0 open or close decision as the MSG_TIMER tick, so the socket
		// matches the link state before the first tick runs.
		if (BleCTools.getInstance(app).isConnected() && app.session.connected
                && LinkService.retryCount<=5){
		if(null!= LinkService.ipInfoMap && app.getDeviceMode()!=1)
		{
			if (!LinkService.ipInfoMap.containsKey(0) || null == LinkService.ipInfoMap.get(0) || LinkService.ipInfoMap.get(0).linkState==0) {
				if( LinkService.retryCount<=10){
					LinkService.token = app.session.deviceId;
					LinkService.tcpClient.setTcpParams(0, "gateway.vehicle-link.example", 5051, "", 0);
					LinkService.tcpClient.createSocket(0);
				}
			}
		}
	}else //断开连接
	{
		if (LinkService.ipInfoMap != null && LinkService.ipInfoMap.containsKey(0)
				&&LinkService.ipInfoMap.get(0)!=null && LinkService.ipInfoMap.get(0).linkState==1) {

			LinkService.tcpClient.closeSocket(0);
		}
	}

		// Assigned here, before onResume can call refreshCarStatus, which uses httpApi.
		httpApi = HttpManager.getInstance(context);
		initViews();

		// Starts a BLE connection to the stored selector. An empty selector means no device is
		// known, so no attempt is made.
		if (!bleTools.isConnected()) {
			if (!TextUtils.isEmpty(app.session.deviceSelector)) {
				BleCTools.getInstance(app).connectDevice(app.session.deviceSelector);
			}
		}
		return rootView;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending tick or BLE message, so none runs against views after destroy.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// After this, BLE results are not delivered while paused. onResume therefore hides
		// spinners whose results were missed.
		bleTools.unregisterListener(bleListener, getActivity().getLocalClassName());

	}


	@Override
	public void onResume() {
		super.onResume();
		if (startProgress.getVisibility() == View.VISIBLE) {
			startProgress.setVisibility(View.GONE);
			startIv.setVisibility(View.VISIBLE);
		}
		if (cutoffProgress.getVisibility() == View.VISIBLE) {
			cutoffProgress.setVisibility(View.GONE);
			cutoffIv.setVisibility(View.VISIBLE);
		}

		if (lockProgress.getVisibility() == View.VISIBLE) {
			lockProgress.setVisibility(View.GONE);
			lockIv.setVisibility(View.VISIBLE);
		}

		if (unlockProgress.getVisibility() == View.VISIBLE) {
			unlockProgress.setVisibility(View.GONE);
			unlockIv.setVisibility(View.VISIBLE);
		}
		bleTools.registerListener(bleListener, getActivity().getLocalClassName());
		// Cached details are reused for up to 3 × 60 × 1000 = 180000 ms. For example, data 2
		// minutes old is shown as is, and data 4 minutes old triggers a refresh.
		if (app.session.details == null) {

			refreshCarStatus(0);
		} else {
			long recent = System.currentTimeMillis();
			if (recent - app.session.lastUpdateTime <= 3 * 60 * 1000) { // 3分钟内不刷新
				showLastPosition(app.session.details);
			} else {

				refreshCarStatus(0);
			}

		}
		if(BleCTools.getInstance(app).authState == 1){
			if(BleCTools.getInstance(context.getApplicationContext()).ignitionState ==1) //点火成功
			{
				app.session.controlState=1;
			}else if(BleCTools.getInstance(context.getApplicationContext()).lockState ==1) //加锁成功
			{
				app.session.controlState=2;
			}else if(BleCTools.getInstance(context.getApplicationContext()).lockState ==0) //未加锁
			{
				app.session.controlState=3;
			}
		}

		// An unbound session opens GuideLoginActivity, but the rest of onResume still runs.
		if (app.session.bound == false) {

			Intent mIntent = new Intent(context, GuideLoginActivity.class);
			startActivity(mIntent);
		}

		if(app.isControlDisabled()){
			updateControlState(-1);
		}else {
			updateControlState(app.session.controlState);
		}
		// Schedules the first tick one second after resume. It replaces any tick already pending.
		handler.removeMessages(MSG_TIMER);
		handler.sendEmptyMessageDelayed(MSG_TIMER, 1000);

	}

	@Override
	public void onStart() {
		super.onStart();
        // Looks for the cached car icon under the parent of the external cache directory. The
        // default icon is used when showCachedImage returns false.
        String cachedImagePath = context.getExternalCacheDir().getParent() + "/"
				+ FTPContants.localDir + "/" + FileUtils.carIconFileName;
        if (!app.showCachedImage(cachedImagePath, carImage, context)) {
            carImage.setImageResource(R.mipmap.ic_car);
        }
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

		// Only rCode 1000 is handled. Other codes leave the address text and the navigation label
		// unchanged.
		if (rCode == 1000) {
			String addr = "";
			if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
				// When the result has no formatted address, the text becomes empty, and the
				// navigation click then does nothing.
				addr = result.getRegeocodeAddress().getFormatAddress() + "附近";

			}
			addressText.setText(addr);
			positioningNaviText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

	}

}
