// Stand-in for AMap's AMapNavi (the real SDK does not run under Robolectric): a plain engine that plans a straight route between two points and, once started, moves along it on the main looper, reporting position, guidance and arrival to its listeners.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    /** Route types reported by getCalcRouteType, with the speed the engine moves at. */
    private static final int ROUTE_WALK = 1, ROUTE_RIDE = 2;
    private static final double WALK_SPEED = 1.5, RIDE_SPEED = 5.0; // metres per second
    private static final int CODE_SUCCESS = 0, CODE_NO_POINT = 2;
    private static final long STEP_MILLIS = 1000;
    private static AMapNavi instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private final List<ParallelRoadListener> parallelRoadListeners = new ArrayList<>();
    private boolean useInnerVoice;
    private boolean multipleRouteNaviMode;
    private NaviLatLng from, to;
    private int routeType;
    private double routeLength, travelled;
    private int naviType;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            travelled = Math.min(routeLength, travelled + speed() * STEP_MILLIS / 1000.0);
            double f = routeLength == 0 ? 1 : travelled / routeLength;
            NaviLatLng at = new NaviLatLng(from.getLatitude() + f * (to.getLatitude() - from.getLatitude()),
                    from.getLongitude() + f * (to.getLongitude() - from.getLongitude()));
            int left = (int) Math.round(routeLength - travelled);
            AMapNaviLocation location = new AMapNaviLocation(at, bearing(), 0);
            NaviInfo info = new NaviInfo(NaviInfo.ICON_STRAIGHT, left, (int) Math.round(left / speed()));
            for (AMapNaviListener l : new ArrayList<>(listeners)) {
                l.onLocationChange(location);
                l.onNaviInfoUpdate(info);
            }
            if (left > 0) {
                handler.postDelayed(this, STEP_MILLIS);
                return;
            }
            for (AMapNaviListener l : new ArrayList<>(listeners)) {
                l.onArriveDestination();
                if (naviType == NaviType.EMULATOR) l.onEndEmulatorNavi();
            }
        }
    };

    private AMapNavi() {
    }

    /** The shared engine; a new one is made after destroy(). */
    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    /** The listener hears onInitNaviSuccess once it is added: the engine needs no set-up. */
    public void addAMapNaviListener(final AMapNaviListener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onInitNaviSuccess();
            }
        });
    }

    public void addParallelRoadListener(ParallelRoadListener listener) {
        if (!parallelRoadListeners.contains(listener)) parallelRoadListeners.add(listener);
    }

    /**
     * callBackText is ignored, and no guidance text is ever sent to onGetNavigationText; in the
     * AMap SDK that flag decides whether the text still reaches that callback while the built-in
     * voice speaks.
     */
    public void setUseInnerVoice(boolean useInnerVoice, boolean callBackText) {
        this.useInnerVoice = useInnerVoice;
    }

    public void setMultipleRouteNaviMode(boolean enabled) {
        this.multipleRouteNaviMode = enabled;
    }

    /** The engine follows its route, not the GPS, so this only reports success. */
    public boolean startGPS(long time, int distance) {
        return true;
    }

    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        return calculate(from, to, ROUTE_WALK);
    }

    public boolean calculateRideRoute(NaviLatLng from, NaviLatLng to) {
        return calculate(from, to, ROUTE_RIDE);
    }

    /** NaviType.GPS or NaviType.EMULATOR; false without a calculated route. */
    public boolean startNavi(final int type) {
        if (to == null) return false;
        handler.removeCallbacks(step);
        naviType = type;
        travelled = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<>(listeners)) l.onStartNavi(type);
            }
        });
        // Both NaviType values move the position along the route on a timer; in the AMap SDK only
        // EMULATOR does that, while GPS follows the device's own location.
        handler.postDelayed(step, STEP_MILLIS);
        return true;
    }

    public void stopNavi() {
        handler.removeCallbacks(step);
    }

    /** Nothing is spoken; the text is accepted. */
    public boolean playTTS(String text, boolean forcePlay) {
        return true;
    }

    public void destroy() {
        stopNavi();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        parallelRoadListeners.clear();
        synchronized (AMapNavi.class) {
            if (instance == this) instance = null;
        }
    }

    private boolean calculate(NaviLatLng start, NaviLatLng end, final int type) {
        final boolean ok = start != null && end != null;
        if (ok) {
            from = start;
            to = end;
            routeType = type;
            // The length is a straight line between the two points, not a road route as the AMap
            // planner gives, so walk and ride differ only in speed.
            routeLength = AMapUtils.calculateLineDistance(new LatLng(start.getLatitude(), start.getLongitude()),
                    new LatLng(end.getLatitude(), end.getLongitude()));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<>(listeners)) {
                    if (ok) {
                        l.onCalculateRouteSuccess(new int[]{type});
                        l.onCalculateRouteSuccess(new AMapCalcRouteResult(CODE_SUCCESS, type, "", "success"));
                    } else {
                        l.onCalculateRouteFailure(CODE_NO_POINT);
                        l.onCalculateRouteFailure(new AMapCalcRouteResult(CODE_NO_POINT, type, "no start or end point", "route needs both points"));
                    }
                }
            }
        });
        return ok;
    }

    private double speed() {
        return routeType == ROUTE_WALK ? WALK_SPEED : RIDE_SPEED;
    }

    private float bearing() {
        double lat1 = Math.toRadians(from.getLatitude()), lat2 = Math.toRadians(to.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
