/*
 * Drives AlertHandler under Robolectric against four quakes in GcmIntentService.quakes, reading
 * the chart's private dataset and renderer by reflection. setUp resets the shared statics and
 * makes AsyncTask work run inline, so startLoading followed by idling the main looper leaves a
 * finished chart. One test instead runs the load on a real thread so the fragment can be removed
 * mid-save. The tests check energy totals per day and their unit, stacked magnitude bars, spinner
 * choices kept in the preferences and restored after the statics reset, and that every quake
 * reaches the database.
 */
package com.bravotro.android.earthquakestracker;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.EarthquakeDatabase;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import static org.junit.Assert.*;

/** The statistics fragment in a host that implements its listener. */
@RunWith(RobolectricTestRunner.class)
public class AlertHandlerTest {

	/**
	 * The listener is implemented with an empty body; no test here checks point selection.
	 */
	public static class Host extends FragmentActivity implements AlertHandler.OnFragmentInteractionListener {
		@Override
		public void onPointSelected(int year) {
		}
	}

	static final long DAY = 86400000L;
	static final long MARCH_1 = 1709251200000L; // 2024-03-01 00:00 UTC

	/**
	 * Only id, magnitude and time are set; the other Earthquake fields keep their defaults.
	 */
	static EarthquakeMarker quake(long id, double magnitude, long time) {
		Earthquake eq = new Earthquake();
		eq.id = id;
		eq.magnitude = magnitude;
		eq.time = new Date(time);
		return new EarthquakeMarker(eq);
	}

	@Before
	public void setUp() {
		// Runs each AsyncTask body at once on the calling thread, so a load has finished before
		// the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// These are statics that carry over between tests, so each one is reset here.
		AppSettings.syncing = false;
		AppSettings.loading = false;
		AppSettings.sortField = 0;
		AppSettings.sortOrder = 1;
		BaseEqActivity.lastMessage = "past week";
		GcmIntentService.quakes = new ArrayList<EarthquakeMarker>();
		// newest first: days 1, 2 (two quakes) and 5 of March
		GcmIntentService.quakes.add(quake(4, 5.0, MARCH_1 + 4 * DAY + 10 * 3600000L));
		// The quakes are M4 on day 2 at noon, M6 on day 2 at 08:00 and M5 on day 1 at 06:00; day 5
		// holds the M5 added above.
		GcmIntentService.quakes.add(quake(3, 4.0, MARCH_1 + DAY + 12 * 3600000L));
		GcmIntentService.quakes.add(quake(2, 6.0, MARCH_1 + DAY + 8 * 3600000L));
		GcmIntentService.quakes.add(quake(1, 5.0, MARCH_1 + 6 * 3600000L));
	}

	private static Object field(Object owner, String name) throws Exception {
		// Looks the name up on AlertHandler, so owner must be an AlertHandler (or null for a
		// static field).
		Field f = AlertHandler.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static double[] ys(XYSeries series) {
		double[] y = new double[series.getItemCount()];
		for (int i = 0; i < y.length; i++)
			y[i] = series.getY(i);
		return y;
	}

	private AlertHandler open(Host host) {
		AlertHandler handler = new AlertHandler();
		// The fragment is committed and the looper idled before loading, so its views exist when
		// startLoading fills the chart.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, handler).commitNow();
		ShadowLooper.idleMainLooper();
		handler.startLoading();
		ShadowLooper.idleMainLooper();
		return handler;
	}

	@Test
	public void energyByDayThenMagnitudeBarsKeptInPreferences() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		BaseEqActivity.preferences = prefs;
		prefs.edit().clear().putInt("GRAPH_TYPE_SELECTED", 1).putInt("GRAPH_FORM_SELECTED", 0).commit();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		AlertHandler handler = open(host);

		// energy by day: one point per day from March 1 to 5, in terajoules (10^(1.5 M + 4.8) J)
		assertEquals(1, AlertHandler.graphBy);
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) field(handler, "dataset");
		XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) field(handler, "chartRenderer");
		assertEquals(1, dataset.getSeriesCount());
		// M5 gives 10^12.3 J, about 2.0 TJ. Day 2 adds M6 (10^13.8, about 63.1 TJ) and M4 (about
		// 0.063 TJ), totalling 63.2. Days 3 and 4 have no quakes and show 0.
		assertArrayEquals(new double[] {2.0, 63.2, 0, 0, 2.0}, ys(dataset.getSeriesAt(0)), 1e-9);
		assertEquals("Terajoule", renderer.getYTitle());
		assertEquals(host.getString(R.string.est_energy_by_day) + ": past week", renderer.getChartTitle());

		// magnitude frequency as stacked bars: bands [6-7), [5-6), [4-5), each on top of the ones below
		((Spinner) host.findViewById(R.id.spinnerGraphType)).setSelection(1);
		// Idling lets the spinner's selection callback run and rebuild the chart before the form
		// changes.
		ShadowLooper.idleMainLooper();
		((Spinner) host.findViewById(R.id.spinnerGraphForm)).setSelection(1);
		ShadowLooper.idleMainLooper();
		dataset = (XYMultipleSeriesDataset) field(handler, "dataset");
		assertEquals(3, dataset.getSeriesCount());
		assertEquals("[6-7)", dataset.getSeriesAt(0).getTitle());
		// Stacked, so each series is the total of its own band and all bands below it. Day 2 has
		// one M6 and one M4, giving 2, 1 and 1 from the top band down. Day 1 and day 5 each have
		// one M5, giving 1, 1 and 0.
		assertArrayEquals(new double[] {1, 2, 0, 0, 1}, ys(dataset.getSeriesAt(0)), 1e-9);
		assertArrayEquals(new double[] {1, 1, 0, 0, 1}, ys(dataset.getSeriesAt(1)), 1e-9);
		assertArrayEquals(new double[] {0, 1, 0, 0, 0}, ys(dataset.getSeriesAt(2)), 1e-9);
		// Picking type position 1 leaves 2 in GRAPH_TYPE_SELECTED, while form position 1 is stored
		// as 1.
		assertEquals(2, prefs.getInt("GRAPH_TYPE_SELECTED", -1));
		assertEquals(1, prefs.getInt("GRAPH_FORM_SELECTED", -1));

		// next opening, as after a restart (energy and line in the statics): the choices come back
		host.getSupportFragmentManager().beginTransaction().remove(handler).commitNow();
		Field type = AlertHandler.class.getDeclaredField("graphType");
		Field form = AlertHandler.class.getDeclaredField("graphForm");
		type.setAccessible(true);
		form.setAccessible(true);
		// Puts the statics back to energy and line, so the Magnitude and Bar seen next can come
		// only from the preferences.
		type.setInt(null, 1);
		form.setInt(null, 0);
		handler = open(host);
		assertEquals("Magnitude", ((Spinner) host.findViewById(R.id.spinnerGraphType)).getSelectedItem());
		assertEquals("Bar", ((Spinner) host.findViewById(R.id.spinnerGraphForm)).getSelectedItem());
		assertEquals(3, ((XYMultipleSeriesDataset) field(handler, "dataset")).getSeriesCount());
	}

	@Test
	public void energyUnderAKilojouleIsDrawnInJoules() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		BaseEqActivity.preferences = prefs;
		prefs.edit().clear().putInt("GRAPH_TYPE_SELECTED", 1).putInt("GRAPH_FORM_SELECTED", 0).commit();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		AlertHandler handler = open(host);
		assertEquals("Terajoule", ((XYMultipleSeriesRenderer) field(handler, "chartRenderer")).getYTitle());

		// one quake of magnitude -2: 10^(1.5 x -2 + 4.8) = 63 J, in joules and unscaled
		GcmIntentService.quakes = new ArrayList<EarthquakeMarker>();
		// Replaces the four shared quakes, so this load sees only this one.
		GcmIntentService.quakes.add(quake(5, -2.0, MARCH_1));
		handler.startLoading();
		ShadowLooper.idleMainLooper();
		assertEquals("Joules", ((XYMultipleSeriesRenderer) field(handler, "chartRenderer")).getYTitle());
		// 10^1.8 is about 63.1 J; the chart shows 63.0, a whole number of joules, with no
		// terajoule scaling.
		assertArrayEquals(new double[] {63.0},
				ys(((XYMultipleSeriesDataset) field(handler, "dataset")).getSeriesAt(0)), 1e-9);
	}

	@Test
	public void leavingTheChartWhileTheLoadSavesKeepsEveryQuake() throws Exception {
		final Thread[] load = new Thread[1];
		// Each AsyncTask now runs on its own new thread; load keeps it so the test can wait for it
		// to finish.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				load[0] = new Thread(r);
				load[0].start();
			}
		});
		// the load's save pauses after its first quake, so the chart is left while it writes
		final CountDownLatch saving = new CountDownLatch(1);
		// An anonymous subclass whose iterator stalls. The first next() called off the main thread
		// releases the latch, then spins for 300 ms, giving the test time to remove the fragment
		// while the save is still reading the list.
		GcmIntentService.quakes = new ArrayList<EarthquakeMarker>(GcmIntentService.quakes) {
			@Override
			public Iterator<EarthquakeMarker> iterator() {
				final Iterator<EarthquakeMarker> it = super.iterator();
				return new Iterator<EarthquakeMarker>() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public EarthquakeMarker next() {
						// On a plain thread Looper.myLooper() is null, which differs from the main
						// looper. Only the first such call stalls, because the count is then 0.
						if (Looper.myLooper() != Looper.getMainLooper() && saving.getCount() > 0) {
							saving.countDown();
							long end = System.currentTimeMillis() + 300;
							while (System.currentTimeMillis() < end)
								Thread.yield();
						}
						return it.next();
					}
				};
			}
		};
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		AlertHandler handler = new AlertHandler();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, handler).commitNow();
		handler.startLoading();
		// Blocks until the load has begun iterating, so the removal below happens during the save.
		saving.await();
		host.getSupportFragmentManager().beginTransaction().remove(handler).commitNow();
		// Waiting for the load thread ensures the database holds whatever the save wrote before it
		// is counted.
		load[0].join();

		EarthquakeDatabase store = new EarthquakeDatabase(host);
		// All four quakes must be in the eqdata table even though the fragment was gone before the
		// save finished.
		assertEquals(4, DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "eqdata"));
		store.close();
	}
}
