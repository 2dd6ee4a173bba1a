package com.jaltato.huodicar.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.poisearch.PoiSearch;
import com.jaltato.huodicar.bean.CarPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide helper over the map SDK: the phone's own location (from the GPS and network
 * providers), GPS-to-map coordinate conversion, walk/ride route planning, POI and input-tip
 * searches around the last fix, and the list of active safe-area fences.
 */
public class MapNaviHelper {
    private static MapNaviHelper instance;

    /** True while guidance runs; NaviActivity sets it, the background service reads it. */
    public boolean running = false;

    private final Context context;
    private final LocationManager locationManager;
    private boolean continuous;
    private MapLocation lastLocation;
    private final List<CarPosition> fences = new ArrayList<CarPosition>();

    /**
     * The last fix in map coordinates, with the city code found for it (null until the reverse
     * geocode answers; the previous fix's code is kept meanwhile).
     */
    public static class MapLocation {
        private final double latitude;
        private final double longitude;
        private String cityCode;

        MapLocation(double latitude, double longitude, String cityCode) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.cityCode = cityCode;
        }

        public String getCityCode() {
            return cityCode;
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            keepFix(location);
            // A one-shot request ends with its first fix.
            if (!continuous) {
                stopLocation();
            }
        }
    };

    private MapNaviHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized MapNaviHelper getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new MapNaviHelper(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Requests fixes from the GPS and network providers: every second while continuous (during
     * navigation), otherwise only until the first fix. The providers' last known fix is kept at
     * once if there is none yet.
     */
    public void startLocation(boolean continuous) {
        if (locationManager == null) {
            return;
        }
        stopLocation();
        this.continuous = continuous;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                if (lastLocation == null) {
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null) {
                        keepFix(known);
                    }
                }
                locationManager.requestLocationUpdates(provider, continuous ? 1000 : 0, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Without location permission no fix arrives.
            }
        }
    }

    public void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /** Null until the first fix. */
    public MapLocation getLastLocation() {
        return lastLocation;
    }

    /** Converts a GPS (WGS-84) point, as the car's tracker reports it, into map coordinates. */
    public LatLng convertToGps(LatLng point) {
        return new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(point).convert();
    }

    /** Plans a walking route to (lat, lon); from null starts at the last fix. */
    public void calculateWalkRoute(NaviLatLng from, double lat, double lon, AMapNavi navi) {
        navi.calculateWalkRoute(from != null ? from : lastNaviPoint(), new NaviLatLng(lat, lon));
    }

    /** Plans a riding route to (lat, lon); from null starts at the last fix. */
    public void calculateRideRoute(NaviLatLng from, double lat, double lon, AMapNavi navi) {
        navi.calculateRideRoute(from != null ? from : lastNaviPoint(), new NaviLatLng(lat, lon));
    }

    /** Keyword search in the city (null for anywhere), measured from the last fix. */
    public void searchPoi(String keyword, String type, String cityCode, PoiSearch.OnPoiSearchListener listener) {
        PoiSearch.Query query = new PoiSearch.Query(keyword, type, cityCode);
        query.setLocation(lastPoint());
        PoiSearch search = new PoiSearch(context, query);
        search.setOnPoiSearchListener(listener);
        search.searchPOIAsyn();
    }

    /**
     * Keyword search within radius metres of center (null for the last fix); with no centre at
     * all it is a plain keyword search.
     */
    public void searchPoiNearby(String keyword, String type, String cityCode, LatLonPoint center, int radius, PoiSearch.OnPoiSearchListener listener) {
        PoiSearch.Query query = new PoiSearch.Query(keyword, type, cityCode);
        LatLonPoint c = center != null ? center : lastPoint();
        query.setLocation(c);
        PoiSearch search = new PoiSearch(context, query);
        if (c != null) {
            search.setBound(new PoiSearch.SearchBound(c, radius));
        }
        search.setOnPoiSearchListener(listener);
        search.searchPOIAsyn();
    }

    /** Input tips for the keyword in the city, around the last fix. */
    public void requestInputTips(String keyword, String cityCode, Inputtips.InputtipsListener listener) {
        InputtipsQuery query = new InputtipsQuery(keyword, cityCode);
        query.setLocation(lastPoint());
        Inputtips inputtips = new Inputtips(context, query);
        inputtips.setInputtipsListener(listener);
        inputtips.requestInputtipsAsyn();
    }

    /** Replaces the active fences. */
    public void setFences(List<CarPosition> list) {
        fences.clear();
        fences.addAll(list);
    }

    public void removeFence(CarPosition fence) {
        fences.remove(fence);
    }

    private void keepFix(Location location) {
        LatLng onMap = convertToGps(new LatLng(location.getLatitude(), location.getLongitude()));
        final MapLocation fix = new MapLocation(onMap.latitude, onMap.longitude, lastLocation != null ? lastLocation.cityCode : null);
        lastLocation = fix;
        GeocodeSearch search = new GeocodeSearch(context);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                if (rCode == AMapException.CODE_AMAP_SUCCESS && result != null && result.getRegeocodeAddress() != null) {
                    fix.cityCode = result.getRegeocodeAddress().getCityCode();
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });
        search.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(fix.latitude, fix.longitude), 200, GeocodeSearch.AMAP));
    }

    private LatLonPoint lastPoint() {
        return lastLocation == null ? null : new LatLonPoint(lastLocation.latitude, lastLocation.longitude);
    }

    private NaviLatLng lastNaviPoint() {
        return lastLocation == null ? null : new NaviLatLng(lastLocation.latitude, lastLocation.longitude);
    }
}
