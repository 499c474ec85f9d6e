/*
 * Static helpers used across the app: rounding and formatting of numbers, coordinates, energy,
 * regions and times; distances through Location; checks on feed quakes; and serialization of the
 * quake list to a private file. The antipode logic ties these together. checkAntipodes and
 * refreshAlerts lock GcmIntentService.quakes, test each quake against the others with
 * hasAntipodeQuake, and save through saveQuakes. saveQuakes, like loadQuakes, remembers the
 * application context that refreshAlerts later reuses. Quiet hours and the moon phase come from
 * the current clock and AppSettings.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bravotro.android.earthquakestracker.Earthquake;
import com.bravotro.android.earthquakestracker.GcmIntentService;
import com.bravotro.android.earthquakestracker.moon.MoonData;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the list, the map, the service and the settings: numbers and places as text,
 * distances and energy, the saved quake list, antipodes, quiet hours and the moon's phase.
 */
public class QuakeUtils {
	/** The moon drawn on the map; nothing assigns it, the map removes it when the moon is off. */
	public static Marker moonOverlay;
	/** The quakes in the antipode zone of the quake on the antipodes map; callers lock it. */
	public static final List<EarthquakeMarker> nearbyQuakes = Collections.synchronizedList(new ArrayList<EarthquakeMarker>());

	/** The radius of the ring that EarthquakeMapFragment draws around an antipode. */
	public static final int ANTIPODE_RING_KM = 3500;
	/**
	 * Mean length of a lunation in days; getMoonData wraps the moon's age by it.
	 */
	static final double SYNODIC_MONTH_DAYS = 29.530588853;
	/** A known new moon: 2000-01-06 18:14 UTC. */
	static final long NEW_MOON_MS = 947182440000L;

	/** The context of the last load or save, for refreshAlerts' save. */
	private static Context appContext;

	/** Rounds half up to the given decimal places; NaN and infinities stay as they are. */
	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 at two
		// places gives 2.68, where binary arithmetic would give 2.67.
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** "10" for 10.0, "6.2" for 6.2. */
	public static String formatNumber(double value) {
		// Infinities are excluded because rint leaves them unchanged and the long cast would print
		// Long.MAX_VALUE; NaN already fails the equality.
		if (!Double.isInfinite(value) && value == Math.rint(value))
			return String.valueOf((long) value);
		return String.valueOf(value);
	}

	/** {latitude, longitude} as texts such as "35.682ºN" and "139.691ºE". */
	public static String[] formatCoordinates(double latitude, double longitude) {
		// Zero counts as N and E. (-33.8688, 151.2093) gives {"33.869ºS", "151.209ºE"}.
		return new String[] {
				formatNumber(round(Math.abs(latitude), 3)) + "º" + (latitude < 0 ? "S" : "N"),
				formatNumber(round(Math.abs(longitude), 3)) + "º" + (longitude < 0 ? "W" : "E")};
	}

	/** Whole kilometres from the saved location to the quake. */
	public static int distanceKm(Earthquake quake) {
		return distanceKm(new LatLng(AppSettings.myLatitude, AppSettings.myLongitude),
				new LatLng(quake.latitude, quake.longitude));
	}

	/** Whole kilometres between two points. */
	public static int distanceKm(LatLng from, LatLng to) {
		// Location.distanceBetween writes the distance in metres into meters[0].
		float[] meters = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, meters);
		// Rounds to the nearest kilometre: 1499 m gives 1, 1500 m gives 2.
		return Math.round(meters[0] / 1000f);
	}

	/** Radiated energy in joules: log10 E = 1.5 M + 4.8, at most Long.MAX_VALUE. */
	public static long energyOf(float magnitude) {
		// Magnitude 5 gives 10^12.3, about 2.0e12 J. From about magnitude 9.44 upward the power
		// passes the long range, and the result is held at Long.MAX_VALUE.
		double joules = Math.pow(10, 1.5 * magnitude + 4.8);
		return joules >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) joules;
	}

	/** Joules with a unit prefix and one decimal, such as "2.5 GJ"; under 1000 plain joules. */
	public static String formatEnergy(long joules) {
		if (joules < 1000)
			return joules + " J";
		double value = joules;
		int order = 0;
		// Divides by 1000 until under 1000, counting the steps. 2,500,000,000 J takes three steps
		// to 2.5, and index 2 gives 'G', so the text is "2.5 GJ". Long.MAX_VALUE needs six steps
		// ('E'), so the prefix string is never overrun.
		for (; value >= 1000; order++)
			value /= 1000;
		return String.format(Locale.US, "%.1f %cJ", value, "kMGTPEZY".charAt(order - 1));
	}

	/** The feed's upper-case Flinn-Engdahl names in title case: "OFF COAST OF OREGON" gives "Off Coast of Oregon". */
	public static String formatRegion(String region) {
		if (region == null)
			return null;
		StringBuilder text = new StringBuilder(region.toLowerCase(Locale.US));
		for (int i = 0; i < text.length(); i++) {
			// Capitalizes the first character and any character after a space, hyphen,
			// parenthesis, slash or dot, so "CENTRAL MID-ATLANTIC RIDGE" becomes "Central
			// Mid-Atlantic Ridge".
			if (i == 0 || " -(/.".indexOf(text.charAt(i - 1)) >= 0)
				text.setCharAt(i, Character.toUpperCase(text.charAt(i)));
		}
		// Only joining words with spaces on both sides are lowered, so a region that starts with
		// "Of" keeps its capital.
		return text.toString().replace(" Of ", " of ").replace(" And ", " and ").replace(" The ", " the ");
	}

	/** A time, a latitude and a longitude in range, and a magnitude and a depth that are numbers. */
	public static boolean isValidQuake(Earthquake quake) {
		// NaN coordinates fail every range comparison, so they are rejected as well.
		return quake != null && quake.time != null
				&& quake.latitude >= -90 && quake.latitude <= 90
				&& quake.longitude >= -180 && quake.longitude <= 180
				&& !Double.isNaN(quake.magnitude) && !Double.isInfinite(quake.magnitude)
				&& !Double.isNaN(quake.depth) && !Double.isInfinite(quake.depth);
	}

	/** Fills what the feed leaves out: the previous magnitude starts as the magnitude. */
	public static Earthquake prepare(Earthquake quake) {
		// 0.0 is treated as unset, so a quake whose earlier magnitude really was 0 also takes its
		// current magnitude.
		if (quake.previousMagnitude == 0.0)
			quake.previousMagnitude = quake.magnitude;
		return quake;
	}

	/** The saved list with new markers; empty when the file is missing or unreadable. */
	@SuppressWarnings("unchecked")
	public static List<EarthquakeMarker> loadQuakes(Context context, String file) {
		// The application context, not the caller's activity, is kept so that refreshAlerts can
		// save later without holding an activity.
		appContext = context.getApplicationContext();
		List<EarthquakeMarker> list = Collections.synchronizedList(new ArrayList<EarthquakeMarker>());
		// The file must hold one serialized List of Earthquake. A missing file, a corrupt stream
		// or elements of another class all land in the catch.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
			for (Earthquake quake : (List<Earthquake>) in.readObject())
				list.add(new EarthquakeMarker(quake));
		} catch (Exception e) {
			// Drops any markers already added before a failure, so the caller gets either the
			// whole file or an empty list.
			list.clear();
		}
		return list;
	}

	/** Writes the list's quakes; returns {written, checked has a quake in its antipode zone}. */
	public static boolean[] saveQuakes(Context context, String file, List<EarthquakeMarker> list, Earthquake checked) {
		appContext = context.getApplicationContext();
		boolean[] result = {false, false};
		ArrayList<Earthquake> quakes = new ArrayList<Earthquake>();
		// The quakes are copied and the antipode check is run under the list's lock, so both see
		// the same contents. The file is then written outside the lock, so other threads are not
		// held up during disk I/O.
		synchronized (list) {
			for (EarthquakeMarker marker : list)
				quakes.add(marker.quake);
			result[1] = checked != null && hasAntipodeQuake(checked, list);
		}
		// MODE_PRIVATE replaces the previous file. If writing fails, result[0] stays false, but
		// result[1] is still valid.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
			out.writeObject(quakes);
			result[0] = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Adds a quake that the list lacks, with its antipode flag, and saves the list. */
	public static boolean[] checkAntipodes(Context context, Earthquake quake) {
		GcmIntentService.ensureQuakeList();
		List<EarthquakeMarker> list = GcmIntentService.quakes;
		synchronized (list) {
			// A quake whose id is already listed is neither added nor given a flag, but the list
			// is still saved and result[1] is computed for it.
			if (GcmIntentService.indexOfQuake(list, quake.id, false) == -1) {
				quake.hasAntipode = hasAntipodeQuake(quake, list) ? 1 : 0;
				// Inserted at the front, which is where the list keeps its newest quake.
				list.add(0, new EarthquakeMarker(quake));
			}
		}
		GcmIntentService.ensureQuakeList();
		return saveQuakes(context, "eqData", list, quake);
	}

	/** Other lies within the ring around base's antipode that EarthquakeMapFragment draws. */
	public static boolean isInAntipodeZone(Earthquake base, Earthquake other) {
		// The antipode negates the latitude and moves the longitude 179.9° into the other
		// hemisphere: (35, 139.7) maps to (-35, -40.2), and longitude 0 maps to 179.9.
		double antipodeLng = base.longitude > 0 ? base.longitude - 179.9 : base.longitude + 179.9;
		return distanceKm(new LatLng(-base.latitude, antipodeLng),
				new LatLng(other.latitude, other.longitude)) <= ANTIPODE_RING_KM;
	}

	/**
	 * AntipodeTask's rules: a quake of magnitude 2 or more in base's antipode zone counts when it
	 * came later than a base of 5 or more, or when it is itself 5 or more, at or before base.
	 */
	static boolean hasAntipodeQuake(Earthquake base, List<EarthquakeMarker> list) {
		for (EarthquakeMarker marker : list) {
			Earthquake other = marker.quake;
			// Skips the base itself (by id), quakes with no time, and quakes under magnitude 2,
			// before any distance is computed.
			if (other.id == base.id || other.time == null || base.time == null
					|| Double.compare(other.magnitude, 2.0) < 0)
				continue;
			// True when other happened after base. Example: a base of 5.5 with an other of 3 that
			// came later passes the next test, but the same other coming earlier is skipped
			// because it is under 5.
			boolean later = base.time.getTime() - other.time.getTime() < 0;
			if (later ? Double.compare(base.magnitude, 5.0) < 0
					: Double.compare(other.magnitude, 5.0) < 0 || Double.compare(base.magnitude, 2.0) < 0)
				continue;
			// The distance is computed last because it is the costliest test; the first match ends
			// the search.
			if (isInAntipodeZone(base, other))
				return true;
		}
		return false;
	}

	/** Sets hasAntipode on every listed quake; saves the list when asked. */
	public static void refreshAlerts(boolean save) {
		List<EarthquakeMarker> list = GcmIntentService.quakes;
		if (list == null)
			return;
		synchronized (list) {
			// Every quake is compared with the whole list while the lock is held, so the work
			// grows with the square of the list's size.
			for (EarthquakeMarker marker : list)
				marker.quake.hasAntipode = hasAntipodeQuake(marker.quake, list) ? 1 : 0;
		}
		// If no load or save has ever set appContext, the flags change only in memory.
		if (save && appContext != null)
			saveQuakes(appContext, "eqData", list, null);
	}

	/** Marks the markers of the largest and the closest quake as highlighted, and clears the others. */
	public static void updateHighlightedQuakes(Context context, Earthquake largest, Earthquake closest) {
		List<EarthquakeMarker> list = GcmIntentService.quakes;
		if (list == null)
			return;
		synchronized (list) {
			// Matching is by id only. A null largest or closest simply highlights nothing for that
			// role, and every other marker is cleared.
			for (EarthquakeMarker marker : list)
				marker.highlighted = (largest != null && marker.quake.id == largest.id)
						|| (closest != null && marker.quake.id == closest.id);
		}
	}

	/** Quiet hours are on and the time of day lies from the start up to the end, across midnight when the end is earlier. */
	public static boolean isQuietHours(Context context) {
		if (!AppSettings.quietHoursEnabled)
			return false;
		// Only hour and minute count; the date part of the stored start and end times is ignored.
		int now = minuteOfDay(System.currentTimeMillis());
		int start = minuteOfDay(AppSettings.quietHoursStart);
		int end = minuteOfDay(AppSettings.quietHoursEnd);
		// Example: with start 22:00 (1320) and end 07:00 (420), start is greater, so 23:30 (1410)
		// and 06:00 are quiet and noon is not. When start equals end, no minute is quiet.
		if (start <= end)
			return now >= start && now < end;
		return now >= start || now < end;
	}

	private static int minuteOfDay(long millis) {
		// Uses the device's default time zone, so quiet hours follow local wall-clock time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * The moon's phase at the date (0, new moon, to 29) as the drawable "p" + phase + size; null
	 * for a null date. The phase is the same everywhere, so utc does not change it.
	 */
	public static MoonData getMoonData(Context context, Date date, boolean utc, String size) {
		if (date == null)
			return null;
		// Java's % keeps the sign of the dividend, so a date before the reference new moon gives a
		// negative age, which the next step moves into range.
		double ageDays = ((date.getTime() - NEW_MOON_MS) / 86400000.0) % SYNODIC_MONTH_DAYS;
		if (ageDays < 0)
			ageDays += SYNODIC_MONTH_DAYS;
		// Maps the age onto 30 steps and rounds to the nearest. An age of 14.77 days gives 15.0,
		// so phase 15. An age of 29.3 days gives 29.77 + 0.5, which floors to 30, and % 30 wraps
		// it to 0, the new moon.
		int phase = (int) Math.floor(ageDays / SYNODIC_MONTH_DAYS * 30 + 0.5) % 30;
		MoonData moonData = new MoonData();
		// getIdentifier returns 0 when no drawable has that name, for example for an unknown size
		// suffix.
		moonData.index = context.getResources().getIdentifier("p" + phase + size, "drawable", context.getPackageName());
		return moonData;
	}

	/** The time of day on a "24" or "12" hour clock, in UTC or in the shown zone; null for a null date. */
	public static String formatTime(Context context, Date date, boolean utc, String clock) {
		if (date == null)
			return null;
		// Any clock value other than "12", including null, gives the 24-hour pattern. "h:mm a"
		// prints, for example, "1:05 PM".
		String pattern = "12".equals(clock) ? "h:mm a" : "HH:mm";
		return utc ? DateUtils2.formatDateUtc(date, pattern) : DateUtils2.formatDate(date, pattern);
	}
}
