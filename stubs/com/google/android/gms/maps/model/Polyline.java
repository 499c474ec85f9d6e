// Stand-in for Google Maps (play-services-maps), a renderer and device service that cannot be had
// here: it keeps what the app puts on the map so that a run can read it, and draws no tiles.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    public final List<LatLng> points;
    public final float width;
    public final int color;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = options.points;
        width = options.width;
        color = options.color;
    }

    public void setVisible(boolean visible) {
    }

    public void setClickable(boolean clickable) {
    }

    public void remove() {
        map.remove(this);
    }
}
