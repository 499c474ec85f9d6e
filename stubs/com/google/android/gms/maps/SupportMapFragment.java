// Stand-in for Google Maps (play-services-maps), a renderer and device service that cannot be had
// here: it keeps what the app puts on the map so that a run can read it, and draws no tiles.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A support fragment whose view is a plain map area; getMapAsync hands its map over. */
public class SupportMapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Before onCreateView this builds a view and calls back at once; the library waits.
        if (mapView == null)
            mapView = new MapView(getActivity());
        mapView.getMapAsync(callback);
    }
}
