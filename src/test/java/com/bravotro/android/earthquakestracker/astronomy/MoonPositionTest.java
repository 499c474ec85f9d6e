/*
 * Checks MoonPosition.moonElevation, which returns a flag and an elevation in degrees for a
 * quake's time and place. It also checks that MoonPosition's hour angle has the sign that
 * MoonAltitude's azimuth implies. quake() builds an Earthquake carrying only a UTC time and a
 * location.
 */
package com.bravotro.android.earthquakestracker.astronomy;

import com.bravotro.android.earthquakestracker.Earthquake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The moon flag stored with each downloaded quake. */
@RunWith(RobolectricTestRunner.class)
public class MoonPositionTest {

	private static Earthquake quake(int year, int month, int day, int hour, int minute, double lat, double lon) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		Earthquake q = new Earthquake();
		q.time = c.getTime();
		q.latitude = lat;
		q.longitude = lon;
		return q;
	}

	@Test
	public void moonUpOrDownAtTheQuake() {
		// London at the first quarter of 15 April 2024, 19:13 UTC: the moon stands about 62 degrees high.
		double[] up = MoonPosition.moonElevation(RuntimeEnvironment.getApplication(),
				quake(2024, 4, 15, 19, 13, 51.5074, -0.1278));
		// Element 0 is 1 when the moon is up; element 1 is the elevation in degrees, within 0.3.
		assertEquals(1, up[0], 0);
		assertEquals(62.2, up[1], 0.3);
		// Longyearbyen on 22 June 2024: the moon stays below the horizon all day.
		double[] down = MoonPosition.moonElevation(RuntimeEnvironment.getApplication(),
				quake(2024, 6, 22, 10, 0, 78.2232, 15.6267));
		// Element 0 is -1 when the moon is below the horizon.
		assertEquals(-1, down[0], 0);
		// With a null context the elevation element is 0.
		assertEquals(0, MoonPosition.moonElevation(null, quake(2024, 6, 22, 10, 0, 0, 0))[1], 0);
	}

	@Test
	public void hourAngleIsWestOfTheMeridianWhenTheMoonIsInTheWest() {
		// At Greenwich the hour angle is negative while the moon stands east of south, positive west.
		for (int hour : new int[] {15, 21}) {
			// At 15:00 and 21:00 UTC on the same day at Greenwich, one time before the moon
			// crosses the meridian and one after.
			Earthquake at = quake(2024, 4, 15, hour, 0, 51.4769, 0);
			MoonPosition moon = new MoonPosition(at.time);
			moon.computePositions();
			MoonAltitude seen = new MoonAltitude(at.time, at.latitude, at.longitude);
			seen.calculate();
			// Adding 180 before normalizing and subtracting it after moves the wrap point to ±180,
			// so a raw angle of 350 reads as -10.
			double hourAngle = MoonPosition.normalizeDegrees(moon.getHourAngle() + 180) - 180;
			// An azimuth past π radians, the western half of the sky, must coincide with a
			// positive hour angle.
			assertEquals("at " + hour + " UTC", seen.azimuthRad > Math.PI, hourAngle > 0);
		}
	}
}
