// Stand-in for AMap's RegeocodeQuery (the real SDK does not run under Robolectric): a reverse-geocode request for a point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;
    /**
     * This value is kept without a getter, unlike AMap's getRadius; GeocodeSearch ignores it.
     */
    private final float radius;
    private final String latLonType;

    /** radius in metres; latLonType GeocodeSearch.GPS or GeocodeSearch.AMAP. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
