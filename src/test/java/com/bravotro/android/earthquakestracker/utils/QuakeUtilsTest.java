/*
 * Tests the static helpers of QuakeUtils and DateUtils2 under Robolectric: saving and loading
 * quakes to a named file, checking a quake is valid, formatting, distances, antipode flags,
 * energy, quiet hours, UTC dates and moon-phase images. Several tests change process-wide state:
 * the default TimeZone, AppSettings fields and GcmIntentService.quakes. tearDown puts back the
 * zone and clears the quake list after every test. The tests that set AppSettings fields reset
 * those fields themselves at the end.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.bravotro.android.earthquakestracker.Earthquake;
import com.bravotro.android.earthquakestracker.GcmIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** The rules of the data model's helpers and the moon's phase. */
@RunWith(RobolectricTestRunner.class)
public class QuakeUtilsTest {
	/**
	 * Captured once, when the class loads, so that tearDown can restore the zone that nowAt and
	 * the date test replace.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		TimeZone.setDefault(ZONE);
		// Cleared so that no later test sees the list the antipode test filled.
		GcmIntentService.quakes = null;
	}

	/**
	 * Depth is fixed at 10 and region is "Region <id>", so every quake built here passes
	 * isValidQuake unless a test changes a field, and a loaded quake can be matched by its region.
	 */
	private static Earthquake quake(long id, double lat, double lon, double mag, long timeMs) {
		Earthquake q = new Earthquake();
		q.id = id;
		q.latitude = lat;
		q.longitude = lon;
		q.magnitude = mag;
		q.depth = 10;
		q.region = "Region " + id;
		q.time = new Date(timeMs);
		return q;
	}

	@Test
	public void saveThenLoadKeepsTheQuakesAndAMissingFileGivesAnEmptyList() {
		List<EarthquakeMarker> list = new ArrayList<EarthquakeMarker>();
		list.add(new EarthquakeMarker(quake(1, 35.0, 139.0, 6.1, 1700000000000L)));
		list.add(new EarthquakeMarker(quake(2, -12.5, -77.0, 4.4, 1700000600000L)));
		boolean[] saved = QuakeUtils.saveQuakes(context, "eqTest", list, null);
		assertTrue(saved[0]);
		assertFalse(saved[1]);

		List<EarthquakeMarker> loaded = QuakeUtils.loadQuakes(context, "eqTest");
		assertEquals(2, loaded.size());
		// The list loads back in the order it was saved, so index 1 is quake 2, and its time keeps
		// every millisecond.
		assertEquals(2, loaded.get(1).quake.id);
		assertEquals("Region 2", loaded.get(1).quake.region);
		assertEquals(4.4, loaded.get(1).quake.magnitude, 0);
		assertEquals(1700000600000L, loaded.get(1).quake.time.getTime());

		// A name that was never saved gives an empty list, not null or an exception.
		assertTrue(QuakeUtils.loadQuakes(context, "noSuchFile").isEmpty());
	}

	@Test
	public void validityNeedsTimePlacesInRangeAndNumbers() {
		// The bounds are inclusive: 90 and -180 pass and 90.5 and -180.5 fail. Time 0 (the epoch)
		// counts as present; only a null time makes a quake invalid.
		assertTrue(QuakeUtils.isValidQuake(quake(1, 90, -180, 5, 0)));
		Earthquake noTime = quake(1, 0, 0, 5, 0);
		noTime.time = null;
		assertFalse(QuakeUtils.isValidQuake(noTime));
		assertFalse(QuakeUtils.isValidQuake(quake(1, 90.5, 0, 5, 0)));
		assertFalse(QuakeUtils.isValidQuake(quake(1, 0, -180.5, 5, 0)));
		assertFalse(QuakeUtils.isValidQuake(quake(1, 0, 0, Double.NaN, 0)));
		Earthquake noDepth = quake(1, 0, 0, 5, 0);
		// a missing depth in a push message stays NaN through round
		noDepth.depth = QuakeUtils.round(Double.NaN, 0);
		assertFalse(QuakeUtils.isValidQuake(noDepth));
	}

	@Test
	public void coordinateRegionAndNumberTexts() {
		// At most three decimals are kept and trailing zeros are dropped: 35.6823 gives 35.682 and
		// -12.5 gives 12.5. A negative latitude is S and a negative longitude W; a longitude of 0
		// counts as E.
		assertArrayEquals(new String[] {"35.682ºN", "139.692ºW"}, QuakeUtils.formatCoordinates(35.6823, -139.6917));
		assertArrayEquals(new String[] {"12.5ºS", "0ºE"}, QuakeUtils.formatCoordinates(-12.5, 0));
		// Whole values lose their ".0", and a value already rounded to one place prints as that
		// one place.
		assertEquals("10", QuakeUtils.formatNumber(10.0));
		assertEquals("6.2", QuakeUtils.formatNumber(QuakeUtils.round(6.2137, 1)));
		// A tie at the kept digit goes up: 2.45 to one place gives 2.5.
		assertEquals(2.5, QuakeUtils.round(2.45, 1), 0);
		// Each word is lowercased apart from its first letter, and a hyphen starts a new word, as
		// in Mid-Atlantic.
		assertEquals("Off Coast of Northern California", QuakeUtils.formatRegion("OFF COAST OF NORTHERN CALIFORNIA"));
		assertEquals("Mid-Atlantic Ridge", QuakeUtils.formatRegion("MID-ATLANTIC RIDGE"));
	}

	@Test
	public void distanceFromTheSavedLocationAndBetweenPoints() {
		AppSettings.myLatitude = 40.4168f; // Madrid
		AppSettings.myLongitude = -3.7038f;
		// The one-argument form measures from AppSettings.myLatitude and myLongitude; Madrid to
		// Barcelona is about 505 km, with 3 km of slack.
		assertEquals(505, QuakeUtils.distanceKm(quake(1, 41.3874, 2.1686, 4, 0)), 3); // Barcelona
		// One degree of longitude on the equator is about 111.2 km, and the result is an integer,
		// so exactly 111 is expected.
		assertEquals(111, QuakeUtils.distanceKm(new LatLng(0, 0), new LatLng(0, 1)));
		// The saved location is a static that outlives the test, so it is put back to 0.
		AppSettings.myLatitude = 0f;
		AppSettings.myLongitude = 0f;
	}

	@Test
	public void antipodeZoneAndFlagsFollowTheMagnitudeAndTimeRules() {
		long t = 1700000000000L;
		Earthquake japan = quake(1, 35.0, 139.0, 6.0, t);
		// The antipode of (35, 139) is (-35, -41), so (-34, -40) is one degree away from it; the
		// quake comes 30 minutes after the Japan quake.
		Earthquake atItsAntipode = quake(2, -34.0, -40.0, 3.0, t + 1800000L);
		Earthquake small = quake(3, 10.0, 20.0, 4.0, t);
		// (-10, -160) is exactly the antipode of (10, 20), but the base quake there is only
		// magnitude 4.0.
		Earthquake laterAtSmallsAntipode = quake(4, -10.0, -160.0, 3.0, t + 600000L);
		assertTrue(QuakeUtils.isInAntipodeZone(japan, atItsAntipode));
		// (-35, -90) is 49 degrees of longitude from the antipode, which is outside the zone.
		assertFalse(QuakeUtils.isInAntipodeZone(japan, quake(5, -35.0, -90.0, 3.0, t)));

		GcmIntentService.quakes = Collections.synchronizedList(new ArrayList<EarthquakeMarker>());
		for (Earthquake q : new Earthquake[] {japan, atItsAntipode, small, laterAtSmallsAntipode})
			GcmIntentService.quakes.add(new EarthquakeMarker(q));
		// refreshAlerts writes hasAntipode on the quakes in GcmIntentService.quakes, so the list
		// has to be filled before the call.
		QuakeUtils.refreshAlerts(false);
		int[] flags = new int[4];
		for (int i = 0; i < 4; i++)
			flags[i] = GcmIntentService.quakes.get(i).quake.hasAntipode;
		// a later quake needs a base of 5 or more; an earlier one must be 5 or more itself
		assertArrayEquals(new int[] {1, 1, 0, 0}, flags);
	}

	@Test
	public void energyAndItsText() {
		// 1.995e12 is 10^12.3, that is 10^(1.5·M + 4.8) at M = 5; the delta allows 1e10 joules.
		assertEquals(1.995e12, QuakeUtils.energyOf(5.0f), 1e10);
		// At magnitude 12 the energy would be 10^22.8, which is far above what a long can hold, so
		// the result is capped at Long.MAX_VALUE instead of overflowing.
		assertEquals(Long.MAX_VALUE, QuakeUtils.energyOf(12.0f));
		// The unit steps by factors of 1000 and is shown with one decimal (2.0 TJ, 2.5 GJ); plain
		// joules are shown with no decimal.
		assertEquals("2.0 TJ", QuakeUtils.formatEnergy(QuakeUtils.energyOf(5.0f)));
		assertEquals("2.5 GJ", QuakeUtils.formatEnergy(2500000000L));
		assertEquals("500 J", QuakeUtils.formatEnergy(500));
	}

	/** Makes the local time of day now hour:minute by choosing the default zone. */
	private static void nowAt(int hour, int minute) {
		// Minutes since midnight UTC, from 0 to 1439.
		long utcMinute = (System.currentTimeMillis() / 60000) % 1440;
		// This is the zone offset in minutes that turns UTC now into hour:minute. The first % can
		// be negative, so 1440 is added before the second %. For example, at 10:00 UTC (600),
		// asking for 23:30 (1410) gives 810.
		long diff = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
		// Folds the offset into -719..720; 810 becomes -630, a UTC-10:30 zone in which 10:00 UTC
		// is 23:30 of the previous day.
		if (diff > 720)
			diff -= 1440;
		TimeZone.setDefault(new SimpleTimeZone((int) (diff * 60000), "Test"));
	}

	private static void quietHours(int startHour, int endHour) {
		// Calendar.getInstance uses the default zone that nowAt just set, so nowAt must be called
		// first. Seconds and milliseconds are left as they are now.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, startHour);
		AppSettings.quietHoursStart = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, endHour);
		AppSettings.quietHoursEnd = cal.getTimeInMillis();
	}

	@Test
	public void quietHoursInsideOutsideAndAcrossMidnight() {
		AppSettings.quietHoursEnabled = true;
		nowAt(12, 0);
		quietHours(9, 17);
		assertTrue(QuakeUtils.isQuietHours(context));
		// A window from 23 to 8 runs across midnight, so noon falls outside it.
		quietHours(23, 8);
		assertFalse(QuakeUtils.isQuietHours(context));
		nowAt(23, 30);
		quietHours(23, 8);
		assertTrue(QuakeUtils.isQuietHours(context));
		nowAt(7, 30);
		quietHours(23, 8);
		// 7:30 lies in the morning part of the window that runs across midnight.
		assertTrue(QuakeUtils.isQuietHours(context));
		AppSettings.quietHoursEnabled = false;
		// When the feature is off, the answer is false even at a time inside the window.
		assertFalse(QuakeUtils.isQuietHours(context));
	}

	@Test
	public void datesAreParsedAndFormattedInUtc() {
		// Tokyo is a fixed UTC+9 zone, which makes any use of the default zone visible in the
		// results.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		Date date = DateUtils2.parseDateUtc("2024-01-15 13:45:30", null);
		// The text is read as UTC whatever the default zone is.
		assertEquals(1705326330000L, date.getTime());
		// Text in a different pattern gives null instead of throwing.
		assertNull(DateUtils2.parseDateUtc("15/01/2024", null));
		assertEquals("15-01-2024 13:45", DateUtils2.formatDateUtc(date, "dd-MM-yyyy HH:mm"));
		AppSettings.eventTimeUtc = true;
		assertEquals("13:45", DateUtils2.formatDate(date, "HH:mm"));
		AppSettings.eventTimeUtc = false;
		// With eventTimeUtc off, formatDate uses the default zone: 13:45 UTC plus 9 hours is
		// 22:45.
		assertEquals("22:45", DateUtils2.formatDate(date, "HH:mm"));
	}

	@Test
	public void moonPhaseImageAtANewAndAFullMoon() {
		Date newMoon = DateUtils2.parseDateUtc("2024-01-11 11:57:00", null);
		Date fullMoon = DateUtils2.parseDateUtc("2024-03-25 07:00:00", null);
		// getMoonData returns an object whose index is a drawable resource id, and its entry name
		// is checked for a new moon and for a full moon.
		assertEquals("p048", context.getResources().getResourceEntryName(
				QuakeUtils.getMoonData(context, newMoon, false, "48").index));
		assertEquals("p1548", context.getResources().getResourceEntryName(
				QuakeUtils.getMoonData(context, fullMoon, false, "48").index));
		// A null date gives null instead of moon data.
		assertNull(QuakeUtils.getMoonData(context, null, false, "48"));
	}
}
