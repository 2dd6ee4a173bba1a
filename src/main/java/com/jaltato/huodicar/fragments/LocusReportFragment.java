/*
 * Shows a bound vehicle's recorded track on an AMap map and lets the user replay it with a moving
 * car marker. When the view is created, the map and the smooth-move marker are set up, and
 * queryTrack fetches the last queryDays of points. The radio group refetches for 1, 3 or 7 days,
 * or opens a time-range picker that calls queryTrackByRange. Both requests pass their results to
 * renderTrack, which splits the points into normal and break segments, draws them, fits the camera
 * and loads the replay marker. The play button then moves playState between playing, stopped and
 * ended, and a failed preset query offers a retry that reaches queryTrack again through the
 * main-thread handler.
 */
package com.jaltato.huodicar.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BaseActivity;
import com.jaltato.huodicar.bean.ScoredItem;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.LoadingView;
import com.jaltato.huodicar.views.TimeSelectionFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements OnClickListener only for the play button, which initListeners registers.
 */
public class LocusReportFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "LocusReportFragment";

    /**
     * This is the only message the handler acts on; the error dialog's confirm button posts it to
     * rerun queryTrack.
     */
    private static final int MSG_REQUERY = 0x04;
    /**
     * Per-day unit for queryRange: a preset of n days sends n times this value, so 7 days gives
     * 56000.
     */
    private static final int BASE_QUERY_RANGE = 8000;
    private View rootView = null;
    private MapView mapView;
    private AMap aMap;
    private RadioGroup timeSelector;
    private Context context;
    private Button playButton;
    private Polyline polyline;
    private List<Polyline> polylines = new ArrayList<>();
    private Marker endMarker;
    private Marker originMarker;
    private PhoneApplication application;
    /**
     * These defaults match the one-day preset, so the first queryTrack from onCreateView asks for
     * one day with range 8000.
     */
    private int queryDays = 1;
    private int queryRange = BASE_QUERY_RANGE;
    private MapNaviHelper coordinateConverter;
    /**
     * Rebuilt from scratch on each renderTrack call and read only there.
     */
    private ArrayList<RouteSegment> segments = new ArrayList<>();
    private static final int STATE_PLAYING = 1;
    private static final int STATE_STOPPED = 2;
    private static final int STATE_ENDED = 3;
    /**
     * Has the same value 3 as STATE_ENDED, so when the move listener sets it, onClick takes the
     * replay-from-start branch.
     */
    private static final int STATE_FINISHED = 3;

    private int playState = STATE_STOPPED;

    private SmoothMoveMarker smoothMoveMarker;

    private LoadingView loadingView;


    private long startTime = System.currentTimeMillis();

    /**
     * Needs rootView to be inflated already; onCreateView calls it before initListeners, which
     * uses these views.
     */
    private void findViews() {
        timeSelector = (RadioGroup) rootView.findViewById(R.id.time_selector);
        playButton = (Button) rootView.findViewById(R.id.track_play);
        loadingView = (LoadingView) rootView.findViewById(R.id.loding_c);

    }

    private CustomDialog errorDialog;

    /**
     * The dialog is created once and reused. Its confirm button clears any pending MSG_REQUERY
     * before posting a new one, so repeated taps leave a single retry 100 ms later.
     */
    private void showErrorDialog(String content) {
        if (errorDialog == null) {
            errorDialog = new CustomDialog(getActivity());
            errorDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onTextTitleClick() {

                }

                @Override
                public void onConfirmClick() {
                    handler.removeMessages(MSG_REQUERY);
                    handler.sendEmptyMessageDelayed(MSG_REQUERY, 100);
                }

                @Override
                public void onCancelClick() {

                }
            });
        }
        errorDialog.setDialogTitle("提示");
        errorDialog.setContentText("连接服务器失败，请稍后再试");
        errorDialog.setConfirmText("刷新");
        errorDialog.setCancelText("取消");
        // Any exception from show is logged and dropped instead of reaching the caller.
        try {
            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }
        } catch (Exception e1) {
            LogUtils.i("dialog", "---bt dialog erorr---" + e1.getMessage());
        }
    }

    /**
     * Type 1 (break segments) gets the gray texture and every other type the big texture. Each
     * line is kept in polylines so renderTrack can remove them all; the polyline field keeps only
     * the last one.
     */
    private void drawPolyline(List<LatLng> latLngs, int type) {
        polyline = aMap.addPolyline(new PolylineOptions().setCustomTexture(BitmapDescriptorFactory.fromResource(
                type == 1 ? R.mipmap.ic_custtexture_gary : R.mipmap.ic_custtexture_big))
                .addAll(latLngs).geodesic(true).useGradient(true).width(64));
        polylines.add(polyline);
    }

    private SimpleDateFormat dateFormat;

    /**
     * Shares dateFormat with dateDaysAgo; whichever method runs first creates it.
     */
    private String currentTimeString() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return dateFormat.format(System.currentTimeMillis());
    }

    /**
     * Returns the straight-line distance in meters; renderTrack compares it with 500 to find
     * breaks.
     */
    private float calculateDistance(LatLng positi, LatLng oldPositi) {
        return AMapUtils.calculateLineDistance(positi, oldPositi);
    }

    /**
     * 计算系统时间dayLength天之前的日期
     * @param dayLength 天数
     * @return yyyy-MM-dd HH:mm:ss 格式的日期
     */
    private String dateDaysAgo(int dayLength) {
        Calendar calendar = Calendar.getInstance();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        // Subtracts whole days and keeps the time of day, so with queryDays 3 the start is exactly
        // 72 hours before now.
        calendar.add(Calendar.DAY_OF_MONTH, -dayLength);
        Date date = calendar.getTime();
        return dateFormat.format(date);
    }

    /**
     * 自定义时间查询
     * @param start 开始时间
     * @param end 结束时间
     */
    private void queryTrackByRange(String start, String end) {
        // Does nothing when no device is bound. Unlike queryTrack, it neither locks the time
        // selector nor shows the retry dialog on failure. The range sent is ten times the current
        // queryRange, which the last preset set, so after the default one day it is 80000.
        if (application.session.bound) {
            if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
            HttpManager.getInstance(context).queryVehicleTrack(application.session.deviceId,
                    start, end, 0, queryRange * 10, new HttpResultListener.HttpQueryVehicleTrackListener() {
                        @Override
                        public void success(List<ScoredItem> scoredItems, int score) {
                            renderTrack(scoredItems, score);
                        }

                        @Override
                        public void fail(String reason) {
                            if (loadingView != null && loadingView.getVisibility() != View.GONE) {
                                loadingView.setVisibility(View.GONE);
                            }
                            Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    private void queryTrack() {
        if (application.session.bound) {
            // Locking the selector keeps another preset from starting a second request; both
            // callbacks unlock it again.
            timeSelector.setEnabled(false);
            if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
            HttpManager.getInstance(context).queryVehicleTrack(application.session.deviceId,
                    dateDaysAgo(queryDays), currentTimeString(), 0, queryRange, new HttpResultListener.HttpQueryVehicleTrackListener() {
                        @Override
                        public void success(List<ScoredItem> scoredItems, int score) {
                            renderTrack(scoredItems, score);
                            timeSelector.setEnabled(true);
                        }

                        @Override
                        public void fail(String reason) {
                            LogUtils.i(TAG, "queryVehicleTrack fail---->" + reason);
                            timeSelector.setEnabled(true);
                            if (loadingView != null && loadingView.getVisibility() != View.GONE) {
                                loadingView.setVisibility(View.GONE);
                            }
                            Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                            // Only this preset query offers the retry dialog, whose confirm posts
                            // MSG_REQUERY back to queryTrack.
                            showErrorDialog(reason);
                        }
                    });
        }
    }

    /**
     * Kept as a field, so a run of non-positive scores carries over into the next render; only a
     * positive score resets it.
     */
    public int stationaryCount = 0;
    private ArrayList<LatLng> points = new ArrayList<>();

    /**
     * Walks the items in order, compares each with the previous one after convertToGps, and builds
     * segments plus the flat points list used for bounds, markers and replay. For example, with
     * gaps of 100, 800 and 50 meters between p0..p3, it yields [normal p0,p1], [break p1,p2],
     * [normal p2,p3].
     */
    private void renderTrack(List<ScoredItem> scoredItems, int score) {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        if (scoredItems.size() == 0) {
            playButton.setText("无轨迹记录");
            playButton.setEnabled(false);
            // Old lines and markers are removed only when a polyline and both markers exist, that
            // is, after an earlier render drew them.
            if (polyline != null && endMarker != null && originMarker != null) {
                for (Polyline line : polylines) line.remove();
                polylines.clear();
                endMarker.remove();
                originMarker.remove();
            }
        }

        else {
            playButton.setEnabled(true);
            playButton.setText("开始");
            points.clear();
            segments.clear();
            ScoredItem scoredItem;
            // Starts at 0, so the first item always takes the close-point path. lastItem is still
            // null there, but it is not read, because no break segment exists yet.
            float gps_distance = 0;
            ScoredItem lastItem = null;
            for (int i = 0; i < scoredItems.size(); i++) {
                scoredItem = scoredItems.get(i);
                //计算两个位置点的距离，判断是否是断点，大于500米为断点
                if (i >= 1) {
                    lastItem = scoredItems.get(i - 1);
                    gps_distance = calculateDistance(coordinateConverter.convertToGps(new LatLng(scoredItem.getLatitude(), scoredItem.getLongitude())),
                            coordinateConverter.convertToGps(new LatLng(lastItem.getLatitude(), lastItem.getLongitude())));
                }
                LogUtils.info("xhd", "------gps_distance-----," + gps_distance);
                if (gps_distance <= 500) {
                    //上一段是断点段时，从上一个点开始新的普通数据段
                    if (segments.size() >= 1 && segments.get(segments.size() - 1).type == 1) {
                        //新的数据段
                        RouteSegment nextData = new RouteSegment(0, new ArrayList<LatLng>());
                        nextData.points.add(coordinateConverter.convertToGps(new LatLng(lastItem.getLatitude(), lastItem.getLongitude())));
                        segments.add(nextData);
                    } else if (segments.size() < 1) {
                        RouteSegment nextData = new RouteSegment(0, new ArrayList<LatLng>());
                        segments.add(nextData);
                    }
                    // Positive-score points are always kept. In a run of non-positive scores only
                    // the third is kept, and later ones are dropped until a positive score resets
                    // the count. Scores 5,0,0,0,0,7 keep the first, fourth and sixth items.
                    if (scoredItem.getScore() > 0) {
                        LatLng latLng = coordinateConverter.convertToGps(new LatLng(scoredItem.getLatitude(), scoredItem.getLongitude()));
                        stationaryCount = 0;
                        segments.get(segments.size() - 1).points.add(latLng);
                        points.add(latLng);
                    } else {
                        if (++stationaryCount == 3) {
                            //跟随点重置，需要将该点增加到画线点中
                            final LatLng latLng = coordinateConverter.convertToGps(new LatLng(scoredItem.getLatitude(), scoredItem.getLongitude()));
                            segments.get(segments.size() - 1).points.add(latLng);
                            points.add(latLng);
                        }
                    }

                } else {
                    //距离过大，用断点段连接上一个点和当前点
                    RouteSegment nextData = new RouteSegment(1, new ArrayList<LatLng>());
                    LatLng curLatlng = coordinateConverter.convertToGps(new LatLng(scoredItem.getLatitude(), scoredItem.getLongitude()));
                    LatLng lastLatLng = coordinateConverter.convertToGps(new LatLng(lastItem.getLatitude(), lastItem.getLongitude()));
                    nextData.points.add(lastLatLng);
                    nextData.points.add(curLatlng);
                    segments.add(nextData);

                    points.add(curLatlng);
                }
            }
            // Every segment drawn by drawPolyline is kept in polylines and removed on the next
            // render.
            if (endMarker != null && originMarker != null) {
                endMarker.remove();
                originMarker.remove();
            }
            for (Polyline line : polylines) line.remove();
            polylines.clear();

            // Points can be empty even with items, when every item failed the score filter and no
            // break occurred; nothing is drawn then.
            if (points.isEmpty()) {
                playButton.setText("无轨迹记录");
                playButton.setEnabled(false);
                return;
            }

            for (RouteSegment segment1 : segments) {
                if (segment1.points != null) {
                    if (segment1.type == 1) {
                        drawPolyline(segment1.points, 1);
                    } else {

                        drawPolyline(segment1.points, 0);
                    }
                }
            }
            //按全部轨迹点调整镜头范围
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            for (int i = 0; i < points.size(); i++) {
                boundsBuilder.include(points.get(i));
            }

            // An empty points list returns above, so build() and points.get(0) have data to
            // work with.
            LatLngBounds bounds = boundsBuilder.build();
            // The 100-pixel padding keeps the start and end markers inside the view.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            // The replay marker gets the same points list, and onClick's replay branch reuses it.
            smoothMoveMarker.setPoints(points);
            // getResources needs the fragment to be attached, so the markers are created only
            // while it is added.
            if (isAdded()) {
                endMarker = aMap.addMarker(new MarkerOptions()
                        .position(points.get(points.size() - 1))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_end))));
                originMarker = aMap.addMarker(new MarkerOptions()
                        .position(points.get(0))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_origin))));
            }
        }
    }

    /**
     * Keeps an existing map object. The zoom of 17 applies only until renderTrack moves the camera
     * to the track bounds.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }

        aMap.moveCamera(CameraUpdateFactory.zoomTo(17.0f));
    }

    private void initListeners() {
        timeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                playButton.setText("开始");
                playState = STATE_STOPPED;
                switch (id) {
                    case R.id.one_day:
                        queryDays = 1;
                        queryRange = queryDays * BASE_QUERY_RANGE;
                        queryTrack();
                        break;
                    case R.id.three_day:
                        queryDays = 3;
                        queryRange = queryDays * BASE_QUERY_RANGE;
                        queryTrack();
                        break;
                    case R.id.seven_day:
                        queryDays = 7;
                        queryRange = queryDays * BASE_QUERY_RANGE;
                        queryTrack();
                        break;
                    case R.id.custom:
                        // The picker is created once and reused. The isAdded check keeps a
                        // repeated selection from adding it twice, and its confirm runs the range
                        // query before dismissing.
                        if (timeSelectionFragment == null) {
                            timeSelectionFragment = new TimeSelectionFragment();
                            timeSelectionFragment.setTimeSelectorListener(new TimeSelectionFragment.TimeSelectorListener() {
                                @Override
                                public void timeSelectorOK(String start, String end) {
                                    queryTrackByRange(start, end);
                                    timeSelectionFragment.dismiss();
                                }
                            });
                        }
                        if (!timeSelectionFragment.isAdded()) {
                            timeSelectionFragment.show(getChildFragmentManager(), "time");
                        }

                        break;
                }
            }
        });

        playButton.setOnClickListener(this);
    }

    private TimeSelectionFragment timeSelectionFragment;

    /**
     * Needs aMap, so it runs after initMap. It must also run before the first render, which calls
     * setPoints.
     */
    private void initSmoothMarker() {


        smoothMoveMarker = new SmoothMoveMarker(aMap);
        smoothMoveMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.mipmap.ic_icon_car));
        // The duration covers the whole path, so longer tracks play faster.
        smoothMoveMarker.setTotalDuration(40);
        smoothMoveMarker.setMoveListener(new SmoothMoveMarker.MoveListener() {
            @Override
            public void move(double distance) {
                // A remaining distance of 0 is taken as the end of the path; the state then
                // becomes 3, the replay case.
                if (distance == 0) {
                    playState = STATE_FINISHED;
                    playButton.setText("开始");
                }
            }
        });
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;
        BaseActivity activity = (BaseActivity) ctx;
        application = (PhoneApplication) activity.getApplication();
        coordinateConverter = MapNaviHelper.getInstance(ctx.getApplicationContext());
    }

    /**
     * 播放按钮点击：播放、暂停或重新播放轨迹
     * @param v 被点击的视图
     */
    @Override
    public void onClick(View v) {
        //判断当前播放按钮状态，如果是正在播放，则暂停
        if (playState == STATE_PLAYING) {
            smoothMoveMarker.stopMove();
            playState = STATE_STOPPED;
            playButton.setText("开始");
            //如果当前是没有播放或者播放暂停状态，开始播放
        } else if (playState == STATE_STOPPED) {
            smoothMoveMarker.startSmoothMove();
            playState = STATE_PLAYING;
            playButton.setText("暂停");
            //如果当前是播放完成状态，从起点重新播放
        } else if (playState == STATE_ENDED) {
            // The marker is moved back to the first point and given the full list before
            // restarting. Only a render that found points leaves the button enabled.
            smoothMoveMarker.setPosition(points.get(0));
            smoothMoveMarker.setPoints(points);
            smoothMoveMarker.startSmoothMove();
            playState = STATE_PLAYING;
            playButton.setText("暂停");
        }
    }

    /**
     * Type 0 is a normal stretch; type 1 is a break joining two points more than 500 meters apart,
     * and it always holds exactly those two points.
     */
    public class RouteSegment {
        public int type = 0;
        public ArrayList<LatLng> points = null;

        public RouteSegment(int type, ArrayList<LatLng> points) {
            this.type = type;
            this.points = points;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: views are found before listeners are set, MapView.onCreate runs
        // before getMap, and the smooth marker exists before queryTrack's render uses it.
        rootView = LayoutInflater.from(context).inflate(R.layout.fragment_locus_report, container, false);
        findViews();
        mapView = (MapView) rootView.findViewById(R.id.navi_view);
        // AMap's MapView needs the fragment's lifecycle forwarded; onCreate here is paired with
        // the onResume, onPause and onDestroy forwarding below.
        mapView.onCreate(savedInstanceState);
        initListeners(); //初始化监听器
        initMap();
        initSmoothMarker();

        if (isAdded()) {
            queryTrack();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }

        // This is checked on every resume. While no device is bound, queryTrack also returns
        // without requesting, so the disabled label stays.
        if (!application.session.bound) {
            playButton.setText("没有绑定设备");
            playButton.setEnabled(false);
        }
    }

    /**
     * Bound to the main looper and overrides dispatchMessage directly, so only MSG_REQUERY does
     * anything and other what values are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_REQUERY:
                    queryTrack();
                    break;
            }
        }
    };
}
