// Stand-in for AMap's Circle (the real SDK does not run under Robolectric): a circle on a map list that removes itself from the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {
    private final List<Object> overlays;
    final CircleOptions options;

    /** Called by the map, which passes its overlay list. */
    public Circle(List<Object> overlays, CircleOptions options) {
        this.overlays = overlays;
        this.options = options;
    }

    public void remove() {
        overlays.remove(this);
    }
}
