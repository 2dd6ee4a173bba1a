package com.jaltato.huodicar.utils;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtils {

    /**
     * True when location services are on, through GPS or the network provider. BLE scans find
     * nothing on many phones while both are off.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
