/*
 * Shows one trip's recorded route on an AMap map and replays it with a moving car marker. onCreate
 * sets up the map, the controls and the marker. queryTrack then fetches points for
 * app.session.deviceId between the start and end times held in app.tripInfo. On failure it shows a
 * toast and a dialog whose confirm button schedules a reload through the main-thread handler.
 * buildTrack converts each point with MapNaviHelper, splits the route into segments wherever
 * neighbours are more than 500 m apart, draws them, fits the camera and hands the flat points list
 * to the SmoothMoveMarker, while the play button and the marker's move listener share playState to
 * switch between playing, paused and finished.
 */
package com.jaltato.huodicar.activitys;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.ScoredItem;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.views.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class ItineraryDetailsActivity extends BaseActivity {

    /**
     * A tap moves playState from PAUSED to PLAYING and from PLAYING back to PAUSED; only the
     * marker's move listener sets FINISHED, when the car reaches the last point.
     */
    private final static int STATE_PLAYING = 0x01;
    private final static int STATE_PAUSED = 0x02;
    private final static int STATE_FINISHED = 0x03;

    /**
     * Handler message codes: MSG_RELOAD repeats queryTrack, MSG_DRAW_TRACK draws the whole points
     * list with the type 0 texture.
     */
    private final static int MSG_DRAW_TRACK = 0X03;
    private final static int MSG_RELOAD = 0X04;

    private MapView mapView;
    private AMap aMap;
    /**
     * Created in initSmoothMarker, which must run before buildTrack or the play button touch it;
     * its path is the points list handed over in buildTrack.
     */
    private SmoothMoveMarker smoothMoveMarker;
    /**
     * Holds only the line most recently added by drawTrack, since each call overwrites the
     * reference.
     */
    private Polyline polyline;
    private int playState = STATE_PAUSED;
    private Button playButton;
    private Context context;
    private CustomDialog dialog;
    /**
     * Every kept point of the current track in order, after gap and still-point filtering; it
     * feeds the camera bounds, the start and end markers and the replay path, and buildTrack
     * clears it before each rebuild.
     */
    private List<LatLng> points = new ArrayList<>();
    /**
     * Bound to the main looper, so a reload from the dialog and the drawing it leads to run on the
     * UI thread; overriding dispatchMessage routes every message straight into this switch.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            if (msg.what == MSG_RELOAD) {
                queryTrack();
            } else if (msg.what == MSG_DRAW_TRACK) {
                drawTrack(points, 0);
            }
        }

    };
    /**
     * Rebuilt from scratch by buildTrack: type 0 runs of nearby points and type 1 two-point jumps,
     * each drawn as its own polyline.
     */
    private ArrayList<TrackSegment> segments = new ArrayList<TrackSegment>();
    // 轨迹
    private void drawTrack(List<LatLng> points, int type) {
        // Type 1 segments use the ic_custtexture_gary texture and any other type uses
        // ic_custtexture_big; both lines are geodesic, 64 pixels wide, with gradient on.
        if (type == 1) {
            polyline = aMap.addPolyline(new PolylineOptions()
                    .setCustomTexture(BitmapDescriptorFactory.fromResource(R.mipmap.ic_custtexture_gary))
                    .addAll(points)
                    .geodesic(true).useGradient(true)
                    .width(64));
        } else {
            polyline = aMap.addPolyline(new PolylineOptions()
                    .setCustomTexture(BitmapDescriptorFactory.fromResource(R.mipmap.ic_custtexture_big))
                    .addAll(points)
                    .geodesic(true).useGradient(true)
                    .width(64));
        }

    }
    /**
     * Straight-line distance in metres between two points via AMapUtils; buildTrack compares it
     * with 500 to decide whether neighbours form one continuous run.
     */
    private float calculateDistance(LatLng point1, LatLng point2) {
        return AMapUtils.calculateLineDistance(point1, point2);
    }

    /**
     * Passes 0 and 8000 as the last two numeric arguments of the track query. On success
     * segmentIndex is reset and the whole track is rebuilt from the returned list.
     */
    private void queryTrack() {
        HttpManager.getInstance(context).queryVehicleTrack(app.session.deviceId, app.tripInfo.startTime, app.tripInfo.endTime, 0, 8000, new HttpResultListener.HttpQueryVehicleTrackListener() {
            @Override
            public void fail(String err) {
                Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
                showErrorDialog(err);
            }

            @Override
            public void success(List<ScoredItem> trails, int trail_total) {
                segmentIndex = 0;
                buildTrack(trails, trail_total);

            }
        });
    }

    private int segmentIndex = 0; // 路段索引
    /**
     * Counts consecutive points whose score is 0 or less; a positive score resets it, and as a
     * field its value carries over from one buildTrack call to the next.
     */
    public int stillCount = 0;
    /**
     * Example: A (score 5), then B, C, D (score 0) close together, then E 800 m past D, then F
     * (score 5) near E. A opens a type 0 segment; B and C are dropped and D, the third still
     * point, is kept; E makes a type 1 segment [D, E]; F opens a new type 0 segment seeded with E.
     * The points list ends as A, D, E, F.
     */
    private void buildTrack(List<ScoredItem> trails, int trail_total) {
        points.clear();
        segments.clear();
        ScoredItem last_item = null;
        // distance stays 0 for the first item, so it always takes the continuous branch, and
        // last_item is set whenever the gap branch runs.
        float distance = 0.0f;
        for (int i = 0; i < trails.size(); i++) {
            ScoredItem item = trails.get(i);
            if (i >= 1) {
                last_item = trails.get(i - 1);
                // The constructor gets latitude first and longitude second, and every point built
                // here uses that same order, so distances and drawn points stay consistent with
                // each other.
                LatLng point1 = new LatLng(item.getLatitude(), item.getLongitude());
                // Both neighbours are converted before measuring, so the 500 m test uses the same
                // coordinates that get drawn.
                point1 = MapNaviHelper.getInstance(ItineraryDetailsActivity.this).convertToGps(point1);
                LatLng point2 = new LatLng(last_item.getLatitude(), last_item.getLongitude());
                point2 = MapNaviHelper.getInstance(ItineraryDetailsActivity.this).convertToGps(point2);
                distance = calculateDistance(point1, point2);
            }
            LogUtils.log("xhd", "------gps_distance-----," + distance);
            if (distance <= 500) { // 两个点间距不超过500米，认为是连续轨迹
                // After a jump, the new continuous segment starts with the previous point so its
                // line joins the end of the jump line without a gap.
                if (segments.size() >= 1 && segments.get(segments.size() - 1).type == 1) { // 如果上一段是非连续的，记下上一段的终点
                    TrackSegment secment = new TrackSegment(0, new ArrayList<LatLng>());
                    secment.points.add(MapNaviHelper.getInstance(ItineraryDetailsActivity.this).convertToGps(new LatLng(last_item.getLatitude(), last_item.getLongitude())));
                    segments.add(secment);
                } else if (segments.size() < 1) {
                    TrackSegment secment = new TrackSegment(0, new ArrayList<LatLng>());
                    segments.add(secment);
                }
                // Only points with a positive score extend the track directly; the others count as
                // stationary.
                if (item.getScore() > 0) {
                    // 计算gps坐标
                    LatLng point = new LatLng(item.getLatitude(), item.getLongitude());
                    point = MapNaviHelper.getInstance(ItineraryDetailsActivity.this).convertToGps(point);
                    stillCount = 0;
                    segments.get(segments.size() - 1).points.add(point);
                    points.add(point);
                }  else { // 静止点计数
                    stillCount++;
                    // Of a run of stationary points only the third is kept; the first two and any
                    // after the third are skipped until a positive score resets the count.
                    if (stillCount == 3) { // 第3个连续静止点仍加入轨迹
                        LatLng point = new LatLng(item.getLatitude(), item.getLongitude());
                        point = MapNaviHelper.getInstance(ItineraryDetailsActivity.this).convertToGps(point);
                        segments.get(segments.size() - 1).points.add(point);
                        points.add(point);
                    }
                }
            } else { // 大于500米，认为是非连续轨迹
                // A jump becomes its own two-point type 1 segment from the previous point to this
                // one. Only the current point is appended to points, and stillCount is left
                // unchanged.
                TrackSegment secment = new TrackSegment(1, new ArrayList<LatLng>());
                LatLng point = new LatLng(item.getLatitude(), item.getLongitude());
                point = MapNaviHelper.getInstance(ItineraryDetailsActivity.this).convertToGps(point);
                LatLng last_point = MapNaviHelper.getInstance(ItineraryDetailsActivity.this).convertToGps(new LatLng(last_item.getLatitude(), last_item.getLongitude()));
                secment.points.add(last_point);
                secment.points.add(point);
                segments.add(secment);
                points.add(point);
            }
        }

        // Removes the line held in polyline before the new segments are drawn.
        if (polyline != null) {
            polyline.remove();
        }
        for (TrackSegment seg : segments) {
            if (seg.points != null) {
                if (seg.type == 1) {
                    drawTrack(seg.points, 1);
                } else {
                    drawTrack(seg.points, 0);
                }
            }
        }

        //构建轨迹边界
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Bounds are built and the camera is animated only when at least one point was kept.
        for (int i = 0; i < points.size(); i++) {
            builder.include(points.get(i));
        }
        if (!points.isEmpty()) {
            LatLngBounds bounds= builder.build();
            // bounds为构建的轨迹边界，第二个参数为轨迹显示区域相对于地图view四个边的间距，单位是像素
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        }

        // With two or more points, the last one gets the end marker, the first one gets the origin
        // marker, and the replay path is set. With one point or none, no markers are added and the
        // marker has no path.
        if (points.size() > 1) {
            aMap.addMarker(new MarkerOptions().position(points.get(points.size()-1)).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_end))));
            aMap.addMarker(new MarkerOptions().position(points.get(0)).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_origin))));
            smoothMoveMarker.setPoints(points);
        }
    }

    /**
     * Gets the map once the MapView has been created, because onCreate calls mapView.onCreate
     * first, and starts at zoom level 12.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(12f));

    }

    /**
     * Sets up the replay marker with the car icon and a total duration of 40. Its listener
     * receives the remaining distance to the end after each move.
     */
    private void initSmoothMarker() {
        smoothMoveMarker=new SmoothMoveMarker(aMap);
        // 设置滑动的图标
        smoothMoveMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.mipmap.ic_icon_car));

        // 设置平滑移动总时长
        smoothMoveMarker.setTotalDuration(40);

        // 设置移动的监听事件 返回距终点的距离、单位米
        smoothMoveMarker.setMoveListener(new SmoothMoveMarker.MoveListener() {
            @Override
            public void move(double distance) {

                // Zero remaining distance means the marker reached the last point; the state
                // becomes FINISHED, so the next tap rewinds instead of resuming.
                if(distance ==0){
                    playState = STATE_FINISHED;
                    playButton.setText("播放");
                }
            }
        });
    }

    /**
     * Turns off the location dot and hides the location button, zoom controls, compass and scale
     * bar, so the map shows only the route and its markers.
     */
    private void disableMapControls(){
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(false);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        aMap.getUiSettings().setZoomControlsEnabled(false);//是否显示缩放控件
        aMap.getUiSettings().setCompassEnabled(false);//是否显示指南针
        aMap.getUiSettings().setScaleControlsEnabled(false);//控制比例尺控件是否显示
    }

    /**
     * The close icon finishes the activity, and the play button drives playState and its own
     * label.
     */
    private void initViews() {

        ImageView imageView = (ImageView) findViewById(R.id.close);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv = findViewById(R.id.title_white_bar);
        tv.setText("行程详情");


        playButton = (Button) findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap while playing stops the marker where it is and relabels the button to
                // start again.
                if (playState == STATE_PLAYING) {
                    smoothMoveMarker.stopMove();
                    playState = STATE_PAUSED;
                    playButton.setText("开始");
                } else if (playState == STATE_PAUSED) {
                    // The first play (PAUSED is the initial state) starts on the path buildTrack set.
                    smoothMoveMarker.startSmoothMove();
                    playState = STATE_PLAYING;
                    playButton.setText("暂停");
                } else if (playState == STATE_FINISHED) {
                    // After a finished replay the marker is moved back to the first point and
                    // given the path again before starting, so playback runs from the beginning.
                    smoothMoveMarker.setPosition(points.get(0));
                    smoothMoveMarker.setPoints(points);
                    smoothMoveMarker.startSmoothMove();
                    playState = STATE_PLAYING;
                    playButton.setText("暂停");
                }
            }
        });
    }

    /**
     * The dialog is built once and reused. Its confirm button drops any pending reload and
     * schedules one 100 ms later, so several quick taps lead to a single queryTrack; cancel does
     * nothing.
     */
    private void showErrorDialog(String msg) {
        if (dialog == null) {
            dialog = new CustomDialog(this);
            dialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() {

                }

                @Override
                public void onConfirmClick() {
                    handler.removeMessages(MSG_RELOAD);
                    handler.sendEmptyMessageDelayed(MSG_RELOAD, 100);
                }

                @Override
                public void onTextTitleClick() {

                }
            });
        }
        dialog.setDialogTitle("提示");
        dialog.setContentText("连接服务器失败，请稍后再试");
        dialog.setConfirmText("刷新");
        dialog.setCancelText("取消");
        try {
            // Showing only when not already visible avoids stacking the dialog; any exception from
            // show is logged instead of escaping the failure callback.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            LogUtils.i("dialog", "---bt dialog erorr---" + e.getMessage());
        }
    }
    /**
     * Takes longitude first and latitude second and swaps them into LatLng's latitude-first order;
     * the marker uses the origin icon and cannot be dragged.
     */
    private void addOriginMarker(Double longitude, Double latitude){
        LatLng point = new LatLng(latitude, longitude);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(point);
        markerOptions.draggable(false);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_origin)));
        aMap.addMarker(markerOptions);
    }

    /**
     * Order matters here: mapView.onCreate runs before getMap, initMap before disableMapControls
     * and initSmoothMarker (which use aMap), and the marker exists before the track result calls
     * setPoints. The start point from app.tripInfo centres the view; buildTrack later animates the
     * camera to the track's bounds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_itinerary_details);

        ImmersionBar.with(this)
                .init();
        mapView = (MapView) findViewById(R.id.itinerary_map);
        mapView.onCreate(savedInstanceState);

        initViews();
        initMap();
        disableMapControls();
        initSmoothMarker();
        queryTrack();

        //设置画面中点位置
        LatLng startPoint = new LatLng(app.tripInfo.startlat, app.tripInfo.startlng);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(startPoint));

    }

    @Override
    public void onDestroy() {
        // Forwards the lifecycle call to the MapView, as AMap's MapView needs for onCreate,
        // onResume, onPause and onDestroy.
        super.onDestroy();
        mapView.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Leaving the screen in any way ends the activity, so coming back opens a fresh one that
        // queries the track again.
        finish();
    }



    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * One drawable piece of the route; buildTrack always gives it a new list, with two points for
     * a type 1 jump and zero or more for a continuous run.
     */
    public class TrackSegment {
        public int type = 0; // 0: 连续， 1: 非连续
        public ArrayList<LatLng> points = null;

        public TrackSegment(int type, ArrayList<LatLng> points) {
            this.type = type;
            this.points = points;
        }

    }

}
