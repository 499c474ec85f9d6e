/*
 * Checks MoonAltitude's altitude, rise and set times, distance, age and maximum elevation against
 * expected values for two places, with tolerances. Each test sets the JVM's default time zone to
 * the place's zone; restoreZone puts back the zone saved when the test instance was made, so other
 * tests are not affected.
 */
package com.bravotro.android.earthquakestracker.astronomy;

import org.junit.After;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** The moon's altitude, rise, set, distance and age (MoonAltitude), plain JUnit. */
public class MoonAltitudeTest {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** A UTC time as a Date. */
	private static Date utc(int y, int mo, int d, int h, int mi) {
		// clear() zeroes seconds and milliseconds, so the result falls on a whole UTC minute; the
		// month is passed 1-based and converted to Calendar's 0-based month.
		java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(y, mo - 1, d, h, mi);
		return c.getTime();
	}

	/**
	 * London (51.5074 N, 0.1278 W) at the first quarter of 15 April 2024, 19:13 UTC. The phase
	 * times are the published ones: first quarter 2024-04-15 19:13 UTC, after the new moon of the
	 * total solar eclipse, 2024-04-08 18:21 UTC, so the age is 7.04 days. Altitude, rise, set and
	 * distance are from a high-precision ephemeris (Astronomy Engine 2.1.19, upper limb with 34'
	 * refraction for rise and set): altitude 62.17 degrees, moonset 02:27:28 UTC, moonrise
	 * 09:21:32 UTC, geocentric distance 395,620 km.
	 */
	@Test
	public void firstQuarterInLondon() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		MoonAltitude moon = new MoonAltitude(utc(2024, 4, 15, 19, 13), 51.5074, -0.1278);
		moon.calculate();
		assertEquals(62.17, Math.toDegrees(moon.elevationRad), 0.2);
		// The expected seconds are added in milliseconds (32 s), and the tolerance is 180000 ms,
		// three minutes.
		assertEquals(utc(2024, 4, 15, 9, 21).getTime() + 32000, MoonAltitude.toDate(moon.riseTime).getTime(), 180000);
		assertEquals(utc(2024, 4, 15, 2, 27).getTime() + 28000, MoonAltitude.toDate(moon.setTime).getTime(), 180000);
		// distanceAu is multiplied by kilometres per astronomical unit and compared in kilometres,
		// within 1000 km.
		assertEquals(395620, moon.distanceAu * 149597870.691, 1000);
		assertEquals(7.04, moon.ageDays, 0.02);

		MoonAltitude now = new MoonAltitude(utc(2024, 4, 15, 19, 13), 51.5074, -0.1278);
		// compute() must give the same altitude as calculate()'s elevationRad for the same time
		// and place.
		now.compute();
		assertEquals(moon.elevationRad, now.altitude, 1e-9);
	}

	/**
	 * Longyearbyen (78.22 N) on 22 June 2024, a day after the full moon: the moon stays about 17
	 * degrees below the horizon all day, so it neither rises nor sets.
	 */
	@Test
	public void noMoonriseInTheArcticSummer() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		MoonAltitude moon = new MoonAltitude(utc(2024, 6, 22, 10, 0), 78.2232, 15.6267);
		moon.calculate();
		// toDate gives null when no rise or set was found.
		assertNull(MoonAltitude.toDate(moon.riseTime));
		assertNull(MoonAltitude.toDate(moon.setTime));
		assertTrue(moon.maxElevationDeg < 0);
	}
}
