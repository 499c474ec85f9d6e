package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J11: alerts after a refresh, their sounds and voice, the level bars, and the alerts file. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        AlertManager.alerts = null;
        GcmIntentService.quakes = Collections.synchronizedList(new ArrayList<EarthquakeMarker>());
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("appeula", true).putString("connectivityHost", "127.0.0.1")
                .putFloat("myLat", 35.0f).putFloat("myLon", -117.0f)
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_PROXY_VOICE), true)
                .putString(context.getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY), "5");
        prefs.commit();
        RefreshPrefs.setNeedsRefresh(context, false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static void add(long id, double lat, double lon, double mag, long time) {
        Earthquake q = new Earthquake();
        q.id = id;
        q.latitude = lat;
        q.longitude = lon;
        q.magnitude = mag;
        q.previousMagnitude = mag;
        q.depth = 10;
        q.region = "Region " + id;
        q.time = new Date(time);
        GcmIntentService.quakes.add(new EarthquakeMarker(q));
    }

    private ShadowMediaPlayer player(String uri) {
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
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(AppSettings.magnitudeSoundUri).getState());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent speech = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(7, GcmIntentService.parseMessage(context, speech.getStringExtra("text")).id);

        activity.onResult(true);
        assertEquals(1, AlertManager.alerts.size());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player(AppSettings.proximitySoundUri).getState());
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
        assertEquals(32, count.getProgress());
        assertEquals(35, energy.getProgress());
        assertEquals(3500, ((LevelBarDrawable) energy.getProgressDrawable()).getLevel());
    }

    @Test
    public void alertsSurviveARestart() {
        BaseEqActivity.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        GcmIntentService.loadPreferences(context);
        add(7, 35.2, -117.3, 3.5, now);
        assertTrue(new AlertManager(context).checkForNewAlerts()[0]);

        AlertManager.alerts = null;
        AlertManager restarted = new AlertManager(context);
        assertEquals(7, AlertManager.alerts.get(0).quake.id);
        assertFalse(restarted.checkForNewAlerts()[0]);
    }
}
