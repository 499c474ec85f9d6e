/*
 * Shows on a Google map the point on the opposite side of the globe from the selected earthquake,
 * together with quakes recorded near that point, and timing windows counted from the base quake.
 * onActivityCreated requests the map, and onMapReady then sets the map type and the info-window
 * handlers, clamps AppSettings.selectedQuakeIndex into GcmIntentService.quakes, starts an
 * AntipodeTask and moves the camera. The task clears the shared QuakeUtils.nearbyQuakes list and
 * the map on the UI thread, and fills the list in the background under GcmIntentService's lock. It
 * then draws markers, lines, a ring and an HTML snippet on the antipode marker. clearAntipodes
 * runs before each new task and on destroy; it cancels a running task and wipes the map and the
 * list.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.DateUtils2;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fragment for displaying map with the earthquake location and information
 *
 */
public class EarthquakeMapFragment extends SupportMapFragment implements
		OnMapReadyCallback {
	/**
	 * Set in onMapReady; each drawing method checks it for null first, because drawing can be
	 * requested before the map is delivered.
	 */
	public GoogleMap googleMap;
	/**
	 * View built by SupportMapFragment.onCreateView, kept so that getView can return it.
	 */
	private View rootView;
	/**
	 * Optional KML layer, removed before each antipode redraw clears the map and added again once
	 * drawing is done.
	 */
	com.google.maps.android.data.kml.KmlLayer clusterManager = null;
	/**
	 * The running antipode task, or null when there is none; clearAntipodes wipes the map only
	 * when this is non-null.
	 */
	private AntipodeTask antipodeTask = null;

	public EarthquakeMapFragment() {
	}

	/**
	 * Moves the camera to the antipode of the selected earthquake
	 */
	private void moveCameraToEpicenter(boolean createClusterManager) {
		if (googleMap == null)
			return;
		// The camera moves only when mapActive and showTutorial are both set and selectedQuakeIndex
		// indexes an existing quake.
		if (!AppSettings.mapActive)
			return;
		if (AppSettings.selectedQuakeIndex < 0)
			return;

		EarthquakeMarker eqMarker = null;
		// Bounds are checked again so that a stale index from AppSettings cannot make get() throw.
		if (googleMap != null && GcmIntentService.quakes.size() > 0
				&& AppSettings.selectedQuakeIndex >= 0
				&& AppSettings.selectedQuakeIndex < GcmIntentService.quakes.size())
			eqMarker = GcmIntentService.quakes.get(AppSettings.selectedQuakeIndex);

		if (eqMarker != null && AppSettings.showTutorial
				&& googleMap != null) {

			// Antipode longitude shifts by 180 degrees into the other hemisphere: 140 becomes -40,
			// -70 becomes 110, and 0 goes to 180.
			double tempLon = 0;
			if (eqMarker.quake.longitude > 0)
				tempLon = eqMarker.quake.longitude - 180;
			else
				tempLon = eqMarker.quake.longitude + 180;

			// Latitude is mirrored across the equator: 35 becomes -35.
			LatLng antipodeLatLng = new LatLng(eqMarker.quake.latitude * -1,
					tempLon);

			// True zooms to level 5; false keeps the current zoom and only pans. The call in
			// onMapReady passes false.
			if (createClusterManager) {
				googleMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(antipodeLatLng, 5));
			} else {

				googleMap
						.animateCamera(CameraUpdateFactory.newLatLngZoom(
								antipodeLatLng,
								googleMap.getCameraPosition().zoom));

			}

		}

	}

	/**
	 * Sets the Google Maps type, such as terrain, satellite or road map
	 */
	static void setMapTypeFromPreferences(GoogleMap googleMap, Resources resources) {
		if (googleMap == null)
			return;

		// Compares the stored preference string with resource values. The satellite option gives
		// HYBRID (imagery with labels), the simple satellite option gives plain SATELLITE, and any
		// unmatched value falls back to HYBRID.
		if (AppSettings.mapType.equals(resources.getString(
				R.string.PREFERENCE_VALUE_MAP_TYPE_MAP))) 
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		else if (AppSettings.mapType.equals(resources.getString(
				R.string.PREFERENCE_VALUE_MAP_TYPE_SATELLITE)))
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		else if (AppSettings.mapType.equals(resources.getString(
				R.string.PREFERENCE_VALUE_MAP_TYPE_SATELLITE_SYMPLE)))
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		else if (AppSettings.mapType.equals(resources.getString(
				R.string.PREFERENCE_VALUE_MAP_TYPE_TERRAIN)))
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		else
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	}

	/**
	 * Cancels earthquake antipode task and clears map .
	 * @see AntipodeTask
	 */
	public void clearAntipodes() {
		// The map and the nearby list are wiped only when a task exists; with no task, markers
		// already drawn stay on the map.
		if (antipodeTask != null) {
			// Sets the task's own flag, which is the only cancel check in doInBackground and
			// onPostExecute. cancel(true) then also makes AsyncTask call onCancelled instead of
			// onPostExecute once the background part ends.
			antipodeTask.cancel();
			antipodeTask.cancel(true);
			antipodeTask = null;

			if (googleMap == null)
				return;

			googleMap.clear();
			// Locked because doInBackground adds to this same list on a worker thread.
			synchronized (QuakeUtils.nearbyQuakes) {
				QuakeUtils.nearbyQuakes.clear();
			}

		}

	}

	/**
	 * shows earthquake antipodes on the map
	 * @param quake the earthquake whose antipode is shown
	 */
	public void showAntipodes(Earthquake quake) {
		// Stops any earlier task first, so that it stops adding to the shared list and does not
		// draw.
		clearAntipodes();
		if (googleMap == null)
			return;

		// A new task is made for each call, since an AsyncTask instance can be executed only once.
		antipodeTask = new AntipodeTask(quake);
		antipodeTask.execute();
	}

	/**
	 * Displays antipode information on the map
	 *
	 */
	private class AntipodeTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The base quake whose antipode is drawn.
		 */
		final Earthquake quake;
		/**
		 * Set by cancel(), or by onPreExecute when no map exists. It is checked before and during
		 * the background loop and again before drawing.
		 */
		boolean cancelled = false;
		/**
		 * Antipode coordinates are computed once, in the constructor.
		 */
		double antipodeLat = 0;
		double antipodeLng = 0;

		AntipodeTask(Earthquake quake) {
			this.quake = quake;
			cancelled = false;
			// Longitude shifts by 179.9 here, unlike the 180 in moveCameraToEpicenter: 140 gives
			// -39.9, -70 gives 109.9 and 0 gives 179.9.
			antipodeLat = this.quake.latitude * -1;
			if (this.quake.longitude > 0)
				antipodeLng = this.quake.longitude - 179.9;
			else
				antipodeLng = this.quake.longitude + 179.9;
		}

		void cancel() {
			cancelled = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Drops results of any previous run before the worker thread starts filling the list.
			synchronized (QuakeUtils.nearbyQuakes) {
				QuakeUtils.nearbyQuakes.clear();
			}
			// Without a map the task is flagged, so doInBackground and onPostExecute do nothing.
			if (googleMap != null) {
				// The KML layer is detached before map.clear() and added back at the end of
				// onPostExecute.
				if (clusterManager != null)
					clusterManager.removeLayerFromMap();
				googleMap.clear();
			} else
				cancelled = true;

		}

		@Override
		protected Object doInBackground(Object... params) {

			// the task was cancelled, do nothing
			if (cancelled)
				return null;

			// Holds GcmIntentService's lock while the quake list is iterated; it is released after
			// the synchronized block ends.
			GcmIntentService.acquireLock();
			synchronized (QuakeUtils.nearbyQuakes) {

				// A candidate is kept when its magnitude is at least 2.0, it lies in QuakeUtils's
				// antipode zone of the base quake, and the pair passes the magnitude rule for its
				// order in time.
				for (EarthquakeMarker eqMarker : GcmIntentService.quakes) {
					// if user wants task cancel...
					if (cancelled)
						break;
					if (eqMarker == null)
						continue;
					// is quake magnitude large enough
					if (Double.compare(eqMarker.quake.magnitude, 2.0) < 0)
						continue; // no
					if (QuakeUtils.isInAntipodeZone(quake, eqMarker.quake)) {
						// If the base quake is earlier than the candidate, the base must be 5.0 or
						// more. Otherwise the candidate must be 5.0 or more and the base at least
						// 2.0. E.g. base 6.1 with a later 3.0 is kept, base 4.0 with a later 3.0
						// is dropped, and base 4.0 with an earlier 5.5 is kept.
						if (quake.time.getTime()
								- eqMarker.quake.time.getTime() < 0) {
							// The base quake magnitude must be 5 or bigger
							// if it happened before the antipode quake.
							if (Double.compare(quake.magnitude, 5.0) < 0)
								continue;
							QuakeUtils.nearbyQuakes.add(eqMarker);
						} else if (Double.compare(eqMarker.quake.magnitude, 5.0) >= 0
								&& Double.compare(quake.magnitude, 2.0) >= 0)
							QuakeUtils.nearbyQuakes.add(eqMarker);

					}
				}
			}

			GcmIntentService.releaseLock();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// A cancelled or mapless task draws nothing and leaves the map as onPreExecute or
			// clearAntipodes left it.
			if (cancelled)
				return;

			if (googleMap == null)
				return;

			if (quake == null)
				return;

			// Times are epoch milliseconds, and each window below is an offset from the base
			// quake's time.
			long baseQuakeEpoch = quake.time.getTime();
			long utcEpoch = System.currentTimeMillis();

			// wave windows after the base quake, in milliseconds
			long directWaveOffset = 1200000;// 20 min.
			long firstReflectionOffset = 1500000;// 25 min.
			// 2,500,000 ms is about 41.7 min and 3,500,000 ms about 58.3 min.
			long secondReflectionOffset = 2500000;
			long interferenceOffset = 3500000;
			long maxAmplificationOffset = 3900000;// 65 min.
			long watchModeOffset = 6600000;// 110 min.

			long mostQuickWaveLowPointEpoch = baseQuakeEpoch + directWaveOffset;
			long latestWaveLowPointEpoch = baseQuakeEpoch + firstReflectionOffset;
			long peakWaveLowPointEpoch = baseQuakeEpoch + secondReflectionOffset;
			long interferenceEpoch = baseQuakeEpoch + interferenceOffset;
			long maxAmplificationEpoch = baseQuakeEpoch + maxAmplificationOffset;
			// Watch mode ends 45 min after max amplification starts: 3,900,000 + 2,700,000 =
			// 6,600,000 ms, the same 110 min as watchModeOffset.
			long watchModeEndEpoch = maxAmplificationEpoch + 2700000;

			// marker at the antipode of the base quake
			final MarkerOptions markerOptions = new MarkerOptions();

			markerOptions.icon(BitmapDescriptorFactory
					.defaultMarker(BitmapDescriptorFactory.HUE_RED));

			// The formatted coordinates serve as the first snippet; the full message replaces it
			// at the end.
			String[] coors = QuakeUtils.formatCoordinates(antipodeLat,
					antipodeLng);
			LatLng antipodeLatLng = new LatLng(antipodeLat, antipodeLng);
			markerOptions.position(antipodeLatLng);
			// The title names the base quake's magnitude, magType, auth and UTC time in the user's
			// date and time formats.
			Marker eqMarker = googleMap.addMarker(markerOptions
					.snippet(coors[0] + " : " + coors[1])
					.title("@ " + getActivity().getString(R.string.epicenter_antipode_of) +
							" " + quake.magnitude + " " + quake.magType + "-"
							+ quake.auth
							+ " - "
							+ DateUtils2.formatDateUtc(quake.time,
									(AppSettings.dateFormat + " " + AppSettings.timeFormat))));

			// Default opening tag, used when no watch section is shown.
			String message = "<p>";
			// Show the watch mode message only if magnitude is 5 or more
			boolean showPWFMsg = Double.compare(quake.magnitude, 5.0) >= 0;
			// The watch section appears only for base magnitude 5.0 or more and only until
			// watchModeEndEpoch.
			if (showPWFMsg && utcEpoch <= watchModeEndEpoch) {
				// Whole minutes left, truncated. E.g. 30 min after the base quake, 6,600,000 -
				// 1,800,000 = 4,800,000 ms is shown as 80.
				int minRemaining = (int) ((watchModeEndEpoch - utcEpoch) / 60000);

				message = "<p><br/>Watch mode( expires in " + minRemaining + " minute(s)):";

				// Each phase reads ETA before its start, as relative text at minute resolution,
				// then Ongoing for a fixed span, then Passed. The direct wave stays Ongoing for
				// 300,000 ms (5 min) after +20 min.
				if (utcEpoch <= mostQuickWaveLowPointEpoch)
					message += "<br/>Direct wave ETA: "
							+ DateUtils.getRelativeTimeSpanString(
									mostQuickWaveLowPointEpoch, utcEpoch, 60000);
				else if (utcEpoch > mostQuickWaveLowPointEpoch
						&& utcEpoch <= mostQuickWaveLowPointEpoch + 300000)
					message += "<br/>Direct wave: Ongoing";
				else
					message += "<br/>Direct wave: Passed";

				// First reflection stays Ongoing for 1,000,000 ms (about 16.7 min) after +25 min.
				if (utcEpoch <= latestWaveLowPointEpoch)
					message += "<br/>First Reflection waves ETA: "
							+ DateUtils.getRelativeTimeSpanString(
									latestWaveLowPointEpoch, utcEpoch, 60000);
				else if (utcEpoch > latestWaveLowPointEpoch
						&& utcEpoch <= latestWaveLowPointEpoch + 1000000)
					message += "<br/>First Reflection waves: Ongoing";
				else
					message += "<br/>First Reflection waves: Passed";

				if (utcEpoch <= peakWaveLowPointEpoch)
					message += "<br/>Second Reflection waves ETA: "
							+ DateUtils.getRelativeTimeSpanString(
									peakWaveLowPointEpoch, utcEpoch, 60000);
				else if (utcEpoch > latestWaveLowPointEpoch
						&& utcEpoch <= peakWaveLowPointEpoch + 1000000)
					message += "<br/>Second Reflection waves: Ongoing";
				else
					message += "<br/>Second Reflection waves: Passed";

				// Interference stays Ongoing for 400,000 ms (about 6.7 min) after its start.
				if (utcEpoch <= interferenceEpoch)
					message += "<br/>Interference ETA: "
							+ DateUtils.getRelativeTimeSpanString(
									interferenceEpoch, utcEpoch, 60000);
				else if (utcEpoch > (interferenceEpoch)
						&& utcEpoch <= interferenceEpoch + 400000)
					message += "<br/>Interference: Ongoing";
				else
					message += "<br/>Interference: Passed";

				// Ongoing lasts 2,700,000 ms and ends exactly at watchModeEndEpoch, so inside this
				// block this phase never reads Passed.
				if (utcEpoch <= maxAmplificationEpoch)
					message += "<br/>Max. Amplification window ETA: "
							+ DateUtils.getRelativeTimeSpanString(
									maxAmplificationEpoch, utcEpoch, 60000);
				else if (utcEpoch > (maxAmplificationEpoch)
						&& utcEpoch <= maxAmplificationEpoch + 2700000)
					message += "<br/>Max. Amplification window: Ongoing";
				else
					message += "<br/>Max. Amplification window: Passed";

			}

			// nearbyEqStr collects one HTML entry per nearby quake; effect ends up holding the
			// label of the last quake listed.
			String nearbyEqStr = "";
			String effect = "";
			String intro = "";
			// The heading is added only when at least one nearby quake was found.
			if (QuakeUtils.nearbyQuakes.size() == 0)
				intro = "";
			else
				intro = "<br/>" + 
			getActivity().getString(R.string.eqs_in_this_area);

			LatLng antipodeCenter = new LatLng(antipodeLat,
					antipodeLng);
			synchronized (QuakeUtils.nearbyQuakes) {

				for (EarthquakeMarker nearbyMarker : QuakeUtils.nearbyQuakes) {

					final MarkerOptions eqInfoMarker = new MarkerOptions();

					// Icon colour follows nearby magnitude: up to 4.9 green, above 4.9 up to 6.9
					// orange, above 6.9 red. The marker-style preference picks a dot drawable or a
					// small pin drawable.
					if (nearbyMarker.quake.magnitude <= 4.9)
						eqInfoMarker.icon(AppSettings.markerStyle
								.equals(getActivity().getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT)) ? BitmapDescriptorFactory
								.fromResource(R.drawable.green_circle_dis2)
								: BitmapDescriptorFactory
										.fromResource(R.drawable.squat_marker_green_small));

					else if (nearbyMarker.quake.magnitude > 4.9
							&& nearbyMarker.quake.magnitude <= 6.9)

						eqInfoMarker.icon(AppSettings.markerStyle
								.equals(getActivity().getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT)) ? BitmapDescriptorFactory
								.fromResource(R.drawable.orange_circle_dis)
								: BitmapDescriptorFactory
										.fromResource(R.drawable.squat_marker_orange_small));
					else if (nearbyMarker.quake.magnitude > 6.9)

						eqInfoMarker.icon(AppSettings.markerStyle
								.equals(getActivity().getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT)) ? BitmapDescriptorFactory
								.fromResource(R.drawable.red_circle_dis)
								: BitmapDescriptorFactory
										.fromResource(R.drawable.squat_marker_red_small));

					// If user have marker style set as Dot
					if (AppSettings.markerStyle
							.equals(getActivity().getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) // center
						// circle
						eqInfoMarker.anchor(0.5f, 0.5f);
					else
						// bottom of marker
						eqInfoMarker.anchor(0.5f, 1.0f);

					LatLng eqLatLng = new LatLng(nearbyMarker.quake.latitude,
							nearbyMarker.quake.longitude);
					eqInfoMarker.position(eqLatLng);

					// A quake later than the base is labelled effect; a simultaneous or earlier
					// one is labelled cause.
					if ((nearbyMarker.quake.time.getTime() - quake.time
							.getTime()) > 0)
						effect = getActivity()
								.getString(R.string.effect);
					else
						effect = getActivity().getString(R.string.cause);

					String distance = "";
					// Distance is measured from the antipode point, not from the base quake's
					// epicentre.
					int distanceInKm = QuakeUtils.distanceKm(
							antipodeCenter,
							new LatLng(nearbyMarker.quake.latitude,
									nearbyMarker.quake.longitude));
					// Any unit setting other than metric gives miles: e.g. 1000 km times 0.621371
					// is 621.371, rounded to 0 places as 621 mi.
					if (AppSettings.unitSystem.equals("metric"))
						distance = distanceInKm + " km";
					else
						// convert distance to miles
						distance = (int) QuakeUtils
								.round(
										distanceInKm * 0.621371,
										0) + " mi";

					nearbyEqStr += "<br /><b>* "
							+ nearbyMarker.quake.magnitude + " "
							+ nearbyMarker.quake.magType + "-"
							+ nearbyMarker.quake.auth + "</b> @ "
							+ distance;

					// Earlier or simultaneous quakes get their time relative to the base quake,
					// not to now. Later quakes get only a line break, followed by the window text
					// below.
					if (nearbyMarker.quake.time.getTime() <= quake.time
							.getTime()) {
						nearbyEqStr += "<br />"
								+ DateUtils
										.getRelativeTimeSpanString(
												(nearbyMarker.quake.time
														.getTime()),
												quake.time.getTime(), 0)
										.toString();
					} else
						nearbyEqStr += "<br />";

					// time between the base quake and this quake, in
					// millisec.
					long diffInMillisec = nearbyMarker.quake.time
							.getTime() - quake.time.getTime();

					// Only later quakes get a window label. Ranges share end points and the first
					// match wins, so exactly 1,500,000 ms counts as Direct Wave. E.g. 1,800,000 ms
					// (30 min) falls in First Reflection; under 20 min or over 110 min shows only
					// the minute count.
					if (diffInMillisec > 0)
						if (diffInMillisec >= directWaveOffset
								&& diffInMillisec <= firstReflectionOffset)
							nearbyEqStr += " ( in Direct Wave time window - in "
									+ (int) (diffInMillisec / 60000) + " minutes)";
						else if (diffInMillisec >= firstReflectionOffset
								&& diffInMillisec <= secondReflectionOffset)
							nearbyEqStr += " ( in First Reflection Wave time window - in "
									+ (int) (diffInMillisec / 60000) + " minutes)";
						else if (diffInMillisec >= secondReflectionOffset
								&& diffInMillisec <= interferenceOffset)
							nearbyEqStr += " ( in Second Reflection Wave time window  - in "
									+ (int) (diffInMillisec / 60000) + " minutes)";
						else if (diffInMillisec >= interferenceOffset
								&& diffInMillisec <= maxAmplificationOffset)
							nearbyEqStr += " ( in Interference time window - in "
									+ (int) (diffInMillisec / 60000) + " minutes)";
						else if (diffInMillisec >= maxAmplificationOffset
								&& diffInMillisec <= watchModeOffset)
							nearbyEqStr += " ( in Max. Amplification time window - in "
									+ (int) (diffInMillisec / 60000) + " minutes)";
						else
							nearbyEqStr += " ( in "
									+ (int) (diffInMillisec / 60000) + " minutes)";

					String[] coor = QuakeUtils.formatCoordinates(
							nearbyMarker.quake.latitude,
							nearbyMarker.quake.longitude);
					// The nearby marker's title repeats the magnitude line; its snippet holds the
					// UTC time and coordinates, which the info window renders as HTML.
					googleMap.addMarker(eqInfoMarker
							.snippet(DateUtils2.formatDateUtc(
									nearbyMarker.quake.time,
									(AppSettings.dateFormat + " " + AppSettings.timeFormat))
									+ "<br/>" + coor[0] + " : " + coor[1])
							.title(nearbyMarker.quake.magnitude + " "
									+ nearbyMarker.quake.magType + "-"
									+ nearbyMarker.quake.auth));

					// A red 2-pixel line joins the antipode to each nearby quake.
					PolylineOptions myPolygonOptions = new PolylineOptions()
							.add(antipodeLatLng, eqLatLng).width(2)
							.color(Color.RED);
					googleMap.addPolyline(myPolygonOptions);
				}
			}

			// The ring is drawn only for base magnitude 5.0 or more; CircleOptions takes its
			// radius in metres, hence km times 1000.
			if (Double.compare(quake.magnitude, 5.0) >= 0) {
				final CircleOptions circleOptions = new CircleOptions();
				circleOptions.strokeWidth(1);
				circleOptions.center(antipodeCenter);
				circleOptions.strokeColor(Color.BLUE);
				circleOptions.radius(QuakeUtils.ANTIPODE_RING_KM * 1000);
				googleMap.addCircle(circleOptions);
			}

			// intro is empty when nothing was found, so the heading and the effect label are
			// skipped.
			if (!intro.equals("")) {
				message += intro
						+ "</b>( <i>" + effect + "</i>):";
			}

			// show message with important eqs
			message += nearbyEqStr;

			// put the collected information on the antipode marker
			eqMarker.setSnippet(message + "</p>");
			// Opens the antipode marker's window at once, rendered by the adapter set in
			// onMapReady.
			eqMarker.showInfoWindow();

			// redraw clusterManager
			if (clusterManager != null)
				try {
					// Re-adds the KML layer removed in onPreExecute; parse and read errors are
					// only printed.
					clusterManager.addLayerToMap();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {

					e.printStackTrace();
				}

		}
	}

	@Override
	public View getView() {
		// Returns the map view saved in onCreateView.
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requests the map; onMapReady runs once it is available and starts the drawing.
		getMapAsync(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle bundle) {

		rootView = super.onCreateView(inflater, parent, bundle);

		return rootView;
	}

	@Override
	public void onDestroy() {
		// A running antipode task is cancelled, as it needs the activity when it ends.
		clearAntipodes();
		// The KML layer is detached and dropped so that no later redraw adds it back.
		if (clusterManager != null) {
			clusterManager.removeLayerFromMap();
			clusterManager = null;
		}

		super.onDestroy();

	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The map is stored first, so that showAntipodes and moveCameraToEpicenter, called at the
		// end of this method, find it.
		googleMap = map;
		if (googleMap != null) {

			setMapTypeFromPreferences(googleMap, getResources());

			googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				// One view is inflated when the adapter is created and reused for every marker, so
				// each call overwrites its texts.
				private final LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				private final View infoView = inflater
					.inflate(R.layout.mapshowinfo, null);

				/** {@inheritDoc} */
				public View getInfoWindow(final Marker marker) {
					String title = marker.getTitle();
					TextView titleUi = ((TextView) infoView
							.findViewById(R.id.textViewMarkerInfoTitle));
					// The title is set as plain text; the snippet is parsed as HTML so that the
					// br, b and i tags built in onPostExecute render.
					if (titleUi != null && title != null)
						titleUi.setText(new SpannableString((title)));

					String content = marker.getSnippet();
					TextView infoTextUi = ((TextView) infoView
							.findViewById(R.id.textViewMarkerInfo));

					if (infoTextUi != null && content != null)
						infoTextUi.setText(Html.fromHtml(content),
								TextView.BufferType.SPANNABLE);

					// Returning a view here makes it the whole window, so the Maps API does not
					// fall back to getInfoContents, which returns null.
					return infoView;
				}

				/** {@inheritDoc} */
				public View getInfoContents(final Marker marker) {

					return null;

				}
			});

			googleMap
					.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

						/** {@inheritDoc} */
						public void onInfoWindowClick(final Marker marker) {
							if (marker == null)
								return;

							// A tap on an info window opens a titleless dialog holding a freshly
							// inflated copy of the same layout, title and HTML snippet.
							final Dialog dialogWindow = new Dialog(
									getActivity());
							dialogWindow
									.requestWindowFeature(Window.FEATURE_NO_TITLE);
							View view = LayoutInflater.from(
									getActivity()).inflate(
									R.layout.mapshowinfo, null);

							dialogWindow.setContentView(view);

							String title = marker.getTitle();
							TextView titleUi = ((TextView) view
									.findViewById(R.id.textViewMarkerInfoTitle));
							if (titleUi != null && title != null)
								titleUi.setText(new SpannableString((title)));

							String content = marker.getSnippet();
							TextView infoTextUi = ((TextView) view
									.findViewById(R.id.textViewMarkerInfo));

							if (infoTextUi != null && content != null)
								infoTextUi.setText(Html.fromHtml(content),
										TextView.BufferType.SPANNABLE);

							dialogWindow.show();
						}

					});

			// With an empty quake list selectedQuakeIndex becomes -1, which makes moveCameraToEpicenter
			// return early.
			if (AppSettings.selectedQuakeIndex >= GcmIntentService.quakes.size())
				AppSettings.selectedQuakeIndex = GcmIntentService.quakes.size() - 1;
			EarthquakeMarker eqMarker = null;

			// A non-empty list gets the index forced into range. E.g. with size 3, index 5 already
			// became 2 in the step above, and index -1 becomes 0 here.
			if (googleMap != null && GcmIntentService.quakes.size() > 0) {
				if (AppSettings.selectedQuakeIndex >= GcmIntentService.quakes.size() || AppSettings.selectedQuakeIndex < 0)
					AppSettings.selectedQuakeIndex = 0;

				if (GcmIntentService.quakes.size() > 0) {
					if (AppSettings.selectedQuakeIndex >= GcmIntentService.quakes
							.size())
						AppSettings.selectedQuakeIndex = 0;
					eqMarker = GcmIntentService.quakes
							.get(AppSettings.selectedQuakeIndex);
				}
			}

			// show the antipode of the selected earthquake
			if (eqMarker != null) {
				// Draws the antipode of the quake at the clamped index.
				showAntipodes(eqMarker.quake);
			}

			// Keeps the current zoom; the camera moves only under the conditions checked in
			// moveCameraToEpicenter.
			moveCameraToEpicenter(false);
		}
	}

}
