// Stand-in for AMap's PoiItem (the real SDK does not run under Robolectric): one place found by a POI search.
package com.amap.api.services.core;

import com.amap.api.services.poisearch.IndoorData;
import com.amap.api.services.poisearch.PoiItemExtension;

public class PoiItem {
    /**
     * This value is stored but has no getter here, unlike the AMap PoiItem, which returns it from
     * getPoiId.
     */
    private final String poiId;
    private final LatLonPoint point;
    private final String title;
    private final String snippet;
    private String typeDes;
    private int distance = -1;

    public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    /** The address. */
    public String getSnippet() {
        return snippet;
    }

    public String getTypeDes() {
        return typeDes;
    }

    public void setTypeDes(String typeDes) {
        this.typeDes = typeDes;
    }

    /** Metres from the search centre, -1 when the search had none. */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /** The stand-in knows no entrances; callers fall back to getLatLonPoint. */
    public LatLonPoint getEnter() {
        return null;
    }

    /** The stand-in has no indoor data. */
    public IndoorData getIndoorData() {
        return null;
    }

    /** The stand-in has no opening hours or ratings. */
    public PoiItemExtension getPoiExtension() {
        return null;
    }
}
