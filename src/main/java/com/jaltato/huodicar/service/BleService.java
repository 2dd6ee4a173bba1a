/*
 * Background service that watches Bluetooth, screen and call events and drives reconnection to the
 * paired device through the shared PhoneApplication. onCreate registers one BroadcastReceiver for
 * adapter, ACL, bond, discovery and screen broadcasts, and onDestroy unregisters it before
 * destroying the BLE tools. Session data, the BLE tools and the reconnectDisabled flag all live in
 * PhoneApplication, so this class holds almost no connection state of its own. onStartCommand and
 * the receiver queue reconnect attempts on a main-looper Handler with a 3-second delay. Before
 * queuing, they clear any pending retry, so at most one is waiting. The receiver also handles
 * pairing and headset connection once a binding flow has marked success.
 */
package com.jaltato.huodicar.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.activitys.OTAToolsActivity;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.ble.BluetoothHelper;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.MapNaviHelper;

/**
 * Limited to API 26 and above, which covers the NotificationChannel and
 * Notification.Builder(Context, String) calls in startForegroundNotification.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class BleService extends Service{
    private LocalBinder binder = new LocalBinder();
    private static final String TAG = "BleService";
    /**
     * Handler message codes; MSG_ENABLE triggers a BLE scan and MSG_RETRY triggers a connect
     * attempt.
     */
    private static final int MSG_ENABLE=2;
    private static final int MSG_RETRY=3;
    /**
     * Null whenever this service holds no wake lock; acquireWakeLock and releaseWakeLock keep that
     * true.
     */
    private PowerManager.WakeLock wakeLock;
    private PhoneCallListener phoneStateListener;
    private BluetoothStateReceiver receiver;

    /**
     * Set in onCreate and set again in onStartCommand. The receiver and handler read it, so both
     * depend on onCreate having run.
     */
    PhoneApplication application;
    private TelephonyManager telephonyManager;
    private Context appContext;

    /**
     * Lets in-process clients that bind to the service get the running instance directly.
     */
    class LocalBinder extends Binder{
        public BleService getService(){
            return BleService.this;
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off. The null check prevents
     * repeated calls from stacking locks. It is acquired without a timeout, so it stays held until
     * releaseWakeLock.
     */
    private void acquireWakeLock() {
        if(wakeLock == null){
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BleService.class.getCanonicalName());
            wakeLock.acquire();
        }
    }
    private void initReceivers(){
        registerBtReceiver();
    }

    /**
     * Registered at runtime rather than in the manifest, which is required for SCREEN_ON and
     * SCREEN_OFF to be delivered. The single receiver instance is kept so unregisterBtReceiver can
     * remove exactly it.
     */
    private void registerBtReceiver(){
        LogUtils.debug(TAG,"-----registerReceived------");
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        receiver = new BluetoothStateReceiver();
        registerReceiver(receiver, filter);
    }
    /**
     * Clearing the field after release lets a later acquireWakeLock create a fresh lock instead of
     * skipping.
     */
    private void releaseWakeLock(){
        if(wakeLock!=null&&wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
    /**
     * Reuses the cached manager and listener so that stopPhoneListener later unregisters the same
     * listener instance that was registered here.
     */
    private void listenPhoneState() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneCallListener();
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    /**
     * Needs appContext, so it only works after onCreate. On SDK 25 and above it creates the
     * channel before building a notification on it; creating a channel that already exists does
     * not duplicate it. Below that, an empty Notification is used.
     */
    private void startForegroundNotification(){
        if(Build.VERSION.SDK_INT<18)
            startForeground(1,new Notification());
        else if(Build.VERSION.SDK_INT<25)
            startForeground(1,new Notification());
        else{
            NotificationManager notificationManager=(NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("com.jaltato.ble","ble",NotificationManager.IMPORTANCE_HIGH));
            startForeground(1, new Notification.Builder(this.getApplicationContext(),"com.jaltato.ble").build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug(TAG,"-----onBind------");
        // The field is initialised at construction, so this fallback only matters if binder is
        // ever cleared.
        if(binder==null)
            binder=new LocalBinder();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.debug(TAG,"-----onCreate------");
        // appContext must be set before initReceivers, because the receiver and onStartCommand
        // dereference it.
        appContext=getApplicationContext();
        application=(PhoneApplication) appContext.getApplicationContext();
        initReceivers();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG,"-----onDestroy------");
        // The receiver is removed first, so no Bluetooth broadcast reaches a destroyed BLE tools
        // object.
        unregisterBtReceiver();
        application.getBleTools().destroy();
        stopPhoneListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.debug(TAG,"-----onStartCommand------");
        application=(PhoneApplication) appContext.getApplicationContext();
        // Nothing is scheduled when login state cannot be restored. Both exits return
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        if(!application.restoreLoginState())
            return Service.START_NOT_STICKY;
        // Schedules a retry only when the session expects a connection, the link is down, a last
        // address is known and reconnect is allowed.
        if(application.session.connected&& !application.getBleTools().isConnected()){
            if(application.getBleTools().currentAddress != null)
                if(!application.reconnectDisabled){
                    // The retry message carries no obj, so the handler falls back to
                    // currentAddress. Example: two starts 1 s apart leave one retry, firing 3 s
                    // after the second start.
                    handler.removeMessages(MSG_RETRY);
                    handler.sendEmptyMessageDelayed(MSG_RETRY,3000);
                }
        }
        return Service.START_NOT_STICKY;
    }
    private void unregisterBtReceiver(){
        LogUtils.debug(TAG,"-----unregisterRecevied------");
        // receiver is null if registration never happened, and unregistering an unregistered
        // receiver throws, hence the guard.
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
    }

    private void stopPhoneListener(){
        if(telephonyManager!=null&&phoneStateListener!=null){
            // LISTEN_NONE detaches the listener without needing to keep any other state.
            telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Dispatches on the broadcast action. Each branch reads the sending device from EXTRA_DEVICE
     * and matches it by name.
     */
    class BluetoothStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            LogUtils.debug(TAG, "onReceive: action = "+action);
            if(action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)){
                // Defaults to -1 when the extra is absent, which never equals STATE_CONNECTED.
                final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                BluetoothDevice mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(mBluetoothDevice == null)
                    return;
                String name = mBluetoothDevice.getName();
                LogUtils.debug(TAG, "onReceive: connect state name = "+name +",state = "+newState);
                if(newState == BluetoothProfile.STATE_CONNECTED && !TextUtils.isEmpty(name)){
                    // Only names that start with NAME_TAG_A and do not end with NAME_TAG_B count
                    // as the car device. BT_NAME_MARK is static (read as BleCTools.BT_NAME_MARK
                    // below), so this write is what the ACL-disconnect branch later matches
                    // against.
                    if(name.startsWith(BleCTools.NAME_TAG_A) && !name.endsWith(BleCTools.NAME_TAG_B)){
                        application.getBleTools().BT_NAME_MARK = name;

                        if(!TextUtils.isEmpty(application.session.bluetoothMac)){
                            if(!application.reconnectDisabled){
                                if(!application.getBleTools().isConnected()){
                                    handler.removeMessages(MSG_RETRY);
                                    // Unlike onStartCommand, this retry carries bluetoothMac in
                                    // obj, so the handler connects to the session's address rather
                                    // than currentAddress.
                                    handler.sendMessageDelayed(handler.obtainMessage(MSG_RETRY,application.session.bluetoothMac),3000);
                                }
                            }
                        }else if(application.session.connected){

                        }
                        if(application.session.connected){
                            application.getBleTools().onIdle(1);
                            String bindAddress = null;
                            // A bind address exists only while the binding screen has flagged
                            // success and the BLE link is up. It is compared to the classic device
                            // name, ignoring case.
                            if(BindingDeviceActivity.bindSuccess && application.getBleTools().isConnected() && application.getBleTools().connectedDevice != null){
                                bindAddress = application.getDeviceName();
                            }
                            if(name != null && bindAddress != null && name.equalsIgnoreCase(bindAddress)){
                                try {
                                    // The flag is cleared first, so the save-and-close step runs
                                    // once per successful binding even if the broadcast repeats.
                                    BindingDeviceActivity.bindSuccess = false;
                                    application.getSpHelper().putInt("sp_location_carbt_bind",1);
                                    BluetoothHelper.closeProxies(application.getBleTools().getBluetoothAdapter());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtils.debug(TAG, "onReceive: ACTION_FOUND name eorr= "+e.getMessage());
                                }
                            }
                        }
                    }
                }

            }else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // Defaults to -1 when missing, which matches no case. Only STATE_ON is handled.
                int newstate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
                LogUtils.debug(TAG, "onReceive: ----newstate-----"+newstate);
                switch (newstate){
                    case BluetoothAdapter.STATE_ON:
                        // This local variable shadows the field for the rest of the case.
                        PhoneApplication application=(PhoneApplication) appContext.getApplicationContext();
                        // Old scan results are dropped and listeners notified before the login
                        // check, so stale results disappear even when logged out.
                        application.getBleTools().scanResults.clear();
                        application.getBleTools().notifyScanListener();
                        if(!application.restoreLoginState())
                            return;
                        if(application.session.connected){
                            if(!TextUtils.isEmpty(application.session.bluetoothMac))
                                if(!application.reconnectDisabled)
                                    application.getBleTools().connectDevice(application.session.bluetoothMac);
                        }
                        break;
                }
            }else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
            }else if(action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")){
                // Only logged; the branch decides by device name alone.
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                BluetoothDevice mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = null;
                if(mBluetoothDevice != null)
                    name = mBluetoothDevice.getName();
                LogUtils.debug(TAG, "onReceive: ACL disconnect state name = "+name +",state = "+newState);
                if(!TextUtils.isEmpty(name)){
                    // Matches the name recorded when the connection came up. The mark is reset to
                    // NAME_TAG_A so the next connection re-records it.
                    if(name.startsWith(BleCTools.BT_NAME_MARK) && !name.endsWith(BleCTools.NAME_TAG_B)){
                        application.getBleTools().BT_NAME_MARK = BleCTools.NAME_TAG_A;
                        // Teardown is skipped while a firmware update screen is running or the
                        // session still expects a connection. This keeps an update's link from
                        // being closed underneath it.
                        if(!application.session.connected && !OTAToolsActivity.running){
                            // Cancels any pending scan and forgets currentAddress, so a retry
                            // falling back to it has no stale address to use.
                            handler.removeMessages(MSG_ENABLE);
                            application.getBleTools().currentAddress=null;
                            application.getBleTools().closeConnection(false);
                            application.getBleTools().onIdle(0);
                        }
                    }
                }

            }else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                BluetoothDevice mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(mBluetoothDevice == null)
                    return;
                String name = mBluetoothDevice.getName();
                LogUtils.debug(TAG, "onReceive: ACTION_BOND_STATE_CHANGED name = "+name);

                String bindAddress = null;
                if(BindingDeviceActivity.bindSuccess && application.getBleTools().isConnected() && application.getBleTools().connectedDevice != null){
                    bindAddress = application.getDeviceName();
                }
                // Acts only for the bound device; bond changes of other devices are logged and
                // ignored.
                if(name != null && bindAddress != null && name.equalsIgnoreCase(bindAddress)){
                    switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                        // Once paired, the headset profile connection is started for that device.
                        case BluetoothDevice.BOND_BONDED:
                            LogUtils.info(TAG,"=====配对ok Device:" + mBluetoothDevice.getAddress()+" bonded.");
                            try {
                                BluetoothHelper.connectHeadset(appContext,application.getBleTools().getBluetoothAdapter(),mBluetoothDevice);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.debug(TAG, "onReceive: ACTION_FOUND name eorr= "+e.getMessage());
                            }
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            LogUtils.info(TAG,"=====配对中 Device:" + mBluetoothDevice.getAddress()+" bonding.");
                            break;
                        // Falling back to no bond requests bonding again. Each failure therefore
                        // triggers another attempt for as long as the bind conditions hold.
                        case BluetoothDevice.BOND_NONE:
                            LogUtils.info(TAG,"=====配对失败 Device:" + mBluetoothDevice.getAddress()+" not bonded.");
                            try {
                                BluetoothHelper.createBond(BluetoothDevice.class, mBluetoothDevice);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.debug(TAG, "onReceive: ACTION_FOUND name eorr= "+e.getMessage());
                            }
                            break;
                    }
                }

            }else if(action.equals(BluetoothDevice.ACTION_FOUND)){
                // Uses the same bind-address match as the bond branch, so discovery results of
                // other devices are ignored.
                BluetoothDevice mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(mBluetoothDevice == null)
                    return;
                String name = mBluetoothDevice.getName();
                LogUtils.debug(TAG, "onReceive: ACTION_FOUND name = "+name);

                String bindAddress = null;
                if(BindingDeviceActivity.bindSuccess && application.getBleTools().isConnected() && application.getBleTools().connectedDevice != null){
                    bindAddress = application.getDeviceName();
                }
                if(name != null && bindAddress != null && name.equalsIgnoreCase(bindAddress)){
                    try {
                        int bondState = mBluetoothDevice.getBondState();
                        LogUtils.debug(TAG, "onReceive: ACTION_FOUND name22 = "+name+",bondState = "+bondState);
                        // An unbonded device is paired first. That produces BOND_STATE_CHANGED,
                        // whose BONDED case then connects the headset; an already bonded device
                        // connects directly.
                        if(bondState != BluetoothDevice.BOND_BONDED){
                            BluetoothHelper.createBond(BluetoothDevice.class, mBluetoothDevice);
                        }else {
                            BluetoothHelper.connectHeadset(appContext,application.getBleTools().getBluetoothAdapter(),mBluetoothDevice);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.debug(TAG, "onReceive: ACTION_FOUND name eorr= "+e.getMessage());
                    }
                }
            }else if(Intent.ACTION_SCREEN_ON.equals(action)){
                // Location restarts with the screen only when navigation is running.
                PhoneApplication application=(PhoneApplication) appContext.getApplicationContext();
                if(application.restoreLoginState()){
                    if(application.session.connected){
                        if(!application.getBleTools().isConnected()){
                        }else{
                        }
                    }
                }
                if(MapNaviHelper.getInstance(appContext).running){
                    MapNaviHelper.getInstance(context.getApplicationContext()).startLocation(true);
                }
            }else if(Intent.ACTION_SCREEN_OFF.equals(action)){
                // Location stops with the screen only when navigation is not running, so
                // navigation keeps receiving fixes while the screen is off.
                if(!MapNaviHelper.getInstance(appContext).running){
                    MapNaviHelper.getInstance(context.getApplicationContext()).stopLocation();
                }

            }
        }
    }
    /**
     * Only logs call-state transitions; it does not change any connection state.
     */
    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtils.debug(TAG,"挂断");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtils.debug(TAG,"接听");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtils.debug(TAG,"响铃:"+incomingNumber);
                    break;
            }
        }
    }

    /**
     * Bound to the main looper, so message work runs on the UI thread. MSG_ENABLE starts a scan;
     * MSG_RETRY connects to the address it carries, or to the last address when it carries none.
     */
    private Handler handler =new Handler(Looper.getMainLooper()){

        // Overrides dispatchMessage instead of handleMessage, so super still runs any posted
        // Runnable first. A Runnable's what is 0, which matches neither code and is ignored.
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if(msg.what==MSG_ENABLE){
                application.getBleTools().scanLeDevice(true);
            }else if(msg.what==MSG_RETRY){
                // obj must be a String or null; any other type fails the cast.
                application.getBleTools().connectDevice(msg.obj != null ? (String) msg.obj : application.getBleTools().currentAddress);
            }
        }
    };

    /**
     * Set by startLocationUpdates and cleared by stopGpsStatusListener.
     */
    private LocationManager locationManager;
    /**
     * Returns silently when neither fine nor coarse location is granted; either one is enough to
     * continue. Requests GPS fixes every 5000 ms with a minimum distance of 0, so fixes are
     * reported even when the device has not moved.
     */
    public void startLocationUpdates() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationManager.addGpsStatusListener(gpsStatusListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);

    }

    /**
     * Only logs fixes and provider changes; nothing else consumes them here.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LogUtils.debug(TAG,"---mLocationListener----onLocationChanged----"+"lat:"+location.getLatitude()+",lont:"+location.getLongitude());
        }
        @Override
        public void onProviderDisabled(String provider) {
            LogUtils.debug(TAG,"------onProviderDisabled----"+provider);
        }
        @Override
        public void onProviderEnabled(String provider) {
            LogUtils.debug(TAG,"------onProviderEnabled----"+provider);
        }
        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
            LogUtils.debug(TAG,"------onStatusChanged----"+"arg0 = "+arg0+",arg1 = "+arg1);
        }

    };
    /**
     * Logs GPS engine start, stop, first fix and satellite updates; other event codes are ignored.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    LogUtils.debug(TAG,"------gpsStatelistener start gps----");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    LogUtils.debug(TAG,"------gpsStatelistener end gps----");
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    LogUtils.debug(TAG,"------gpsStatelistener first gps----");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    LogUtils.debug(TAG,"------gpsStatelistener cheage gps----");
                    break;
            }
        }
    };
    /**
     * Nulling the manager means a later call does nothing until startLocationUpdates sets it
     * again.
     */
    private void stopGpsStatusListener() {
        if (locationManager != null && gpsStatusListener != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager = null;
        }
    }
}
