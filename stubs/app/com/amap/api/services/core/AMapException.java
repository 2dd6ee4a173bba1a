// Stand-in for AMap's AMapException (the real SDK does not run under Robolectric): the search services' exception and result codes (1000 = success).
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;

    public AMapException(String message) {
        super(message);
    }
}
