// Stand-in for AMap's Marker (the real SDK does not run under Robolectric): a marker on a map list; it keeps its options and info-window state and removes itself from the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Object> overlays;
    private final MarkerOptions options;
    private boolean infoWindowShown;

    /** Called by the map, which passes its overlay list. */
    public Marker(List<Object> overlays, MarkerOptions options) {
        this.overlays = overlays;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        overlays.remove(this);
    }

    public void destroy() {
        remove();
    }
}
