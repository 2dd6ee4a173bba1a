/*
 * Runs turn-by-turn navigation on the AMap navigation view toward a destination Tip passed in the
 * launch intent. onCreate starts location, configures the view and reads the mode and Tip. When
 * the engine reports ready, onInitNaviSuccess calculates a walk or ride route,
 * onCalculateRouteSuccess starts navigation, and onStartNavi sets the shared MapNaviHelper.running
 * flag and tells the Bluetooth device with code -1. Each onNaviInfoUpdate forwards the turn icon,
 * the remaining step distance and the remaining time to BleCTools. Arrival schedules MSG_EXIT ten
 * seconds later, and every exit path clears running and sends code -2. While running, back needs a
 * double press, and pausing keeps a silent sound looping plus periodic voice and blink timers.
 */
package com.jaltato.huodicar.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Polyline;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.services.help.Tip;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.fragments.NavigationFragment;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.utils.ScreenMirror;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.views.DisPlayDialogView;
import com.jaltato.huodicar.views.MyAmapView;

import java.util.concurrent.atomic.AtomicBoolean;

public class NaviActivity extends BaseNaviActivity implements AMap.OnPolylineClickListener {
    private final boolean enabled = true;
    /**
     * 1 selects a walk route and any other value a ride route. It comes from the "mode" extra, or
     * from the saved preference when that extra is absent.
     */
    private int navMode = 0; //导航方式
    /**
     * The destination. While it is null, onInitNaviSuccess calculates no route.
     */
    private Tip tip; //目的地
    private LinearLayout hudLayout;
    private ImageView hudImage;
    private WindowManager.LayoutParams hudLayoutParams=null;
    private WindowManager windowManager; //HUD 视图
    private PhoneApplication app;
    private ImageView hudButton;
    private ImageView displayButton; //hud和投屏按钮
    private DisPlayDialogView displayDialog; //HUD 或者手机 投屏 选择框
    private SpHelper spHelper;
    private Context context;
    /**
     * Limits the background voice prompt in onPause to once per five minutes. Starting at 0 lets
     * the first pause speak.
     */
    private long lastVoiceTime = 0;
    private static final int MSG_BLINK = 16;
    /**
     * Timestamp of the last HUD button toggle in onNaviInfoUpdate, used to keep toggles at least
     * one second apart.
     */
    private  long lastBlinkTime = 0;
    private PowerManager.WakeLock wakeLock;
    private CaptureThread captureThread;
    /**
     * Atomic because CaptureThread reads it on its own thread while the UI thread sets it.
     */
    public AtomicBoolean captureRunning = new AtomicBoolean(false);
    private static final int MSG_EXIT = 17; //退出导航
    /**
     * Bound to the main looper, so both message cases run on the UI thread and may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what){
                // While paused, MSG_BLINK re-arms itself every 5000 ms. onResume and onDestroy
                // cancel it.
                case MSG_BLINK:
                    initData();
                    // Removing before sending keeps at most one MSG_BLINK pending.
                    handler.removeMessages(MSG_BLINK);
                    handler.sendEmptyMessageDelayed(MSG_BLINK,5000);
                    break;
                // Delayed exit after arrival or the end of emulator navigation. It clears running,
                // sends the end code -2, restores the HUD button and finishes.
                case MSG_EXIT:
                    MapNaviHelper.getInstance(context).running = false;
                    BleCTools.getInstance(context).sendNaviInfo(-2,0,0);
                    if (hudButton!=null&&hudButton.getVisibility()!=View.VISIBLE)
                        hudButton.setVisibility(View.VISIBLE);
                    finish();
                    break;
            }
        }
    };

    public static int defaultMode = 1;

    /**
     * Adds a floating HUD window over other apps. On API 23 and up it returns silently when
     * overlay permission is missing. The window ignores touch and focus, sits 20 px and 400 px in
     * from the top-right corner, and measures 600 by 400 px. Each call inflates and adds a new
     * layout.
     */
    private void addHudWindow() {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean canDraw = Settings.canDrawOverlays(this);
            if (!canDraw) {
                return;
            }
        }
        // The window manager and layout params are created once and reused by later calls.
        if (windowManager==null)
            windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        if (hudLayoutParams==null)
            hudLayoutParams = new WindowManager.LayoutParams();
        hudLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_window,null);
        hudImage = (ImageView)hudLayout.findViewById(R.id.bt_hud);
        // API 26 and up needs TYPE_APPLICATION_OVERLAY for windows over other apps, while older
        // levels use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= 26) {
            hudLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            hudLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The flags are ORed in so that any flags already set on reused params stay.
        hudLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        hudLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        hudLayoutParams.x = 20;
        hudLayoutParams.y = 400;
        hudLayoutParams.gravity = Gravity.RIGHT|Gravity.TOP;
        hudLayoutParams.width = 600;
        hudLayoutParams.height = 400;
        LogUtils.i("xhd","add window");
        windowManager.addView(hudLayout,hudLayoutParams);
    }

    /**
     * Needs mapView to be assigned first, which is why initViews calls it last. It applies the
     * view options, then enables multiple-route mode, registers this activity as view listener and
     * starts GPS on the engine.
     */
    private void configNaviView() {
        AMapNaviViewOptions options = mapView.getViewOptions();
        options.setAutoDrawRoute(true);
        options.setAfterRouteAutoGray(true);
        options.setAutoDisplayOverview(false);//是否全览模式
        options.setAutoNaviViewNightMode(true);//是否开启夜间模式
        options.setSensorEnable(true);//车头方向
        options.setSettingMenuEnabled(false);//设置菜单
        options.setLaneInfoShow(true);
        options.setLayoutVisible(true);
        options.setTrafficLine(true);
        options.setAutoLockCar(true);

        mapView.setViewOptions(options);
        mapView.setNaviMode(0);
        naviEngine.setMultipleRouteNaviMode(true);
        mapView.setAMapNaviViewListener(this);
        naviEngine.startGPS(1,0);
    }

    private void initViews() {
        mapView = (MyAmapView) findViewById(R.id.mapnaviview);
        hudButton = (ImageView) findViewById(R.id.bt_hud);
        displayButton = (ImageView)findViewById(R.id.bt_display);
        // The mirror button exists only when the app reports a screen. Its selected state follows
        // ScreenMirror.isDisplaying.
        if (app.hasScreen()){
            displayButton.setVisibility(View.VISIBLE);
            if (ScreenMirror.getInstance().isDisplaying()){
                displayButton.setSelected(true);
            }else {
                displayButton.setSelected(false);
            }
            displayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is created once, on the first tap, and bound to the button.
                    if (displayDialog==null){
                        displayDialog = new DisPlayDialogView(NaviActivity.this);
                        displayDialog.setDisplayImage(displayButton);
                    }
                    // A tap stops mirroring if it is running and otherwise opens the choice
                    // dialog. The selected state is then read again from the mirror.
                    if (ScreenMirror.getInstance().isDisplaying()){
                        ScreenMirror.getInstance().stopDisplay();
                    }else {
                        displayDialog.show();
                    }
                    if (ScreenMirror.getInstance().isDisplaying()){
                        displayButton.setSelected(true);
                    }else {
                        displayButton.setSelected(false);
                    }
                }
            });
        }else {
            displayButton.setVisibility(View.GONE);
        }
        configNaviView();
    }

    /**
     * Removal errors, such as a view that was never added, are caught and only logged.
     */
    private void removeHudWindow() {
        try {
            if (windowManager != null && hudLayout != null) {
                windowManager.removeView(hudLayout);
            }
        } catch (Exception e) {
            LogUtils.error("xhd--windor err--"+e.getMessage());
        }
    }
    @Override
    public void onInitNaviSuccess() {
        if (tip!=null){
            ScreenMirror.getInstance().setTip(tip);
            LogUtils.log("navi","--onInitNaviSuccess---lat = "+tip.getPoint().getLatitude()+",lont = "+tip.getPoint().getLongitude());
            // Routes start from a null origin to the Tip's coordinates, as a walk when navMode is
            // 1 and a ride otherwise.
            if (navMode==1){
                MapNaviHelper.getInstance(context).calculateWalkRoute(null,tip.getPoint().getLatitude(),tip.getPoint().getLongitude(), naviEngine);
            }else {
                MapNaviHelper.getInstance(context).calculateRideRoute(null,tip.getPoint().getLatitude(),tip.getPoint().getLongitude(), naviEngine);
            }
        }
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {
        int errcode = aMapCalcRouteResult.getErrorCode();
        int routetype = aMapCalcRouteResult.getCalcRouteType();
        LogUtils.log("navi","errorcode = "+errcode+"--routetype--"+routetype+",---"+aMapCalcRouteResult.getErrorDetail());
        // Both route types pick the navigation type the same way: startNavi(2) when
        // NavigationFragment.naviMode is 0, and startNavi(1) otherwise.
        if (routetype==0){
                if (NavigationFragment.naviMode==0){
                    AMapNavi.getInstance(context).startNavi(2);
                }else {
                    AMapNavi.getInstance(context).startNavi(1);
                }
        }else {
            if (NavigationFragment.naviMode == 0){
                AMapNavi.getInstance(context).startNavi(2);
            }else {
                AMapNavi.getInstance(context).startNavi(1);
            }
        }
    }

    @Override
    public void onInitNaviFailure() {

    }

    /**
     * Releases only a lock that is held, then drops the reference so a second call does nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi);
        // The application context is used for all singleton lookups, so they do not hold this
        // activity.
        context = getApplicationContext();
        app = (PhoneApplication) getApplicationContext();
        spHelper = new SpHelper(this);
        // Location starts here and is stopped again in onDestroy.
        MapNaviHelper.getInstance(context.getApplicationContext()).startLocation(true);
        initViews();

        // Forwarded only after initViews has assigned mapView.
        mapView.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // In onCreate, isRoute is only logged. The extras below are read whatever its value,
        // unlike in onNewIntent.
        boolean isroute = intent.getBooleanExtra("isRoute",true);
        LogUtils.log("navi","--onCreate---isRoute = "+isroute);
        if (intent!=null){
            double lat = intent.getDoubleExtra("lat",-1);
            double lont = intent.getDoubleExtra("longt",-1);
            int mode = intent.getIntExtra("mode",-1);
            // A mode of -1 means no "mode" extra was given, so the saved "sp_navigation_mode"
            // value is used instead.
            if (mode==-1){
                mode = spHelper.getInt("sp_navigation_mode");
            }
            navMode = mode;
            // The Tip arrives as a parcelable "tip" inside the "bund" bundle. Without that bundle,
            // tip stays null and no route is calculated.
            Bundle bundle = intent.getBundleExtra("bund");
            if (bundle!=null){
                tip = bundle.getParcelable("tip");
            }
        }
        initData();
        if (app.hasScreen()){
            ScreenMirror.getInstance().init(NaviActivity.this);
        }
        // Sends onIdle(1) while the device is connected. onDestroy sends onIdle(0) under the same
        // condition.
        if(BleCTools.getInstance(context).isConnected()){
            BleCTools.getInstance(context).onIdle(1);
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown clears running, stops location, sends end code -2, drops any pending MSG_EXIT
        // or MSG_BLINK, stops recording and the silent sound, and releases the mirror.
        super.onDestroy();
        MapNaviHelper.getInstance(context).running = false;
        MapNaviHelper.getInstance(context.getApplicationContext()).startLocation(false);
        BleCTools.getInstance(context).sendNaviInfo(-2,0,0);
        releaseWakeLock();
        handler.removeCallbacksAndMessages(null);
        app.stopRecording();
        stopMuteSound();
        ScreenMirror.getInstance().release();
        if(BleCTools.getInstance(context).isConnected()){
            BleCTools.getInstance(context).onIdle(0);
        }
    }

    @Override
    public void onGpsSignalWeak(boolean b) {

    }

    @Override
    public void onArriveDestination() {
        // The mirror is released at once, and exit follows 10 s later. The pending exit is removed
        // first, so a repeated arrival pushes the exit back instead of stacking two exits.
        ScreenMirror.getInstance().release();
        handler.removeMessages(MSG_EXIT);
        handler.sendEmptyMessageDelayed(MSG_EXIT,10*1000);
    }

    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // Outside active navigation, back behaves normally. During navigation, two presses within
        // 2000 ms are needed. For example, a press at t=0 shows the hint and a press at t=1500
        // exits, while a press at t=2500 only shows the hint again, because the timestamp is
        // updated on every press.
        if (!MapNaviHelper.getInstance(context).running){
            super.onBackPressed();
            return;
        }
        long curTime = System.currentTimeMillis();
        // Math.abs also accepts a press when the clock has moved backwards.
        if ((Math.abs(curTime-lastBackPressTime)<2000)){
            super.onBackPressed();
        }else {
            Toast.makeText(context,context.getResources().getString(R.string.back_text_hini),Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Forces fontScale to 1.0 on every lookup, so the system font size setting does not enlarge
     * this screen's text.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1.0f){
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void finish() {
        // Every way of finishing clears the shared running flag.
        MapNaviHelper.getInstance(context).running = false;
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hudButton!=null){
            hudButton.setVisibility(View.INVISIBLE);
        }
        if (!MapNaviHelper.getInstance(context).running){
            finish();
        }else {
            playMuteSound();
            // 5*60*1000 = 300000 ms, so the "持续为您导航" prompt is spoken at most once every five
            // minutes across pauses.
            if ((System.currentTimeMillis() - lastVoiceTime)>= 5*60*1000){
                lastVoiceTime = System.currentTimeMillis();
                String foreText = context.getResources().getString(R.string.app_name)+"导航助手持续为您导航";
                AMapNavi.getInstance(context).playTTS(foreText,true);
            }
            handler.removeMessages(MSG_BLINK);
            handler.sendEmptyMessageDelayed(MSG_BLINK,5000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hudButton!=null){
            hudButton.setVisibility(View.VISIBLE);
        }
        stopMuteSound();
        handler.removeMessages(MSG_BLINK);
        app.stopRecording();
    }

    @Override
    public void onStartNavi(int i) {
        // Marks navigation as running, which changes how back and onPause behave, and sends start
        // code -1 to the device.
        MapNaviHelper.getInstance(context).running = true;
        BleCTools.getInstance(context).sendNaviInfo(-1,0,0);
    }

    @Override
    public void onPolylineClick(Polyline polyline) {

    }

    @Override
    public void onNaviCancel() {
        MapNaviHelper.getInstance(context).running = false;
        BleCTools.getInstance(context).sendNaviInfo(-2,0,0);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean isroute = intent.getBooleanExtra("isRoute",true);
        LogUtils.log("navi","--onNewIntent---isRoute = "+isroute);
        if (intent!=null&&isroute){
            double lat = intent.getDoubleExtra("lat",-1);
            double lont = intent.getDoubleExtra("longt",-1);
            int mode = intent.getIntExtra("mode",-1);
            if (mode==-1){
                mode = spHelper.getInt("sp_navigation_mode");
            }
            navMode = mode;
            Bundle bundle = intent.getBundleExtra("bund");
            if (bundle!=null){
                tip = bundle.getParcelable("tip");
            }
            onInitNaviSuccess();
        }
    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
        double altitude = aMapNaviLocation.getAltitude();//海拔
        double lat = aMapNaviLocation.getCoord().getLatitude();//纬度
        double longitude = aMapNaviLocation.getCoord().getLongitude();//经度
        float roadBearing = 0;//路向
        float realBearing = aMapNaviLocation.getBearing();//方向
        Log.i("navi", "--onLocationChange---altitude = " + altitude + ",brearing = " + realBearing + ",roadbearing = " + roadBearing);
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        LogUtils.log("navi","--onNaviInfoUpdate---dis = "+naviInfo.getCurStepRetainDistance()+","+naviInfo.getPathRetainTime());
        Bitmap bitmap = naviInfo.getIconBitmap();
        LogUtils.log("navi","--onNaviInfoUpdate---IconType = "+naviInfo.getIconType()+",bitmap = "+(bitmap==null?"bitmap = null":bitmap.toString()));
        // The HUD button blinks only while the device is connected and authState is 1. Its
        // visibility flips at most once per 1000 ms, so updates at 0, 400 and 1100 ms flip it at 0
        // and 1100.
        if (BleCTools.getInstance(context).isConnected()&&BleCTools.getInstance(context).authState == 1){
            //闪烁 1秒
            if(System.currentTimeMillis()-lastBlinkTime<1000){
                //不让闪太快
            }else {
                lastBlinkTime = System.currentTimeMillis();
                if (hudButton!=null){
                    if (hudButton.getVisibility()==View.VISIBLE){
                        hudButton.setVisibility(View.INVISIBLE);;
                    }else {
                        hudButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Each update is sent to BleCTools whether or not the device is connected, carrying the
        // icon type, the remaining step distance and the remaining path time.
        BleCTools.getInstance(context).sendNaviInfo(naviInfo.getIconType(),naviInfo.getCurStepRetainDistance(),naviInfo.getPathRetainTime());
    }

    @Override
    public void onEndEmulatorNavi() {
        // The end of emulator navigation follows the same 10 s delayed exit as arrival.
        handler.removeMessages(MSG_EXIT);
        handler.sendEmptyMessageDelayed(MSG_EXIT,10*1000);
    }

    private void initData(){
    }

    private MediaPlayer mediaPlayer;
    /**
     * Creates a looping player for R.raw.mute on first use and starts it at 0.1 volume. It starts
     * only when not already playing, so repeated pauses do not restart it.
     */
    private void playMuteSound(){
        if (mediaPlayer==null){
            mediaPlayer = MediaPlayer.create(NaviActivity.this,R.raw.mute);
            mediaPlayer.setLooping(true);
        }
        if (!mediaPlayer.isPlaying()){
            mediaPlayer.setVolume(0.1f,0.1f);
            mediaPlayer.start();
        }
    }

    /**
     * Stops and releases the player, then drops it, so the next playMuteSound builds a new one.
     */
    private void stopMuteSound(){
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    private void startCaptureThread(){
        if (captureThread==null){
            captureThread = new CaptureThread();
        }
        // The flag is set before start, so the loop does not exit at once.
        captureRunning.set(true);
        captureThread.start();
    }

    /**
     * Requires the thread to have been started. Clearing the flag lets the loop end, and join then
     * waits up to one 2000 ms sleep.
     */
    private void stopCaptureThread(){
        captureRunning.set(false);
        try {
            captureThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * While captureRunning is set, it posts one ScreenMirror capture into hudImage every 2000 ms.
     * The capture runs on the UI thread because it writes to a view.
     */
    class CaptureThread extends Thread{
        @Override
        public void run() {
            super.run();
            while (captureRunning.get()){
                if (mapView!=null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ScreenMirror.getInstance().captureImageTo(hudImage);
                        }
                    });
                }else {
                    LogUtils.i("xhd","is captuer null");
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
