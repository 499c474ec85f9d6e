// Stand-in for Google Maps (play-services-maps), a renderer and device service that cannot be had
// here: it keeps what the app puts on the map so that a run can read it, and draws no tiles.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
