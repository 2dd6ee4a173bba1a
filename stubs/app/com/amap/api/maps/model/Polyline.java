// Stand-in for AMap's Polyline (the real SDK does not run under Robolectric): a line on a map list that removes itself from the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Object> overlays;
    final PolylineOptions options;

    /** Called by the map, which passes its overlay list. */
    public Polyline(List<Object> overlays, PolylineOptions options) {
        this.overlays = overlays;
        this.options = options;
    }

    public void remove() {
        overlays.remove(this);
    }
}
