/*
 * Exercises AlertManager and BaseEqActivity under Robolectric. setUp clears the static alerts and
 * quake list, stores a location and alert settings in the default preferences, and records every
 * shadow media player so a sound can be found by its URI. Each test adds quakes, triggers a
 * refresh with onResult(true) or a new AlertManager, and checks the alert list, the players'
 * states, the speech service, the level bars or the saved alerts file. Every media file is
 * reported as 100 ms long with no preparation delay.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;
import com.bravotro.android.earthquakestracker.utils.LevelBarDrawable;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alerts after a refresh, their sounds and voice, the level bars, and the alerts file. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    /**
     * Filled by the create listener in setUp, in creation order, across the whole test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        AlertManager.alerts = null;
        GcmIntentService.quakes = Collections.synchronizedList(new ArrayList<EarthquakeMarker>());
        // The saved location is (35, -117). Quakes at (35.2, -117.3) or (35.1, -117.1) lie a few
        // tens of kilometres from it.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("appeula", true).putString("connectivityHost", "127.0.0.1")
                .putFloat("myLat", 35.0f).putFloat("myLon", -117.0f)
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_PROXY_VOICE), true)
                .putString(context.getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY), "5");
        prefs.commit();
        RefreshPrefs.setNeedsRefresh(context, false);
        // MediaInfo(100, 0) makes every source 100 ms long and ready at once, so idling the looper
        // past 100 ms completes playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static void add(long id, double lat, double lon, double mag, long time) {
        Earthquake q = new Earthquake();
        q.id = id;
        q.latitude = lat;
        q.longitude = lon;
        q.magnitude = mag;
        // previousMagnitude equals magnitude, so prepare leaves it as set here.
        q.previousMagnitude = mag;
        q.depth = 10;
        q.region = "Region " + id;
        q.time = new Date(time);
        GcmIntentService.quakes.add(new EarthquakeMarker(q));
    }

    private ShadowMediaPlayer player(String uri) {
        // Data sources are compared as Robolectric's DataSource keys built from the same URI; null
        // means no player was created for that sound.
        DataSource source = DataSource.toDataSource(context, Uri.parse(uri));
        for (ShadowMediaPlayer shadow : players)
            if (source.equals(shadow.getDataSource()))
                return shadow;
        return null;
    }

    @Test
    public void nearbyQuakeOfTodayAlertsOnceWithTheProximitySoundThenIsSpoken() {
        add(7, 35.2, -117.3, 3.5, now);
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        activity.onResult(true);

        assertEquals(1, AlertManager.alerts.size());
        assertEquals(0, AlertManager.alerts.get(0).index);
        assertEquals(ShadowMediaPlayer.State.STARTED, player(AppSettings.proximitySoundUri).getState());
        // Only the proximity sound plays for this quake; the magnitude player exists but is never
        // started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(AppSettings.magnitudeSoundUri).getState());

        // Past the 100 ms sound length, which lets whatever waits on the sound go on to start the
        // speech service.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent speech = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The spoken text must parse back to quake 7.
        assertEquals(7, GcmIntentService.parseMessage(context, speech.getStringExtra("text")).id);

        activity.onResult(true);
        // A second refresh with the same quake adds no alert, and the proximity player is left
        // completed rather than restarted.
        assertEquals(1, AlertManager.alerts.size());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player(AppSettings.proximitySoundUri).getState());
    }

    @Test
    public void inQuietHoursTheProximitySoundPlaysOnlyWithItsBypass() {
        // The window runs from an hour ago to an hour ahead, so now is inside it whether or not it
        // crosses midnight.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_IS_QUIET_HOURS), true)
                .putLong(context.getString(R.string.PREFERENCE_KEY_QUIET_HOURS_START), now - 3600000L)
                .putLong(context.getString(R.string.PREFERENCE_KEY_QUIET_HOURS_END), now + 3600000L)
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_PROXY), false).commit();
        add(7, 35.2, -117.3, 3.5, now);
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        activity.onResult(true);
        assertEquals(1, AlertManager.alerts.size());
        // Prepared but not started: quiet hours hold the sound back.
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(AppSettings.proximitySoundUri).getState());

        // Set on the static directly rather than through the preferences; the new quake 8 makes
        // the next refresh alert again.
        AppSettings.bypassQuietForProximity = true;
        add(8, 35.1, -117.1, 3.6, now);
        activity.onResult(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, player(AppSettings.proximitySoundUri).getState());
    }

    @Test
    public void aProximitySoundThatCannotBeOpenedAfterSettingsFallsBackToTheBundledOne() {
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        // The first refresh creates the proximity player on the default sound; that shadow is kept
        // for the final check.
        activity.onResult(true);
        ShadowMediaPlayer proximity = player(AppSettings.proximitySoundUri);
        proximity.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Uri gone = Uri.parse("content://media/external/audio/media/404");
        // Opening the chosen content URI will throw IOException, so the player cannot switch to
        // it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, gone), new IOException("gone"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT), gone.toString()).commit();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK from settings is what makes the activity take up the new ringtone
        // preference.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);

        add(7, 35.2, -117.3, 3.5, now);
        activity.onResult(true);
        // The same shadow, still on the default sound, plays: a failed switch leaves the previous
        // sound usable.
        assertEquals(ShadowMediaPlayer.State.STARTED, proximity.getState());
    }

    @Test
    public void levelBarsShowThePastDaysCountAndEnergyAgainstTheBaseline() {
        add(1, 10, 10, 5.0, now - 3600000L);
        add(2, 10, 10, 6.0, now - 7200000L);
        add(3, 10, 10, 5.5, now - 36000000L);
        add(4, 10, 10, 4.0, now - 3600000L);
        add(5, 10, 10, 7.0, now - 2 * 86400000L);
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();

        // 3 quakes of 5 or more against 2 x 4.6657; e^5 + e^6 + e^5.5 against 2 x 1125.8
        TextProgressBar count = activity.findViewById(R.id.activityLevel);
        TextProgressBar energy = activity.findViewById(R.id.energyLevel);
        // 3 / 9.3314 is 0.32, so 32. Quake 4 is under 5 and quake 5 is two days old, so neither
        // counts.
        assertEquals(32, count.getProgress());
        // e^5 + e^6 + e^5.5 is about 796.5, and 796.5 / 2251.6 is 0.354, so 35.
        assertEquals(35, energy.getProgress());
        // The drawable's level is the progress times 100 on Android's 0 to 10000 drawable level
        // scale.
        assertEquals(3500, ((LevelBarDrawable) energy.getProgressDrawable()).getLevel());
    }

    @Test
    public void levelBarTextIsRedrawnWhenTheFullBarsPercentChanges() {
        for (int i = 1; i <= 10; i++)
            add(i, 10, 10, 5.0, now - 3600000L);
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        TextProgressBar count = activity.findViewById(R.id.activityLevel);
        assertEquals(100, count.getProgress()); // 107%
        // Clears the flag so that only a redraw caused by the next showAlertLevels counts.
        shadowOf(count).clearWasInvalidated();

        add(11, 10, 10, 5.0, now - 3600000L);
        activity.showAlertLevels(); // 118%: the bar stays full, only its text changes
        // The progress cannot move past 100, so only an explicit invalidate redraws the new
        // percentage text.
        assertTrue(shadowOf(count).wasInvalidated());
    }

    @Test
    public void alertsSurviveARestart() {
        BaseEqActivity.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Loads the stored settings into the statics so that AlertManager sees the location and
        // thresholds.
        GcmIntentService.loadPreferences(context);
        add(7, 35.2, -117.3, 3.5, now);
        // Element 0 of the result is true when the check found a new alert.
        assertTrue(new AlertManager(context).checkForNewAlerts()[0]);

        AlertManager.alerts = null;
        // With the static cleared, the constructor has to rebuild the alerts from what the first
        // manager stored.
        AlertManager restarted = new AlertManager(context);
        assertEquals(7, AlertManager.alerts.get(0).quake.id);
        // The reloaded alert already covers quake 7, so checking again finds nothing new.
        assertFalse(restarted.checkForNewAlerts()[0]);
    }

    @Test
    public void clearHistoryInSettingsEmptiesTheAlertsOnReturn() throws Exception {
        add(7, 35.2, -117.3, 3.5, now);
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        activity.onResult(true);
        assertEquals(1, AlertManager.alerts.size());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The settings activity is built from the same intent the menu item started, as it would
        // be on a device.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preference clear = settings.findPreference("button_clear_history");
        // The click listener is invoked directly rather than through a view click.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);

        assertTrue(AlertManager.alerts.isEmpty());
        // The alerts file must also hold an empty list, not just the static.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("alertsData.dat"))) {
            assertTrue(((List<?>) in.readObject()).isEmpty());
        }
    }
}
