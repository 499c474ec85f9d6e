// Stand-in for Google Maps (play-services-maps), a renderer and device service that cannot be had
// here: it keeps what the app puts on the map so that a run can read it, and draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new target, and a zoom when one is given (NaN keeps the zoom). */
public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
