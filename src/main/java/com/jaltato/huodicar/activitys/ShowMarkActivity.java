/*
 * onCreate reads the mode and the Tip from the intent, then sets up the MapView before initViews
 * and showMarker, because showMarker draws on the AMap taken from that view. The address label,
 * the marker and the navigate button all depend on the Tip. Without a Tip or its point, the map
 * stays unmarked and the button does nothing. The lifecycle overrides forward each activity state
 * to the MapView, which needs them to run and to release its resources.
 */
package com.jaltato.huodicar.activitys;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.help.Tip;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;

/**
 * Shows the car's place (the Tip in the bundle "bund", from CarConditionFragment_new's address) as a
 * marker on the map. The extras "mode" and "bund" are the ones NaviActivity reads, so the navigate
 * button hands them on unchanged to route there.
 */
public class ShowMarkActivity extends BaseActivity {

    private MapView mapView;
    private AMap aMap;
    private Tip tip;
    /**
     * -1 when the extra is absent; it is passed to NaviActivity as received.
     */
    private int mode;

    private void initViews() {
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("车辆位置");
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView addressText = findViewById(R.id.show_mark_address);
        if (tip != null) {
            addressText.setText(tip.getAddress());
        }
        findViewById(R.id.show_mark_navi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a point there are no coordinates to route to, so the click is ignored.
                if (tip == null || tip.getPoint() == null) {
                    return;
                }
                // Rebuilds a "bund" bundle around the same Tip and adds its coordinates as the
                // "lat" and "longt" extras.
                Bundle bundle = new Bundle();
                bundle.putParcelable("tip", tip);
                Intent intent = new Intent(ShowMarkActivity.this, NaviActivity.class);
                intent.putExtra("mode", mode);
                intent.putExtra("lat", tip.getPoint().getLatitude());
                intent.putExtra("longt", tip.getPoint().getLongitude());
                intent.putExtra("bund", bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds one marker with the car icon at the Tip's point. It then moves the camera instantly,
     * setting zoom level 17 first and then centring on that point.
     */
    private void showMarker() {
        if (tip == null || tip.getPoint() == null) {
            return;
        }
        LatLng position = new LatLng(tip.getPoint().getLatitude(), tip.getPoint().getLongitude());
        aMap.addMarker(new MarkerOptions().position(position).title(tip.getAddress())
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.mark_car))));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_mark);
        ImmersionBar.with(this).init();
        mode = getIntent().getIntExtra("mode", -1);
        Bundle bundle = getIntent().getBundleExtra("bund");
        if (bundle != null) {
            tip = bundle.getParcelable("tip");
        }
        mapView = findViewById(R.id.show_mark_map);
        // The MapView must get onCreate with the saved state before getMap is used on the next
        // line.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        initViews();
        showMarker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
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
    }
}
