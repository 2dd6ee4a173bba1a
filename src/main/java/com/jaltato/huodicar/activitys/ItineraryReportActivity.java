/*
 * Lists the device's trips and opens a trip's detail map on tap. onCreate builds the title bar and
 * a UILoader whose content is the trip RecyclerView. loadTrips fetches trips for
 * app.session.deviceId and moves the loader through its loading, error, empty or success states.
 * When the first trip's plate text is empty or short, two chains of reverse geocoding fill address
 * text into every record, one record at a time, before the list is shown. A tapped row copies its
 * coordinates, times and text into app.tripInfo for ItineraryDetailsActivity, and onResume sends
 * the user to login or device binding when those checks fail.
 */
package com.jaltato.huodicar.activitys;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.adapter.ItineraryListAdapter;
import com.jaltato.huodicar.bean.TripSummary;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.utils.DensityUtils;
import com.jaltato.huodicar.utils.DateFormatUtils;
import com.jaltato.huodicar.views.UILoader;

import java.util.ArrayList;
import java.util.List;

public class ItineraryReportActivity extends BaseActivity {

    /**
     * Sent to searchTripTrack as the trip id and page size; nothing here changes them.
     */
    private int tripId = 0;
    private int pageSize = 1000;
    private HttpManager apiClient;
    /**
     * Trips from the server, appended on each success and shared by both geocoding listeners, the
     * adapter and the row click handler, whose positions index into it.
     */
    private List<TripSummary> records = new ArrayList<>();

    private UILoader loader;
    private FrameLayout container;
    private ItineraryListAdapter adapter;
    private float totalDistance = 0;
    /**
     * Running sum of each trip's parsed end time minus its start time, added up in loadTrips'
     * success callback.
     */
    private long totalDuration = 0;
    private RecyclerView recyclerView;

    /**
     * Builds the loader's content: the list with 5 dp above and below and 8 dp beside each row, a
     * vertical LinearLayoutManager and a new ItineraryListAdapter stored in adapter.
     */
    private View createListView(ViewGroup parent) {
        View view = LayoutInflater.from(ItineraryReportActivity.this).inflate(R.layout.itinerary_list_layout,parent,false);
        recyclerView= view.findViewById(R.id.itinerary_list);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.top = (int) DensityUtils.dip2px(view.getContext(), 5);
                outRect.bottom = (int) DensityUtils.dip2px(view.getContext(), 5);
                outRect.left = (int) DensityUtils.dip2px(view.getContext(), 8);
                outRect.right = (int) DensityUtils.dip2px(view.getContext(), 8);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ItineraryListAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }
    private float calculateDistance(LatLng point1, LatLng point2) {
        return AMapUtils.calculateLineDistance(point1, point2);
    }
    /**
     * Current position in records for each geocoding chain; each index advances after every
     * callback, whether the lookup succeeded or not.
     */
    private int startAddressIndex = 0;
    private int endAddressIndex = 0;
    /**
     * Despite the name, this listener starts from a record's start coordinates and writes the
     * start address (plate); startAddressListener does the same for the end address (driver). Each
     * callback asks for the next record, so lookups run one after another.
     */
    private GeocodeSearch.OnGeocodeSearchListener endAddressListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            // 1000 is AMap's success code. On any other code, or when no formatted address comes
            // back, the record keeps its old text but the chain still moves on.
            if (rCode == 1000) {
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                    // A trailing space is added and the cut is limited to the length so it never
                    // runs past the end; the first three characters of the formatted address are dropped.
                    String eaddress = regeocodeResult.getRegeocodeAddress().getFormatAddress() + " ";
                    if (endAddressIndex < records.size()) {
                        records.get(endAddressIndex).setPlate(eaddress.substring(Math.min(3, eaddress.length())));
                    }
                }
            }
            // Advancing before the next request means a failed record is skipped, not retried.
            // Example with two records: the callback for record 0 sets the index to 1 and asks for
            // record 1; the next callback sets it to 2 and sends nothing more.
            endAddressIndex++;
            if (endAddressIndex < records.size()) {
                app.reverseGeocode(ItineraryReportActivity.this,
                        records.get(endAddressIndex).getStartLat(),
                        records.get(endAddressIndex).getStartLng(),
                        endAddressListener
                );
            }
            // Both chains run at the same time; the list is shown once both reach records.size(),
            // whichever finishes second.
            if (startAddressIndex >= records.size() && endAddressIndex >= records.size()) { // 所有地址解析完成，刷新页面
                adapter.setData(records);
                loader.setStatus(UILoader.UIStatus.SUCCESS, ItineraryReportActivity.this);
            }
        }
    };

    private GeocodeSearch.OnGeocodeSearchListener startAddressListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            // Mirrors endAddressListener, but the chain reads each record's end coordinates and
            // writes the result with setDriver.
            if (rCode == 1000) {
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                    String saddress = regeocodeResult.getRegeocodeAddress().getFormatAddress() + " ";
                    if (startAddressIndex < records.size()) {
                        records.get(startAddressIndex).setDriver(saddress.substring(Math.min(3, saddress.length())));
                    }
                }
            }

            // Same step as the other chain: advance, request the next record, and show the list
            // once both chains are past the last record.
            startAddressIndex++;
            if (startAddressIndex < records.size()) {
                app.reverseGeocode(ItineraryReportActivity.this,
                        records.get(startAddressIndex).getEndLat(),
                        records.get(startAddressIndex).getEndLng(),
                        startAddressListener
                );
            }
            if (startAddressIndex >= records.size() && endAddressIndex >= records.size()) { // 所有地址解析完成，刷新页面
                adapter.setData(records);
                loader.setStatus(UILoader.UIStatus.SUCCESS, ItineraryReportActivity.this);
            }
        }
    };

    /**
     * Puts the loader in its loading state, then requests trips. The click listener is attached to
     * adapter at the end, so createListView must already have created adapter.
     */
    private void loadTrips() {
        loader.setStatus(UILoader.UIStatus.LOADING, this);

        apiClient.searchTripTrack(
                app.session.deviceId,
                tripId,
                pageSize,
                new HttpResultListener.HttpSearchTripTrackListener() {
                    @Override
                    public void fail(String err) {
                        if (loader != null) {
                            loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, ItineraryReportActivity.this);
                        }
                    }

                    @Override
                    public void success(List<TripSummary> trips) {
                        // New trips are added to whatever records already holds.
                        records.addAll(trips);
                        if (adapter != null) {
                            //开始逆编码
                            startAddressIndex = 0;
                            endAddressIndex = 0;

                            // The first record's plate decides for the whole list. If it is empty
                            // or has six characters or fewer, both chains start on record 0; if it
                            // is longer, the list is shown as it is. Example: a 5-character plate
                            // starts geocoding, a 12-character plate skips it.
                            String saddress = records.get(0).getPlate();
                            if (TextUtils.isEmpty(saddress) || saddress.length() <= 6) {
                                app.reverseGeocode(ItineraryReportActivity.this, records.get(0).getStartLat(),records.get(0).getStartLng(), endAddressListener);
                                app.reverseGeocode(ItineraryReportActivity.this, records.get(0).getEndLat(), records.get(0).getEndLng(), startAddressListener);
                            } else {
                                adapter.setData(records);
                                loader.setStatus(UILoader.UIStatus.SUCCESS,ItineraryReportActivity.this);
                            }
                        }
                        // 累计行程时长
                        for (TripSummary trip : records) {
                            // getCompany is read as the end time and getPhone as the start time,
                            // the same fields the click handler stores as the trip's end and
                            // start.
                            totalDuration += DateFormatUtils.parseDateTimeToMillis(trip.getCompany()) - DateFormatUtils.parseDateTimeToMillis(trip.getPhone());
                        }
                    }

                    @Override
                    public void emptyData() {
                        // No trips: the loader shows its empty state and no lookups start.
                        loader.setStatus(UILoader.UIStatus.EMPTY_DATA, ItineraryReportActivity.this);
                    }
                });


        adapter.setOnItemClickListener(new ItineraryListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // position indexes records directly, so the adapter's rows must stay in the same
                // order as records.
                TripSummary tripSummary = records.get(position);
                app.tripInfo.startlat = tripSummary.getStartLat();
                app.tripInfo.startlng = tripSummary.getStartLng();
                app.tripInfo.endlat = tripSummary.getEndLat();
                app.tripInfo.endlng = tripSummary.getEndLng();
                app.tripInfo.distance = tripSummary.getDistance();
                // Replacing T with a space gives the date-time form that parseDateTimeToMillis
                // reads below and that ItineraryDetailsActivity passes to its track query.
                app.tripInfo.startTime = tripSummary.getPhone().replace("T", " ");
                app.tripInfo.endTime = tripSummary.getCompany().replace("T", " ");
                app.tripInfo.plate = tripSummary.getPlate();
                app.tripInfo.driver = tripSummary.getDriver();

                // 计算距行程开始的秒数
                long current_time = System.currentTimeMillis();
                long start_time = DateFormatUtils.parseDateTimeToMillis(app.tripInfo.startTime);
                long seconds = (current_time - start_time)/1000;

                // ItineraryDetailsActivity reads app.tripInfo in onCreate, so every field is set
                // before it starts.
                startActivity(new Intent(ItineraryReportActivity.this, ItineraryDetailsActivity.class));
            }
        });
    }

    /**
     * Sets the title, a history-track button that opens LocusActivity in a new task, and the close
     * icon. It then replaces the container's children with the UILoader, whose content view comes
     * from createListView.
     */
    private void initViews(){

        TextView title = findViewById(R.id.title_white_bar);
        title.setText("行程报告");

        TextView reBtn = findViewById(R.id.title_re_btn);
        reBtn.setText("历史轨迹");
        reBtn.setVisibility(View.VISIBLE);
        reBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ItineraryReportActivity.this, LocusActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.close);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        container = (FrameLayout) findViewById(R.id.itinerary_content_container);
        loader = new UILoader(this) {
            @Override
            protected View createContentView(ViewGroup parent) {
                return createListView(parent);
            }
        };
        container.removeAllViews();
        container.addView(loader);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_itinerary_report);

        ImmersionBar.with(this)
                .init();

        apiClient = HttpManager.getInstance(this);
        initViews();
        loadTrips();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These checks run on every return to the screen, not only on creation. A failed login
        // restore opens GuideLoginActivity and a device that is not connected opens
        // BindingDeviceActivity, each time with a toast and finishing this screen.
        if (!app.restoreLoginState()) {
            Toast.makeText(ItineraryReportActivity.this, "请先登录", Toast.LENGTH_SHORT).show();

            startActivity(new Intent(ItineraryReportActivity.this,GuideLoginActivity.class));
            finish();

        }
        if (!app.session.connected) {
            Toast.makeText(ItineraryReportActivity.this, "请先绑定设备", Toast.LENGTH_SHORT).show();

            startActivity(new Intent(ItineraryReportActivity.this,BindingDeviceActivity.class));
            finish();
        }

    }

}
