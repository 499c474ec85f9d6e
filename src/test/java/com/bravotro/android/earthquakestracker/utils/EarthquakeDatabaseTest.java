/*
 * Puts quakes in the static GcmIntentService.quakes list, has EarthquakeDatabase save them, and
 * then reads back the per-day summaries, the per-day magnitude bins or the row count of the
 * "eqdata" table. The database reads the shared static list, so each test assigns its own list
 * before it builds the database and calls saveAllEarthquakes. The second test makes a quake's Date
 * add a further quake from another thread while the save is under way.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.database.DatabaseUtils;

import com.bravotro.android.earthquakestracker.AlertHandler;
import com.bravotro.android.earthquakestracker.Earthquake;
import com.bravotro.android.earthquakestracker.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EarthquakeDatabaseTest {

	/**
	 * Sets only id, magnitude and time, which is all these tests read; every other Earthquake
	 * field keeps its default.
	 */
	private static EarthquakeMarker quake(long id, double magnitude, long time) {
		Earthquake eq = new Earthquake();
		eq.id = id;
		eq.magnitude = magnitude;
		eq.time = new Date(time);
		return new EarthquakeMarker(eq);
	}

	/** Days without quakes get empty entries; a 2.9 counts in 2 to 2.9 and a 9.3 in 9+. */
	@Test
	public void emptyDaysAreFilledAndMagnitudesBanded() {
		long march1 = 1709251200000L; // 2024-03-01 00:00 UTC
		GcmIntentService.quakes = new ArrayList<EarthquakeMarker>();
		// The 9.3 goes in first although it is three days later, so the order of the days in the
		// result cannot come from the insertion order.
		GcmIntentService.quakes.add(quake(2, 9.3, march1 + 3 * 86400000L + 3600000L));
		GcmIntentService.quakes.add(quake(1, 2.9, march1 + 3600000L));
		AlertHandler.graphBy = 1;
		EarthquakeDatabase db = new EarthquakeDatabase(RuntimeEnvironment.getApplication());
		db.saveAllEarthquakes();

		List<PeriodStats> days = db.getEarthquakeSummaries();
		// Quakes fall on the 1st and the 4th hour of their days, three days apart, so four
		// consecutive days come back: day 1 with the 2.9, empty days 2 and 3, and day 4 with the
		// 9.3.
		assertEquals(4, days.size());
		for (int i = 0; i < 4; i++)
			assertEquals(i + 1, days.get(i).day);
		assertEquals(1, days.get(0).count);
		assertEquals(2.9, days.get(0).magnitudeSum, 1e-9);
		assertEquals(0, days.get(1).count);
		assertEquals(0, days.get(2).energy);
		// energyOf returns a long, so day 4's energy has to equal the single 9.3 quake's energy
		// exactly, with no delta.
		assertEquals(QuakeUtils.energyOf(9.3f), days.get(3).energy);

		List<MagnitudeBin> bins = db.getMagnitudeCounts();
		assertEquals(4, bins.size());
		assertEquals(1, bins.get(0).count2to3);
		assertEquals(0, bins.get(0).count9Plus);
		// The empty days show up in the bins as well, with a zero total count.
		assertEquals(0, bins.get(1).count + bins.get(2).count);
		assertEquals(1, bins.get(3).count9Plus);
		assertEquals(0, bins.get(3).count8to9);
	}

	/** A push message adds a quake on another thread while the table is written: no stored quake is lost. */
	@Test
	public void aQuakeAddedWhileSavingLosesNoStoredQuake() {
		final long march1 = 1709251200000L;
		final List<EarthquakeMarker> quakes = Collections.synchronizedList(new ArrayList<EarthquakeMarker>());
		GcmIntentService.quakes = quakes;
		EarthquakeMarker first = quake(1, 5.0, march1);
		first.quake.time = new Date(march1) {
			// Only the first call to getTime starts the push thread; every later read just returns
			// the time.
			boolean added;

			@Override
			public long getTime() {
				if (!added) {
					added = true;
					// The add goes through the synchronized list, so it takes the same lock that a
					// save holding the list would hold.
					Thread push = new Thread(() -> quakes.add(quake(4, 4.0, march1)));
					push.start();
					try {
						// The wait is capped at 500 ms: if the save holds the list's lock, the
						// push thread blocks, and an unbounded join would hang the test.
						push.join(500);
					} catch (InterruptedException e) {
						// An interrupted wait fails the test instead of letting the save go on
						// quietly.
						throw new AssertionError(e);
					}
				}
				// The Date was built from march1, so apart from its first call this returns the
				// same value as the other two quakes' times.
				return super.getTime();
			}
		};
		quakes.add(first);
		quakes.add(quake(2, 5.5, march1));
		quakes.add(quake(3, 6.0, march1));
		EarthquakeDatabase db = new EarthquakeDatabase(RuntimeEnvironment.getApplication());
		db.saveAllEarthquakes();

		// Exactly three rows means the three quakes present when the save began were all written
		// and the quake pushed during it was not.
		assertEquals(3, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "eqdata"));
	}
}
