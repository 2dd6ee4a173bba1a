// Stand-in for AMap's AMapCalcRouteResult (the real SDK does not run under Robolectric): the outcome of a route calculation (code 0 = success).
package com.amap.api.navi.model;

public class AMapCalcRouteResult {
    private final int errorCode;
    private final int calcRouteType;
    private final String errorDetail;
    private final String errorDescription;

    public AMapCalcRouteResult(int errorCode, int calcRouteType, String errorDetail, String errorDescription) {
        this.errorCode = errorCode;
        this.calcRouteType = calcRouteType;
        this.errorDetail = errorDetail;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCalcRouteType() {
        return calcRouteType;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
