/*
 * Lets the user place a circular electronic fence on an AMap map, either as a new fence or as a
 * change to one whose values come in as intent extras. The fence centre is set by location updates
 * until it is fixed, by tapping the map, or by dragging the marker. Each change redraws the circle
 * and marker through drawFence and starts a reverse geocode whose result fills the address line.
 * Saving checks the name, the bound device and the centre, builds a TerminalInfo and sends it with
 * HttpManager.addFence. The success callback sets a result code and closes the screen, and the
 * fail callback shows the message.
 */
package com.jaltato.huodicar.activitys;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.Coordinate;
import com.jaltato.huodicar.bean.DeviceGroup;
import com.jaltato.huodicar.bean.FenceConfig;
import com.jaltato.huodicar.bean.TerminalInfo;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;

public class AddFenceActivity extends BaseActivity implements HttpResultListener.HttpAddFenceListener,
        AMap.OnMyLocationChangeListener, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Result codes passed to setResult in success: 3 after adding a fence, 4 after modifying one.
     */
    public static final int RESULT_ADDED = 3;
    public static final int RESULT_MODIFIED = 4;

    private MapView mapView;
    private String action;
    private Button saveButton;
    private AMap aMap;
    private Circle circle;
    private MyLocationStyle locationStyle;
    private GeocodeSearch geocodeSearch;
    private Marker marker;
    private TextView addressText;
    private EditText fenceNameInput;
    private RadioGroup alarmGroup;
    private Intent launchIntent;
    private ImageView settingButton;

    //待提交的电子围栏信息
    private TerminalInfo fenceInfo;

    /**
     * Sent unchanged to TerminalInfo in buildFence, together with the fixed shape name below.
     */
    private int fenceType = 3;
    /**
     * Radius in metres, used both for the drawn circle and for FenceConfig; the menu replaces it
     * with one of the values from 50 to 5000, and the modify extras can set it too.
     */
    private double radius = 100;
    /**
     * -1 for both latitude and longitude marks that no centre has been chosen yet; the save
     * handler refuses to submit while both are still -1.
     */
    private double longitude = -1;
    private double latitude = -1;
    /**
     * Must match one of the two radio labels, because bindViews checks the matching button by
     * comparing this exact string.
     */
    private String alarmType = "入围栏";
    private String shapeName = "圆形";
    private boolean valid = true;
    private int fenceId = 0;
    private String deviceNumber = "设备号";
    private String containsText = "包含";
    private String emptyText = "";
    private HttpManager fenceHttp;

    @Override
    public void fail(String result) {
        Toast.makeText(AddFenceActivity.this, result, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dragging hides the old circle and info window when the drag starts; dropping the marker
     * moves the centre, redraws the fence and looks up the new address.
     */
    private AMap.OnMarkerDragListener markerDragListener = new AMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDrag(Marker marker) {

        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            LatLng latLngPoint = marker.getPosition();
            latitude = latLngPoint.latitude;
            longitude = latLngPoint.longitude;
            drawFence();
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 0, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            if (circle != null) {
                circle.remove();
            }
            marker.hideInfoWindow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fence);
        ImmersionBar.with(this).init();
        fenceHttp = HttpManager.getInstance(this);
        launchIntent = getIntent();
        // action has to be read here, before bindViews and initMap, because both call
        // action.equals.
        if (launchIntent != null) {
            action = launchIntent.getStringExtra("action");
            if ("modify".equals(action)) {
                // In modify mode the stored centre is kept, so later location updates do not move
                // the fence.
                locationFixed = true;
                fenceId = launchIntent.getIntExtra("id", 0);
                latitude = launchIntent.getDoubleExtra("lat", -1);
                longitude = launchIntent.getDoubleExtra("lng", -1);
                radius = launchIntent.getDoubleExtra("radius", 100);
                alarmType = launchIntent.getStringExtra("alarmTyp");
                valid = launchIntent.getBooleanExtra("isValid", false);
            }
        }
        // Views are looked up before listeners are attached to them, and mapView.onCreate must run
        // before getMap returns a usable map.
        bindViews();
        bindListeners();
        mapView.onCreate(savedInstanceState);
        if (aMap == null)
            aMap = mapView.getMap();
        initMap();
        setupMapClick();
    }

    /**
     * Packs the current state into the request body: FenceConfig takes an empty string array, the
     * radius and a single Coordinate built longitude first, so a centre of 31.2 N, 121.5 E becomes
     * Coordinate(121.5, 31.2). The device group uses fixed strings, and the device list holds only
     * the session's deviceId.
     */
    private void buildFence(String name) {
        FenceConfig fenceData = new FenceConfig(new String[0], radius,
                new Coordinate[] { new Coordinate(longitude, latitude) });
        DeviceGroup[] dFroms = new DeviceGroup[] { new DeviceGroup(deviceNumber, containsText, emptyText, new String[] {}) };
        fenceInfo = new TerminalInfo(alarmType, shapeName, name, fenceType, valid, fenceId, fenceData, dFroms,
                new String[] { app.session.deviceId });
    }

    private void setupMapClick() {
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLngPoint) {
                latitude = latLngPoint.latitude;
                longitude = latLngPoint.longitude;
                drawFence();
                LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
                RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 0, GeocodeSearch.AMAP);
                geocodeSearch.getFromLocationAsyn(regeocodeQuery);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AMap's MapView needs each lifecycle call passed on to it so it can pause, resume, save
        // state and release the map.
        mapView.onPause();
    }

    @Override
    public void success() {
        // Only the actions "modify" and "addFence" set a result code; with any other action the
        // screen still closes, but without one.
        if (action.equals("modify")) {
            setResult(AddFenceActivity.RESULT_MODIFIED);
            Toast.makeText(AddFenceActivity.this, "电子围栏修改成功", Toast.LENGTH_SHORT).show();
        } else if (action.equals("addFence")) {
            this.setResult(AddFenceActivity.RESULT_ADDED);
            Toast.makeText(AddFenceActivity.this, "电子围栏添加成功", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (marker != null)
            marker.destroy();
        // Removes the listeners registered in initMap so the map stops calling back into this
        // finished activity.
        aMap.removeOnMyLocationChangeListener(this);
        aMap.removeOnMarkerDragListener(markerDragListener);
    }

    /**
     * Becomes true in modify mode, and after the first reverse geocode that returns an address;
     * from then on only taps, drags or the radius menu change the fence.
     */
    private boolean locationFixed = false;

    /*
     * 定位的回调函数
     */
    @Override
    public void onMyLocationChange(Location location) {
        // Keeps following the user's position until an address has been found, so the first fix
        // places the fence automatically.
        if (!locationFixed) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            drawFence();
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 0, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        }
    }

    /**
     * Removes the old circle and marker before adding new ones, so at most one of each is on the
     * map.
     */
    private void drawFence() {
        LatLng center = new LatLng(latitude, longitude);
        if (circle != null)
            circle.remove();
        circle = aMap.addCircle(new CircleOptions().center(center).radius(radius)
                .strokeColor(Color.argb(255, 105, 196, 249)).fillColor(Color.argb(127, 105, 196, 249)).strokeWidth(1));
        if (marker != null)
            marker.remove();
        // The title shows the double radius as text, so with radius 300 it reads "半径300.0米内". The
        // draggable flag is what lets markerDragListener move the centre.
        marker = aMap.addMarker(new MarkerOptions().position(center).title("半径" + radius + "米内").draggable(true).icon(BitmapDescriptorFactory
                .fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.mark_car))));
        marker.showInfoWindow();
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Updates the address only when the search reports code 1000 and a formatted address is
        // present; otherwise the old text stays and locationFixed is left as it was.
        if (rCode == 1000 && result != null && result.getRegeocodeAddress() != null
                && result.getRegeocodeAddress().getFormatAddress() != null) {
            addressText.setText(result.getRegeocodeAddress().getFormatAddress());
            locationFixed = true;
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    private void bindListeners() {
        alarmGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                // Keeps alarmType in step with the checked radio button; any other id leaves it
                // unchanged.
                switch (id) {
                case R.id.in_fence:
                    alarmType = "入围栏";
                    break;
                case R.id.out_fence:
                    alarmType = "出围栏";
                    break;
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String name = fenceNameInput.getText().toString().trim();
                // The name is trimmed first, so input made only of spaces counts as empty.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(AddFenceActivity.this, "电子围栏名字不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // Without a bound device the user is sent to BindingDeviceActivity, and
                    // nothing is submitted.
                    if (TextUtils.isEmpty(app.session.deviceId)) {
                        Toast.makeText(AddFenceActivity.this, "请先绑定设备", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(AddFenceActivity.this, BindingDeviceActivity.class));
                    } else if (latitude == -1 && longitude == -1) {
                        Toast.makeText(AddFenceActivity.this, "请先在地图上选择围栏中心", Toast.LENGTH_SHORT).show();
                    } else {
                        // buildFence must run just before addFence, so the request uses the
                        // current name, radius, centre and alarm type.
                        buildFence(name);
                        fenceHttp.addFence(fenceInfo, AddFenceActivity.this);
                    }
                }
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showRadiusMenu(settingButton);
            }
        });
    }

    private void showRadiusMenu(View btn) {
        PopupMenu popupMenu = new PopupMenu(this, btn);
        popupMenu.getMenuInflater().inflate(R.menu.fence_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each item sets a radius in metres and redraws around the same centre; no new
                // address lookup is needed because the centre does not move.
                switch (item.getItemId()) {
                case R.id.three_hundred:
                    radius = 300;
                    drawFence();
                    break;
                case R.id.five_hundred:
                    radius = 500;
                    drawFence();
                    break;
                case R.id.safe_50_hundred:
                    radius = 50;
                    drawFence();
                    break;
                case R.id.safe_area_hundred:
                    radius = 100;
                    drawFence();
                    break;
                case R.id.safe_1000_hundred:
                    radius = 1000;
                    drawFence();
                    break;
                case R.id.safe_2000_hundred:
                    radius = 2000;
                    drawFence();
                    break;
                case R.id.safe_3000_hundred:
                    radius = 3000;
                    drawFence();
                    break;
                case R.id.safe_5000_hundred:
                    radius = 5000;
                    drawFence();
                    break;
                }
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });
        popupMenu.show();
    }

    private void initMap() {
        // Starts at zoom 18; in modify mode it is changed to 16 further down, after the stored
        // fence is drawn.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(1);
        locationStyle.strokeColor(0);
        // A zero stroke colour and a fully transparent fill hide the accuracy circle around the
        // user's location dot.
        locationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        locationStyle.strokeWidth(1);
        aMap.setMyLocationStyle(locationStyle);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        fenceNameInput.setText(launchIntent.getStringExtra("fenceName"));
        addressText.setText(launchIntent.getStringExtra("address"));
        aMap.setOnMyLocationChangeListener(this);
        aMap.setOnMarkerDragListener(markerDragListener);
        // If creating the search throws, the exception is ignored and geocodeSearch keeps its
        // earlier value.
        try {
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(this);
        } catch (Exception e) {
        }
        // Draws the fence from the centre and radius taken from the intent, since no location
        // update will move it in this mode.
        if (action.equals("modify")) {
            drawFence();
            locationFixed = true;
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        }
    }

    private void bindViews() {
        ImageView backview = (ImageView) findViewById(R.id.close);
        backview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.title_white_bar);
        // The title and the save button text both depend on whether action is "modify".
        title.setText(action.equals("modify") ? "修改电子围栏" : "添加电子围栏");
        fenceNameInput = (EditText) findViewById(R.id.input_fence_name);
        addressText = (TextView) findViewById(R.id.address_fence);
        mapView = (MapView) findViewById(R.id.fence_map_view);
        alarmGroup = (RadioGroup) findViewById(R.id.check_warning);
        saveButton = (Button) findViewById(R.id.add_fence);
        saveButton.setText(action.equals("modify") ? "修改电子围栏" : "保存电子围栏");
        settingButton = (ImageView) findViewById(R.id.setting);
        settingButton.setVisibility(View.VISIBLE);
        // In modify mode alarmType comes from the "alarmTyp" extra; a value matching neither label
        // leaves no radio button checked.
        if (alarmType.equals("入围栏"))
            alarmGroup.check(R.id.in_fence);
        else if (alarmType.equals("出围栏"))
            alarmGroup.check(R.id.out_fence);
    }

}
