/*
 * Lets the user pick a location by tapping a Google map shown inside the preference dialog. Each
 * tap replaces the single marker and records the point. Confirming writes the point as floats to
 * the shared preferences and to AppSettings, then offers it to the change listener as "lat,lon"
 * text. The point lives only in a field between the dialog's creation and its closing, so every
 * opening starts with nothing picked.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * The manual location: a tap on the dialog's map picks the point, and OK makes it the saved
 * location ("myLat", "myLon", AppSettings.myLatitude and AppSettings.myLongitude). The point is also
 * stored as this preference's string value through its change listener, so summaries follow it.
 */
public class MapPreference extends DialogPreference {
	/**
	 * Null until the first tap in the current dialog; onCreateDialogView resets it so that
	 * pressing OK without tapping changes nothing.
	 */
	private LatLng picked;

	public MapPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected View onCreateDialogView() {
		picked = null;
		// A MapView shows nothing unless its host forwards lifecycle calls, so onCreate and
		// onResume are called here before the view is handed to the dialog.
		MapView mapView = new MapView(getContext());
		mapView.onCreate(null);
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap map) {
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						picked = point;
						// Clearing first keeps exactly one marker on the map: the most recent tap.
						map.clear();
						map.addMarker(new MarkerOptions().position(point));
					}
				});
			}
		});
		mapView.onResume();
		return mapView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancel, or OK with no tap, leaves both the floats and the persisted string as they were.
		if (!positiveResult || picked == null)
			return;
		AppSettings.myLatitude = (float) picked.latitude;
		AppSettings.myLongitude = (float) picked.longitude;
		// The floats are written before the change listener is consulted, so they change even if
		// the listener rejects the string.
		getSharedPreferences().edit().putFloat("myLat", AppSettings.myLatitude).putFloat("myLon", AppSettings.myLongitude).apply();
		// Locale.US keeps '.' as the decimal mark, so the comma separates only the two numbers:
		// (35.68212, 139.69171) gives "35.6821,139.6917".
		String value = String.format(Locale.US, "%.4f,%.4f", picked.latitude, picked.longitude);
		if (callChangeListener(value))
			persistString(value);
	}
}
