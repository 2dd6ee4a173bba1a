/*
 * Lets the user place a circular fence on an AMap map, choose its radius and name, and submit it
 * through HttpManager.addFence. onCreate reads the intent; in "modify" mode it also loads the
 * stored id, centre, radius and validity, and turns off autoLocate. The centre (latitude,
 * longitude) and radius are shared by four paths: the location callback, marker dragging, the
 * radius menu and the request builder. A location fix or a finished drag starts a reverse geocode,
 * and onRegeocodeSearched shows the address, redraws the marker and circle, and turns autoLocate
 * back on. Saving builds a TerminalInfo and posts it; success() sets a result code and finishes.
 */
package com.jaltato.huodicar.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.Coordinate;
import com.jaltato.huodicar.bean.DeviceGroup;
import com.jaltato.huodicar.bean.FenceConfig;
import com.jaltato.huodicar.bean.TerminalInfo;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;

public class AddSafeAreaActivity extends BaseActivity implements HttpResultListener.HttpAddFenceListener,
        AMap.OnMyLocationChangeListener, GeocodeSearch.OnGeocodeSearchListener{
    private ImageView settingButton;
    /**
     * Fence radius in metres, used both for the drawn circle and for FenceConfig. It starts at 5,
     * the menu sets 100, 50, 10 or 5, and modify mode reads the "radius" extra with a default of
     * 100.
     */
    private double radius = 5.0;
    /**
     * Latitude and longitude are -1 until a location fix, a marker drag or the modify extras set
     * them. buildFenceRequest sends whatever values they hold at save time.
     */
    private double longitude = -1.0;
    private double latitude = -1.0;
    /**
     * This field and the fixed values below it go into every TerminalInfo unchanged. The field is
     * separate from the name typed by the user, which buildFenceRequest receives as a parameter of
     * the same name.
     */
    private String fenceName = "入围栏";
    private String shapeName = "多边形";
    private int fenceType = 3;
    /**
     * In add mode valid and fenceId stay false and 0; modify mode overwrites them from the
     * "isValid" and "id" extras.
     */
    private boolean valid = false;
    private int fenceId = 0;
    private String deviceLabel = "设备号";
    private String includeLabel = "包含";
    private String emptyText = "";

    private HttpManager httpManager;
    private TerminalInfo fenceRequest;
    private EditText nameInput;
    private Button saveButton;
    private TextView addressView;

    private MapView mapView;
    private AMap aMap;
    private MyLocationStyle locationStyle;
    private GeocodeSearch geocodeSearch;
    private Circle fenceCircle;
    private Marker fenceMarker;
    /**
     * While true, every location fix recentres the fence on the device. Modify mode starts it
     * false so the saved centre is not overwritten.
     */
    private boolean autoLocate = true;

    /**
     * Result codes passed to setResult in success(), chosen by the action extra.
     */
    public static final int RESULT_ADDED = 3;
    public static final int RESULT_MODIFIED = 4;
    private Intent intent;
    /**
     * Either "modify" or "addSafeArea" as read in onCreate; it selects the titles, the prefill
     * behaviour and the result code.
     */
    private String action;

    /**
     * When a drag starts, the circle is removed and the info window hidden. When the drag ends,
     * the new position becomes the centre, the circle is redrawn and a reverse geocode is started,
     * whose result redraws the marker and circle again.
     */
    private AMap.OnMarkerDragListener markerDragListener = new AMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragEnd(Marker arg0) {
            LatLng latLng = arg0.getPosition();
            latitude = latLng.latitude;
            longitude = latLng.longitude;
            arg0.showInfoWindow();
            if (fenceCircle != null){
                fenceCircle.remove();
            }
            fenceCircle = aMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .strokeColor(Color.argb(255, 105, 196, 249))
                    .fillColor(Color.argb(127, 105, 196, 249))
                    .strokeWidth(1));

            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            // Radius 0 with map coordinates. The result arrives in onRegeocodeSearched, which
            // redraws the marker and circle at this same point.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 0, GeocodeSearch.AMAP);
            // If the geocode does not succeed, the circle drawn above stays and the address text
            // is left as it was.
            geocodeSearch.getFromLocationAsyn(query);
        }

        @Override
        public void onMarkerDrag(Marker arg0) {

        }

        @Override
        public void onMarkerDragStart(Marker arg0) {
            if (fenceCircle != null){
                fenceCircle.remove();

            }
            arg0.hideInfoWindow();
        }
    };

    /**
     * Draws the fence at the current centre and radius. It first removes any earlier circle and
     * marker, so at most one of each is ever on the map. It is called by modify-mode init and by
     * each radius menu choice.
     */
    private void drawFence(){
        LatLng latLng = new LatLng(latitude, longitude);

        if (fenceCircle != null){
            fenceCircle.remove();

        }
        fenceCircle = aMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(radius)
                .strokeColor(Color.argb(255, 105, 196, 249))
                .fillColor(Color.argb(127, 105, 196, 249))
                .strokeWidth(1));

        if (fenceMarker != null){
            fenceMarker.remove();
        }
        fenceMarker = aMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title("半径"+radius+"米内")
                .draggable(true));
        fenceMarker.showInfoWindow();
    }

    private void bindListeners(){
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so a name made only of spaces counts as empty and stops the
                // save.
                String fenceName = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(fenceName)){
                    Toast.makeText(AddSafeAreaActivity.this, "安全区域名字不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Saving needs a bound device. Without one the user is sent to the binding screen
                // and this screen stays open.
                if (TextUtils.isEmpty(app.session.deviceId)){
                    Toast.makeText(AddSafeAreaActivity.this, "请先绑定设备", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(AddSafeAreaActivity.this, BindingDeviceActivity.class));
                    return;
                }

                // Must run before addFence, because it replaces fenceRequest with one built from
                // the current centre, radius and typed name.
                buildFenceRequest(fenceName);

                // The outcome comes back through success() or fail().
                httpManager.addFence(fenceRequest, AddSafeAreaActivity.this);
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingMenu(settingButton);
            }
        });
    }

    /**
     * Builds the request from the current state. The config holds the radius and a single
     * coordinate, with longitude first. There is one device group with the fixed labels, and the
     * target list holds only the session's device id. this.fenceName is the fixed field and
     * fenceName is the typed name; both are passed.
     */
    private void buildFenceRequest(String fenceName){
        FenceConfig fenceConfig = new FenceConfig(new String[]{}, radius, new Coordinate[]{new Coordinate(longitude, latitude)});
        DeviceGroup[] deviceGroups = new DeviceGroup[1];
        DeviceGroup deviceGroup = new DeviceGroup(deviceLabel, includeLabel, emptyText, new String[]{});
        deviceGroups[0] = deviceGroup;
        fenceRequest = new TerminalInfo(this.fenceName, shapeName, fenceName, fenceType, valid, fenceId, fenceConfig, deviceGroups, new String[]{app.session.deviceId});
    }

    /**
     * Needs aMap, intent, action, nameInput and addressView to be set already, which is why
     * onCreate calls it last.
     */
    private void initMap(){
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(1);
        // The accuracy ring around the own-location dot is drawn with no visible stroke or fill.
        locationStyle.strokeColor(Color.TRANSPARENT);
        locationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        locationStyle.strokeWidth(1);
        aMap.setMyLocationStyle(locationStyle);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);

        // Prefills the name and address from the extras the caller passed, which matters in modify
        // mode.
        nameInput.setText(intent.getStringExtra("fenceName"));
        addressView.setText(intent.getStringExtra("address"));

        // Both listeners are removed again in onDestroy.
        aMap.setOnMyLocationChangeListener(this);
        aMap.setOnMarkerDragListener(markerDragListener);
        try {
            geocodeSearch = new GeocodeSearch(this);
            // This activity receives both geocode callbacks, but only reverse queries are ever
            // issued.
            geocodeSearch.setOnGeocodeSearchListener(this);
        }catch (Exception e){
        }
        // In modify mode the stored fence is drawn right away. autoLocate stays false, so location
        // fixes leave the stored centre where it is.
        if (action.equals("modify")){
            drawFence();
            autoLocate = false;
        }
    }

    /**
     * Looks up the views. The title and the save button text depend on whether action is "modify".
     */
    private void initViews(){
        ImageView close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleBar = findViewById(R.id.title_white_bar);
        titleBar.setText(action.equals("modify")?"修改安全区域":"添加安全区域");
        nameInput = (EditText) findViewById(R.id.input_safe_area_name);
        addressView = (TextView) findViewById(R.id.address_safe_area);

        mapView = (MapView)findViewById(R.id.safe_area_map_view);
        saveButton = (Button) findViewById(R.id.add_safe_area);
        String buttonText = action.equals("modify")?"修改安全区域":"保存安全区域";
        saveButton.setText(buttonText);
        settingButton = (ImageView) findViewById(R.id.setting);
        settingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each menu item sets a fixed radius and redraws the fence at the current centre; any other id
     * is ignored. For example, choosing the 100 item sets radius to 100, and the next save sends
     * 100.
     */
    private void showSettingMenu(View v){
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.safe_area_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.safe_area_hundred:
                        radius = 100;
                        drawFence();
                        break;
                    case R.id.fifty:
                        radius = 50;
                        drawFence();
                        break;
                    case R.id.ten:
                        radius = 10;
                        drawFence();
                        break;
                    case R.id.five:
                        radius = 5;
                        drawFence();
                        break;
                        default:break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Modify-mode extras are read before initViews and initMap, because both depend on action
        // and the stored centre.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_safe_area);
        httpManager = HttpManager.getInstance(this);

        intent = getIntent();
        if (intent!=null){
            action = intent.getStringExtra("action");
            if (action.equals("modify")){
                // autoLocate is turned off so the first location fix does not replace the stored
                // centre. Missing extras fall back to -1 for latitude and longitude, 100 for
                // radius, 0 for the id and false for validity.
                autoLocate = false;
                fenceId = intent.getIntExtra("id", 0);
                latitude = intent.getDoubleExtra("lat", -1);
                longitude = intent.getDoubleExtra("lng", -1);
                radius = intent.getDoubleExtra("radius", 100);
                valid = intent.getBooleanExtra("isValid", false);

            }
        }

        initViews();
        bindListeners();

        // Each lifecycle method here forwards to the MapView, starting with onCreate before the
        // map is fetched.
        mapView.onCreate(savedInstanceState);
        if (aMap == null){
            aMap = mapView.getMap();
        }
        //接下来，调用我们初始化地图方法。
        initMap();


    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        mapView.onDestroy();
        if (fenceMarker!=null){
            fenceMarker.destroy();

        }
        aMap.removeOnMyLocationChangeListener(this);
        aMap.removeOnMarkerDragListener(markerDragListener);
    }

    @Override
    public void onMyLocationChange(Location location) {
        if (autoLocate){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 0, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        if (i == AMapException.CODE_AMAP_SUCCESS){
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                addressView.setText(regeocodeResult.getRegeocodeAddress().getFormatAddress());
                if (fenceMarker != null) {
                    fenceMarker.remove();
                }
                LatLonPoint latLonPoint = regeocodeResult.getRegeocodeQuery().getPoint();
                fenceMarker = aMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()))
                        .title("半径" + radius + "米内")
                        .draggable(true));
                fenceMarker.showInfoWindow();

                if (fenceCircle != null) {
                    fenceCircle.remove();

                }
                LatLng latLng = new LatLng(latitude, longitude);
                fenceCircle = aMap.addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(radius)
                        .strokeColor(Color.argb(255, 105, 196, 249))
                        .fillColor(Color.argb(127, 105, 196, 249))
                        .strokeWidth(1));

                // From here on, location fixes move the centre again. In modify mode this also
                // holds after the first successful drag geocode.
                autoLocate=true;
            }
        }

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
    public void success() {
        if (action.equals("modify")){
            setResult(RESULT_MODIFIED);
            Toast.makeText(this, "安全区域修改成功", Toast.LENGTH_SHORT).show();
        }else if (action.equals("addSafeArea")){
            setResult(RESULT_ADDED);
            Toast.makeText(this, "安全区域添加成功", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
