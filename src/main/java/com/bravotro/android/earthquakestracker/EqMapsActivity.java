/*
 * Map fragment that draws the earthquake markers once the Google map is ready. It places a moon
 * marker for either the current time or the selected event's time, and it toggles KML overlays of
 * tectonic plates and volcanoes from buttons that live in the host activity's layout. Its state
 * sits in shared static fields: AppSettings flags for what is shown, BaseEqActivity.map for the
 * map the buttons act on, and QuakeUtils.moonOverlay for the single moon marker. onActivityCreated
 * wires the buttons and requests the map, onMapReady clears the map and redraws markers, moon and
 * layers, and onDestroy hides the buttons and removes the layers. After marker changes it asks the
 * list fragment tagged "eqListFragment" to redraw.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravotro.android.earthquakestracker.astronomy.MoonPosition;
import com.bravotro.android.earthquakestracker.moon.MoonData;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;
import com.google.maps.android.data.kml.KmlLayer;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Date;

/*
 * fragment used for Google map
 */
public class EqMapsActivity extends SupportMapFragment implements OnMapReadyCallback, View.OnClickListener {
    /**
     * View built by the map fragment in onCreateView; getView returns it, and onActivityCreated
     * and onDestroy skip their button work while it is null.
     */
    private View rootView;
    /**
     * The buttons and caption belong to the activity layout, not to rootView, and are looked up in
     * onActivityCreated.
     */
    ImageView tectonicPlatesButton;
    ImageView volcanoesButton;
    ImageView moonButton;
    TextView moonPhaseText;

    private EqListFragment listFragment;

    /**
     * Layer last added from the plates KML file; it is null if it was never shown or if loading it
     * failed.
     */
    com.google.maps.android.data.kml.KmlLayer platesLayer;

    com.google.maps.android.data.kml.KmlLayer volcanoesLayer;

    // refresh earthquakes data list
    public void refreshEqList() {
        // With no fragment manager, no list fragment under that tag or no adapter yet, nothing is
        // redrawn.
        FragmentManager fm = this.getFragmentManager();
        if (null != fm) {
            listFragment =
                    (EqListFragment) fm.findFragmentByTag("eqListFragment");
            if (null != listFragment
                    && null != listFragment.adapter) {
                listFragment.adapter
                        .notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the moon button image and caption, and the moon's marker on the map, from
     * AppSettings.moonPhaseMode. 0 uses the current time, 1 uses the event at
     * AppSettings.selectedQuakeIndex, and any other value hides the moon.
     * Returns early until onActivityCreated has found both views.
     */
    public void updateMoonPhase(Context context) {
        if (null == moonButton) {
            return;
        }
        if (null == moonPhaseText) {
            return;
        }
        // Set before the switch; only the default branch turns it back off.
        AppSettings.moonShown = true;
        MoonData moonData;
        switch (AppSettings.moonPhaseMode) {
            case 0:
                // current time
                moonData = QuakeUtils.getMoonData(this.getContext(),
                        new Date(), false
                        , "48");
                // A null result keeps the previous button image and moon marker, but the caption
                // still switches to real time.
                if (null != moonData) {
                    moonButton
                            .setImageResource(moonData.index);
                    showMoonOnMap(new Date(), moonData.index);
                }
                moonPhaseText.setText(context.getString(R.string.real_time));
                moonPhaseText.setVisibility(View.VISIBLE);
                break;
            case 1:
                // event time
                Earthquake event = BaseEqActivity
                        .getEventAt(AppSettings.selectedQuakeIndex);
                // The assignment inside the condition fetches moon data only when an event exists;
                // without an event or data the fallback image is shown and showMoonOnMap(null, 0)
                // only removes the old marker.
                if (null != event
                        && null != (moonData = QuakeUtils.getMoonData(this.getContext(),
                        event.time, false, "48"))) {
                    moonButton.setImageResource(moonData.index);
                    showMoonOnMap(event.time, moonData.index);
                } else {
                    moonButton.setImageResource(R.drawable.p1148);
                    showMoonOnMap(null, 0);
                }
                moonPhaseText.setText(context.getString(R.string.event_time));
                moonPhaseText.setVisibility(View.VISIBLE);
                break;

            default:
                // no moon
                AppSettings.moonShown = false;
                moonButton.setImageResource(R.drawable.p048);
                moonPhaseText.setText("");
                moonPhaseText.setVisibility(View.GONE);
                // Any unknown mode is stored as -1, so later calls also take this branch.
                AppSettings.moonPhaseMode = -1;
                if (null != QuakeUtils.moonOverlay) {
                    QuakeUtils.moonOverlay.remove();
                }
                break;

        }
    }

    /**
     * Puts the moon's marker, with its phase image, where the moon is overhead at the date (the
     * declination as latitude, the Greenwich hour angle west of Greenwich as longitude) and removes the previous one. With no
     * date or no map only the previous marker goes.
     */
    private void showMoonOnMap(Date date, int image) {
        if (null != QuakeUtils.moonOverlay) {
            QuakeUtils.moonOverlay.remove();
            QuakeUtils.moonOverlay = null;
        }
        if (null == date || null == BaseEqActivity.map) {
            return;
        }
        MoonPosition moon = new MoonPosition(date);
        moon.computePositions();
        // Turns the westward hour angle into an east-positive longitude: an hour angle of 90 gives
        // 180 - 90 = 90, unchanged by normalizing, minus 180 = -90 (90° west); an hour angle of 0
        // gives 180 - 180 = 0, Greenwich.
        double longitude = MoonPosition.normalizeDegrees(180 - moon.getHourAngle()) - 180;
        // The marker title is the illumination, rounded and taken as absolute, followed by a
        // percent sign.
        QuakeUtils.moonOverlay = BaseEqActivity.map.addMarker(new MarkerOptions()
                .position(new LatLng(moon.getDeclination(), longitude))
                .icon(BitmapDescriptorFactory.fromResource(image))
                .title(Math.round(Math.abs(moon.getIllumination())) + "%"));
    }

    @Override
    public View getView() {
        // Returns the view kept from onCreateView.
        return rootView;
    }

    @SuppressWarnings("UnusedAssignment")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays true for the fragment's life; onDestroy resets it to false.
        AppSettings.mapShown = true;
        if (null != rootView) {
            tectonicPlatesButton =
                    (ImageView) getActivity().findViewById(R.id.buttonToggleTectonicPlates);
            volcanoesButton =
                    (ImageView) getActivity().findViewById(R.id.buttonToggleVolcanoes);
            moonButton =
                    (ImageView) getActivity().findViewById(R.id.buttonToggleMoon);
            moonPhaseText =
                    (TextView) getActivity().findViewById(R.id.buttonMoonPhaseText);

            // Each button image reflects the stored flag, so the buttons match the layers
            // onMapReady adds back.
            tectonicPlatesButton.setImageResource(
                    AppSettings.platesShown ?
                            R.drawable.jpa :
                            R.drawable.jpbw);
            volcanoesButton.setImageResource(
                    AppSettings.volcanoesShown ?
                            R.drawable.volcanoa :
                            R.drawable.volcanoi);
            tectonicPlatesButton.setOnClickListener(this);
            volcanoesButton.setOnClickListener(this);
            // In dual-pane mode with the map active the moon is set at once; onMapReady sets it
            // again once the map exists.
            if (BaseEqActivity.dualPane && AppSettings.mapActive) {
                updateMoonPhase(this.getContext());
            }
            // The map is requested only when Google Play services report success; otherwise
            // onMapReady never runs and no markers, moon or layers are drawn.
            if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                System.gc();
                getMapAsync(this);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @SuppressWarnings("UnusedAssignment")
    @Override
    public void onDestroy() {
        BaseEqActivity.updateMapMarkers(null, null);
        refreshEqList();
        AppSettings.mapShown = false;
        // Whenever the map fragment is destroyed, location following is set back on.
        AppSettings.followLocation = true;
        if (null != rootView) {
            if (null != tectonicPlatesButton) {
                tectonicPlatesButton.setVisibility(View.GONE);
            }
            if (null != volcanoesButton) {
                volcanoesButton.setVisibility(View.GONE);
            }
            if (null != moonButton) {
                moonButton.setVisibility(View.GONE);
            }
            if (null != moonPhaseText) {
                moonPhaseText.setVisibility(View.GONE);
            }
        }
        // Removal may throw IllegalArgumentException; it is ignored so super.onDestroy still runs.
        try {
            if (null != platesLayer) {
                platesLayer.removeLayerFromMap();
            }
            if (null != volcanoesLayer) {
                volcanoesLayer.removeLayerFromMap();
            }
        } catch (IllegalArgumentException iar) {
            // suppress
        }
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @SuppressWarnings("UnusedAssignment")
    @Override
    public void onMapReady(GoogleMap map) {
        if (null != map) {
            // clear() also drops every KML layer and the moon marker, which is why markers, moon
            // and layers are all drawn again below.
            map.clear();
            // Markers are built and the list redrawn under the same lock EqListFragment holds
            // while it replaces the shared quake list.
            GcmIntentService.acquireLock();
            BaseEqActivity.updateMapMarkers(map, this.getContext());
            refreshEqList();
            GcmIntentService.releaseLock();
            EarthquakeMapFragment.setMapTypeFromPreferences(map, getResources());
            updateMoonPhase(this.getContext());
            addLayers(map);
        }

    }

    // Clearing the map takes the KML layers off, so the ones whose buttons are on are added again.
    void addLayers(GoogleMap map) {
        if (AppSettings.platesShown) {
            platesLayer = addLayer(map, R.raw.plates);
        }
        if (AppSettings.volcanoesShown) {
            volcanoesLayer = addLayer(map, R.raw.volcanoes);
        }
    }

    /**
     * If reading or parsing the raw KML fails, the error is swallowed and null is returned; the
     * caller's shown flag is already set either way.
     */
    private KmlLayer addLayer(GoogleMap map, int kmlFile) {
        KmlLayer layer = null;
        try {
            layer = new KmlLayer(map, kmlFile, getContext());
            layer.addLayerToMap();
        } catch (IOException | XmlPullParserException e) {
            // suppress
        }
        return layer;
    }

    // A tap on the plates or volcanoes button flips its setting and image, and adds its KML layer
    // to the main map or removes it.
    @Override
    public void onClick(View v) {
        // Any view other than the plates button is handled as the volcanoes button; only these two
        // buttons register this listener.
        if (v == tectonicPlatesButton) {
            AppSettings.platesShown = !AppSettings.platesShown;
            if (AppSettings.platesShown) {
                tectonicPlatesButton.setImageResource(R.drawable.jpa);
                // The layer goes on BaseEqActivity.map, the shared map, not on a map passed in as
                // onMapReady uses.
                platesLayer = addLayer(BaseEqActivity.map, R.raw.plates);
            } else {
                tectonicPlatesButton.setImageResource(R.drawable.jpbw);
                platesLayer.removeLayerFromMap();
            }
        } else {
            AppSettings.volcanoesShown = !AppSettings.volcanoesShown;
            if (AppSettings.volcanoesShown) {
                volcanoesButton.setImageResource(R.drawable.volcanoa);
                volcanoesLayer = addLayer(BaseEqActivity.map, R.raw.volcanoes);
            } else {
                volcanoesButton.setImageResource(R.drawable.volcanoi);
                volcanoesLayer.removeLayerFromMap();
            }
        }
    }
}
