// Stand-in for AMap's SmoothMoveMarker (the real SDK does not run under Robolectric): a marker that, once started, steps through its points on the main looper over the total duration and reports the distance left.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {
    public interface MoveListener {
        /** Distance in metres from the marker to the last point along the path; 0 at the end. */
        void move(double distance);
    }

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private BitmapDescriptor descriptor;
    private int totalDurationSeconds = 10;
    private MoveListener moveListener;
    private Marker marker;
    private int index;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            index++;
            marker.setPosition(points.get(index));
            double left = 0;
            for (int i = index; i + 1 < points.size(); i++) {
                left += AMapUtils.calculateLineDistance(points.get(i), points.get(i + 1));
            }
            if (moveListener != null) moveListener.move(left);
            if (index + 1 < points.size()) handler.postDelayed(this, stepMillis());
        }
    };

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** In seconds, for the whole path. */
    public void setTotalDuration(int seconds) {
        this.totalDurationSeconds = seconds;
    }

    public void setMoveListener(MoveListener listener) {
        this.moveListener = listener;
    }

    /** Replaces the path and puts the marker back on its first point. */
    public void setPoints(List<LatLng> newPoints) {
        handler.removeCallbacks(step);
        points.clear();
        points.addAll(newPoints);
        index = 0;
        if (!points.isEmpty()) setPosition(points.get(0));
    }

    public void setPosition(LatLng position) {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(position).icon(descriptor));
        } else {
            marker.setPosition(position);
        }
    }

    /** Moves on from the current point; does nothing without a further point. */
    public void startSmoothMove() {
        handler.removeCallbacks(step);
        if (marker != null && index + 1 < points.size()) handler.postDelayed(step, stepMillis());
    }

    public void stopMove() {
        handler.removeCallbacks(step);
    }

    /**
     * Every segment gets an equal share of the total duration, and the marker jumps straight to
     * the next point. The real SmoothMoveMarker glides the marker along the path between points.
     */
    private long stepMillis() {
        return totalDurationSeconds * 1000L / (points.size() - 1);
    }
}
