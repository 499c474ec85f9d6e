/*
 * Checks that the options menu opens the statistics view, the settings and the watch zones, and
 * that returning from settings applies the changed preferences. setUp saves three magnitude-5
 * quakes of different ages under "eqData" and starts the activity on them before each test. Menu
 * items are delivered by calling onOptionsItemSelected with a RoboMenuItem, and started activities
 * are read back from the activity's shadow.
 */
package com.bravotro.android.earthquakestracker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main menu reaches the statistics and the watch zones. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * A fresh activity built by setUp for each test, already showing the three saved quakes.
     */
    private BaseEqActivity activity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("appeula", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        RefreshPrefs.setNeedsRefresh(context, false);
        GcmIntentService.quakes = null;
        AppSettings.selectedQuakeIndex = 0;
        List<EarthquakeMarker> list = new ArrayList<>();
        // Ages of 30, 400 and 500 days in milliseconds, at 86,400,000 ms per day, so the quakes
        // fall in at least two different years.
        long[] ages = {30L * 86400000L, 400L * 86400000L, 500L * 86400000L};
        for (int i = 0; i < ages.length; i++) {
            Earthquake q = new Earthquake();
            q.id = i + 1;
            q.magnitude = 5;
            q.region = "R" + i;
            q.time = new Date(System.currentTimeMillis() - ages[i]);
            list.add(new EarthquakeMarker(q));
        }
        QuakeUtils.saveQuakes(context, "eqData", list, null);
        activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statisticsOpenFromTheMenuAndAYearPointSelectsItsNewestQuake() {
        // The statistics open in a fragment tagged "alertHandler" whose view must hold the graph
        // layout.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_statistics));
        AlertHandler handler = (AlertHandler) activity.getSupportFragmentManager().findFragmentByTag("alertHandler");
        assertTrue(handler.isAdded());
        assertNotNull(handler.getView().findViewById(R.id.graph_layout));

        java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        calendar.setTime(GcmIntentService.quakes.get(1).quake.time);
        int year = calendar.get(java.util.Calendar.YEAR);
        calendar.setTime(GcmIntentService.quakes.get(2).quake.time);
        // Years are taken in UTC from quakes 1 and 2, which are 400 and 500 days old. If both fall
        // in the same year, that year's newest quake is at index 1; otherwise quake 2 is alone in
        // its year and index 2 is expected. calendar still holds quake 2's year for the call
        // below.
        int expected = calendar.get(java.util.Calendar.YEAR) == year ? 1 : 2;
        activity.onPointSelected(calendar.get(java.util.Calendar.YEAR));
        assertEquals(expected, AppSettings.selectedQuakeIndex);
    }

    @Test
    public void settingsOpenFromTheMenuAndTakeEffectOnReturn() {
        assertEquals("the default satellite type", GoogleMap.MAP_TYPE_HYBRID, BaseEqActivity.map.getMapType());
        // The settings-screens item only adds a fragment tagged "settingsMenu", while
        // menu_settings starts SettingsActivity for a result.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings_screens));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("settingsMenu"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The preferences are written as if changed in settings before the result is delivered, so
        // returning with RESULT_OK must apply them.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.PREFERENCE_KEY_DATE_FORMAT), "yyyy/MM/dd")
                .putString(activity.getString(R.string.PREFERENCE_KEY_MAP_TYPE), "terrain").commit();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, BaseEqActivity.map.getMapType());
        View row = activity.listFragment.adapter.getView(0, null, activity.listFragment.getListView());
        String shown = ((TextView) row.findViewById(R.id.tvTimeDate)).getText().toString();
        // The new "yyyy/MM/dd" format gives, for example, "2024/03/07 ..." followed by " UTC".
        assertTrue(shown, shown.matches("\\d{4}/\\d{2}/\\d{2} .* UTC"));
    }

    @Test
    public void watchZonesOpenFromTheMenu() {
        // Watch zones start a plain activity rather than one started for a result.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_zones));
        assertEquals(ListZoneActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
