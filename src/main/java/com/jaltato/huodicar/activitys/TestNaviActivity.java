/*
 * Shows the AMap navigation view and drives it through navigation listener callbacks. onCreate
 * takes the AMapNavi singleton, forwards the lifecycle to the view and registers this activity as
 * the listener. Once the engine reports initialization, a ride route is requested with fixed
 * arguments, and a successful calculation starts emulated navigation. Most callbacks are empty;
 * only the route-result and navigation-info callbacks act.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.utils.MapNaviHelper;

public class TestNaviActivity extends AppCompatActivity implements AMapNaviListener {
    /**
     * Navigation view from the layout; the activity must forward its lifecycle calls to it.
     */
    protected AMapNaviView naviView;
    // 定义AMapNavi类，单例
    protected AMapNavi navi;

    /**
     * Reads the view's current options, changes them and writes them back with setViewOptions; the
     * changes take effect only through that write. naviView and navi must already be set, which
     * happens in onCreate.
     */
    private void configureNaviView() {
        // 获取导航视图的设置选项
        AMapNaviViewOptions options = naviView.getViewOptions();

        // 自动绘制路线
        options.setAutoDrawRoute(true);

        // 走过的路线自动置灰
        options.setAfterRouteAutoGray(true);

        // 不自动显示全览
        options.setAutoDisplayOverview(false);

        // 开启导航界面的自动夜间模式
        options.setAutoNaviViewNightMode(true);

        // 开启自动锁车
        options.setAutoLockCar(true);

        // 显示车道信息
        options.setLaneInfoShow(true);

        // 开启传感器
        options.setSensorEnable(true);

        // 不显示导航界面的设置按钮
        options.setSettingMenuEnabled(false);

        // 显示导航界面布局
        options.setLayoutVisible(true);

        // 显示路况
        options.setTrafficLine(true);

        // 将设置好的选项应用到导航视图
        naviView.setViewOptions(options);

        // 设置导航视角模式
        naviView.setNaviMode(0);

        // 开启多路线导航
        navi.setMultipleRouteNaviMode(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局文件
        setContentView(R.layout.activity_test_navi);
        // 初始化导航实例
        navi = AMapNavi.getInstance(getApplicationContext());

        // 获取导航视图
        naviView = findViewById(R.id.mapnaviview);
        // The view needs savedInstanceState through its own onCreate before use; onDestroy below
        // forwards the matching call.
        naviView.onCreate(savedInstanceState);

        // 注册导航监听器，回调自身方法
        navi.addAMapNaviListener(this);
    }

    @Override
    public void onInitNaviSuccess() {
        // 初始化成功后进行路径计算
      MapNaviHelper.getInstance(this).calculateRideRoute(null, 22.565034,113.865113, navi);
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
        // 路径计算成功后开始导航
        AMapNavi.getInstance(this).startNavi(NaviType.EMULATOR);
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        // Logs only the turn icon type of each update.
        Log.i("navi", "onNaviInfoUpdate------icon = " + naviInfo.getIconType());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        naviView.onDestroy();
    }

    /**
     * An initialization failure is ignored, so no route is requested and the view stays without
     * one.
     */
    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onGetNavigationText(int i, String s) {

    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    /**
     * Route failures in both overloads are ignored and nothing is retried.
     */
    @Override
    public void onCalculateRouteFailure(int i) {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {

    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {

    }

    @Override
    public void hideModeCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {

    }

    @Override
    public void hideLaneInfo() {

    }

    /**
     * Only the AMapCalcRouteResult overload starts navigation; this int-array overload does
     * nothing.
     */
    @Override
    public void onCalculateRouteSuccess(int[] ints) {

    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {

    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {

    }

    @Override
    public void onGpsSignalWeak(boolean b) {

    }

    @Override
    public void onPlayRing(int i) {
    }
    @Override
    public void notifyParallelRoad(int i) {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

}
