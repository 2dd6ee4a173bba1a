/*
 * Shows a map at zoom level 17 with zoom controls and a location button, with the compass and
 * scale bar hidden. A settings icon opens a popup fence menu whose items only show their titles in
 * a toast. The MapView's create, resume, pause, destroy and save-state calls are forwarded from
 * the activity's matching callbacks.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.MyLocationStyle;
import com.jaltato.huodicar.R;

public class PickProofSettingActivity extends BaseActivity {
    private MapView mapView;
    private AMap map;
    private UiSettings uiSettings;
    private ImageView closeButton;
    private ImageView settingButton;

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFenceMenu(settingButton);
            }
        });
    }

    private void initMapCamera() {
        // zoomTo changes only the zoom level, so the camera keeps its current target; the location
        // layer enabled next can then move the view.
        map.moveCamera(CameraUpdateFactory.zoomTo(17));

        enableMyLocation(true);

        setupUiSettings();
    }

    private void setupUiSettings() {
        uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title_white_bar)).setText("防盗设置");

        closeButton = findViewById(R.id.close);

        settingButton = findViewById(R.id.setting);
        settingButton.setVisibility(View.VISIBLE);

        mapView = (MapView) findViewById(R.id.map_view);
        map = mapView.getMap();

        initMapCamera();
    }

    /**
     * The style uses location type 1 with a 5000 ms interval, so in continuous mode the fix
     * updates every 5 seconds. Passing false hides the location layer and stops it from triggering
     * location.
     */
    private void enableMyLocation(boolean show) {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        //定位蓝点类型
        myLocationStyle.myLocationType(1);
        myLocationStyle.interval(5000);//设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
        map.setMyLocationStyle(myLocationStyle);

        map.getUiSettings().setMyLocationButtonEnabled(true);//显示默认的定位按钮
        map.setMyLocationEnabled(show);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
    }

    // 显示围栏菜单
    private void showFenceMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.fence_menu, popup.getMenu());
        // Returning false reports the item as not handled after the toast shows its title.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        popup.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickproof_setting);

        // The map is read after mapView.onCreate. The MapView lifecycle calls must follow the
        // activity's so the map renders and frees its resources.
        mapView = (MapView) findViewById(R.id.map_view);
        if (mapView != null)
            mapView.onCreate(savedInstanceState);

        initViews();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks match onCreate, which forwards to the MapView only when the layout
        // provided one.
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
