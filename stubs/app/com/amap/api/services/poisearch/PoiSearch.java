// Stand-in for AMap's PoiSearch (the real SDK does not run under Robolectric): answers on the main looper with five places named after the keyword, spread within the bound (or 3 km) around the bound's centre or the query's location; without a centre it finds nothing.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Locale;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        final String keyword;
        final String type;
        final String city;
        LatLonPoint location;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        /** The searcher's position, from which distances are measured. */
        public void setLocation(LatLonPoint location) {
            this.location = location;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        /** radius in metres. */
        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        final ArrayList<PoiItem> pois = new ArrayList<>();
        String keyword = query.keyword == null ? "" : query.keyword.trim();
        LatLonPoint c = bound != null ? bound.center : query.location;
        double reach = bound != null ? bound.radius : 3000;
        // AMap's search asks its servers, and searches by city when there is no bound; here no
        // request is made and city is never read. A missing centre or a blank keyword gives an
        // empty list that is still reported as a success. Otherwise five places are made up from
        // the keyword's hash and the centre.
        for (int i = 0; c != null && !keyword.isEmpty() && i < 5; i++) {
            double d = reach * (i + 1) / 6, bearing = Math.toRadians((keyword.hashCode() & 0x7fffffff) % 360 + 72 * i);
            LatLonPoint p = new LatLonPoint(c.getLatitude() + d * Math.cos(bearing) / 111320.0,
                    c.getLongitude() + d * Math.sin(bearing) / (111320.0 * Math.cos(Math.toRadians(c.getLatitude()))));
            PoiItem item = new PoiItem(String.format(Locale.US, "poi%08x%d", keyword.hashCode(), i), p, keyword + " " + (i + 1),
                    String.format(Locale.US, "at %.5f,%.5f", p.getLatitude(), p.getLongitude()));
            item.setTypeDes(query.type == null ? "" : query.type);
            item.setDistance((int) Math.round(d));
            pois.add(item);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPoiSearched(new PoiResult(query, pois), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
