// Stand-in for AMap's GeocodeSearch (the real SDK does not run under Robolectric): answers reverse geocoding on the main looper with an address and a 1-degree-cell city code made from the query's coordinates.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
    public static final String GPS = "gps";
    public static final String AMAP = "autonavi";
    /** Answer code for a query without a point. */
    private static final int CODE_INVALID_PARAMS = 1901;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) return;
                LatLonPoint p = query.getPoint();
                if (p == null) {
                    target.onRegeocodeSearched(null, CODE_INVALID_PARAMS);
                    return;
                }
                // The AMap service looks up a real address and city code; this stub only formats
                // the point and numbers its 1-degree cell, so 39.9,116.4 gives 129*360+296 =
                // 46736.
                String address = String.format(Locale.US, "at %.5f,%.5f", p.getLatitude(), p.getLongitude());
                String cityCode = String.valueOf((int) Math.floor(p.getLatitude() + 90) * 360 + (int) Math.floor(p.getLongitude() + 180));
                target.onRegeocodeSearched(new RegeocodeResult(query, new RegeocodeAddress(address, cityCode)), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
