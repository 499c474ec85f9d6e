/*
 * Exercises GcmIntentService end to end under Robolectric. Each test builds a JSON push with
 * message() and hands it to a fresh service through deliver(). It then inspects the posted
 * notifications, the static quake list, the speech intent the service started, or the open
 * activity. The service and activity keep their state in static fields (GcmIntentService.quakes,
 * BaseEqActivity.instance, AppSettings), so setUp clears them before every test, or one test's
 * quakes would carry into the next. Notifications are read back by id: 10 after a new quake, 20
 * after an upgrade.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.DateUtils2;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;
import com.bravotro.android.earthquakestracker.utils.SpeechIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and speech, delivered the way the app receives them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Sent in every message and expected verbatim in notification titles; the spoken text instead
     * carries it with "ENE" written out as "east north east".
     */
    private static final String REGION = "5 km ENE of Ridgecrest, CA";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test so that message times and the expected relative-time strings share one
     * base; quakes are placed at offsets such as now minus five minutes.
     */
    private final long now = System.currentTimeMillis();
    private NotificationManager manager;

    @Before
    public void setUp() {
        // Static state survives between tests in the same JVM, so the quake list, the
        // running-activity reference and the first-launch flag are reset here.
        GcmIntentService.quakes = null;
        BaseEqActivity.instance = null;
        AppSettings.firstLaunch = true;
        // Quiet hours are turned off so notifications are posted whatever the test machine's clock
        // reads; commit() writes synchronously, so the setting is in place before the first
        // delivery.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_IS_QUIET_HOURS), false).commit();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The time goes out as UTC in DateUtils2.FEED_PATTERN, the pattern the feed uses. magIni is
     * the initial magnitude that an upgrade is reported "from": message("update", 11, 5.0, 4.5, t)
     * yields the text "Upgraded: 5.0ml from 4.5". Doubles concatenate as "4.5" and "5.0", which is
     * why titles read "5.0ml".
     */
    static String message(String action, long id, double mag, double magIni, long time) {
        return "{\"action\":\"" + action + "\",\"data\":{\"type\":\"earthquake\",\"id\":" + id
                + ",\"properties\":{\"mag\":" + mag + ",\"magIni\":" + magIni + ",\"flynn_region\":\"" + REGION
                + "\",\"time\":\"" + DateUtils2.formatDateUtc(new Date(time), DateUtils2.FEED_PATTERN)
                + "\",\"auth\":\"\",\"lat\":35.7,\"lon\":-117.5,\"depth\":10,\"magtype\":\"ml\"}}}";
    }

    /**
     * A new service instance is built for every message, so anything one delivery leaves for the
     * next must live in static fields.
     */
    private void deliver(String message) {
        Intent intent = new Intent(context, GcmIntentService.class).putExtra("message", message);
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the speech service with the intent that was started last; returns what it said. */
    private String spoken() {
        // Takes the oldest started service not yet consumed, so successive calls read the speech
        // requests in the order the deliveries made them.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SpeechIntentService.class.getName(), intent.getComponent().getClassName());
        // Registers US English with the shadow engine as an available language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Robolectric.buildService(SpeechIntentService.class, intent).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never initializes by itself; onInit(SUCCESS) is fired by hand, and the
        // service's speech is read only after this call.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void createPostsANotificationOnTheChannelOfItsSound() {
        // Five minutes old is recent enough to be posted, unlike the twenty-minute-old create in
        // deleteAndOlderMessagesPostNothing.
        long time = now - 5 * 60000L;
        deliver(message("create", 11, 4.5, 4.5, time));

        assertEquals(1, GcmIntentService.quakes.size());
        Notification n = shadowOf(manager).getNotification(10);
        assertEquals("4.5ml " + REGION, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("depth: 10.0 km  @" + DateUtils2.formatDateUtc(new Date(time), "HH:mm:ss"),
                n.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is "/" plus the sound's resource id, so each sound gets its own channel,
        // and the channel's sound is the android.resource URI of that raw resource.
        assertEquals("/" + R.raw.sound_green_notification, n.getChannelId());
        NotificationChannel channel = manager.getNotificationChannel(n.getChannelId());
        assertEquals(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sound_green_notification),
                channel.getSound());
    }

    @Test
    public void theDistanceFromTheSavedLocationIsShownInMiles() {
        // one degree of longitude east of the quake, about 91 km or 57 miles
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("myLat", 35.7f).putFloat("myLon", -116.5f)
                .putString(context.getString(R.string.PREFERENCE_KEY_UNITS_TYPE), "imperial").commit();
        // Four and a half magnitude, five minutes old, with units set to imperial above, so the
        // distance suffix is in miles.
        deliver(message("create", 11, 4.5, 4.5, now - 5 * 60000L));
        String text = shadowOf(manager).getNotification(10).extras.getString(Notification.EXTRA_TEXT);
        // The actual text is passed as the failure message, so a wrong distance or unit shows up
        // in the report.
        assertTrue(text, text.endsWith(", " + context.getString(R.string.distancePrefix) + "57 mi" + context.getString(R.string.away)));
    }

    @Test
    public void updateRaisingTheMagnitudePostsTheUpgrade() {
        long time = now - 5 * 60000L;
        deliver(message("create", 11, 4.5, 4.5, time));
        // Same id 11 with mag raised from 4.5 to 5.0 and magIni kept at 4.5: the stored quake is
        // changed in place and an upgrade notification goes out under id 20 on the upgrade sound's
        // channel.
        deliver(message("update", 11, 5.0, 4.5, time));

        assertEquals(5.0, GcmIntentService.quakes.get(0).quake.magnitude, 0);
        Notification n = shadowOf(manager).getNotification(20);
        assertEquals("5.0ml " + REGION, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Upgraded: 5.0ml from 4.5", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/" + R.raw.upgrade, n.getChannelId());
    }

    @Test
    public void deleteAndOlderMessagesPostNothing() {
        deliver(message("create", 11, 4.5, 4.5, now - 5 * 60000L));
        // A delete carries only the bare id as its data.
        deliver("{\"action\":\"delete\",\"data\":11}");
        // Twenty minutes old, older than the five-minute quake already received.
        deliver(message("create", 12, 4.8, 4.8, now - 20 * 60000L));
        // After three messages there is one notification and one listed quake, so only one of the
        // three produced either.
        assertEquals(1, shadowOf(manager).size());
        assertEquals(1, GcmIntentService.quakes.size());
    }

    @Test
    public void deletedMessagesAskForAResync() {
        deliver(message("create", 11, 4.5, 4.5, now - 5 * 60000L));
        // Both flags are cleared first, so the asserts below show that the "deleted" intent itself
        // set them.
        RefreshPrefs.setNeedsRefresh(context, false);
        GcmIntentService.needsResync = false;
        Intent intent = new Intent(context, GcmIntentService.class).putExtra("deleted", true);
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
        assertTrue(GcmIntentService.needsResync);
        assertTrue(RefreshPrefs.needsRefresh(context));
    }

    @Test
    public void openingTheNotificationSelectsItsQuakeAndSpeaksIt() {
        // "appeula" set to true skips the EULA dialog on start, and voice-on-open makes opening a
        // notification start speech.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("appeula", true)
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_VOICE_ONOPENNOTIF), true).commit();
        deliver(message("create", 11, 4.5, 4.5, now - 5 * 60000L));
        // Copies the activity intent saved in the notification's PendingIntent, the intent a tap
        // would send.
        Intent opened = new Intent(shadowOf(shadowOf(manager).getNotification(10).contentIntent).getSavedIntent());
        // Quake 12 is newer, so it is listed first and pushes quake 11 to index 1, the index
        // expected below.
        deliver(message("create", 12, 4.6, 4.6, now - 60000L));
        RefreshPrefs.setNeedsRefresh(context, false);
        // Drops the speech intents started by the two deliveries, so the next started service is
        // the one the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        assertEquals(BaseEqActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(BaseEqActivity.class, opened).setup();
        assertEquals(1, AppSettings.selectedQuakeIndex);
        Intent speech = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The speech intent's "text" extra holds a push message; parsing it back must give the
        // opened quake 11, not the newer 12.
        assertEquals(11, GcmIntentService.parseMessage(context, speech.getStringExtra("text")).id);
        assertEquals(-1, speech.getIntExtra("foundit", 0));
    }

    @Test
    public void messageToTheOpenAppJoinsItsList() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("appeula", true).commit();
        deliver(message("create", 11, 4.5, 4.5, now - 5 * 60000L));
        RefreshPrefs.setNeedsRefresh(context, false);
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        deliver(message("create", 12, 4.6, 4.6, now - 60000L));
        // The list update reaches the activity through the main looper, so it must run before the
        // adapter is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.listFragment.adapter.getCount());
        // Index 0 holds the newest quake, the one just pushed.
        assertEquals(12, BaseEqActivity.getEventAt(0).id);
    }

    @Test
    public void spokenTextForANewAndForAnUpgradedQuake() {
        long time = now - 5 * 60000L;
        // Every spoken text ends with the relative time of the quake followed by a full stop.
        String ago = DateUtils.getRelativeTimeSpanString(time) + ".";
        deliver(message("create", 11, 4.5, 4.5, time));
        // A new quake is spoken as location, class ("light" at 4.5) and magnitude.
        assertEquals(" location, , 5 km east north east of Ridgecrest, CA,, class,,  light,, , magnitude, 4.5 , " + ago,
                spoken());
        deliver(message("update", 11, 5.0, 4.5, time));
        // The upgrade's text leads with the new and initial magnitudes, its class follows the new
        // 5.0 ("moderate"), and it gives depth where the new-quake text gave magnitude.
        assertEquals("Earthquake upgraded to, 5.0, from, 4.5,,   location, , 5 km east north east of Ridgecrest, CA,, "
                + "class,,  moderate,, , depth, 10 kilometers , " + ago, spoken());
    }

    @Test
    public void inHistoricalModeAnUpdateIsComparedWithItsOwnQuake() {
        long time = now - 5 * 60000L;
        deliver(message("create", 11, 4.5, 4.5, time));
        // One minute later than quake 11, so quake 12 is listed first.
        deliver(message("create", 12, 4.8, 4.8, time + 60000L));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_IS_HISTORICAL_MODE), true)
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_NOTIF_UPDATED), true).commit();
        // Clears the two create notifications, so any notification left afterwards comes from the
        // update alone.
        manager.cancelAll();

        // quake 12, listed first, comes again with its magnitude unchanged
        deliver(message("update", 12, 4.8, 4.8, time + 60000L));
        // The magnitude is unchanged, so no upgrade notification (id 20) is posted; the update
        // still shows under id 10 with its own 4.8 title.
        assertNull(shadowOf(manager).getNotification(20));
        assertEquals("4.8ml " + REGION, shadowOf(manager).getNotification(10).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theDateIntervalDefaultsToToday() {
        // loadPreferences reads through the static BaseEqActivity.preferences, which is set here
        // because no activity is running.
        BaseEqActivity.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        GcmIntentService.loadPreferences(context);
        // The default interval spans today's UTC date, from 00:00:01 to 23:59:59.
        String today = DateUtils2.formatDateUtc(new Date(), "yyyy-MM-dd");
        assertEquals(today + "T00:00:01Z", AppSettings.dateFromInterval);
        assertEquals(today + "T23:59:59Z", AppSettings.dateToInterval);
    }

    @Test
    public void messagesStartedBeforeTheEngineIsReadyAreAllSpokenAndAFailedOneEndsTheService() {
        long first = now - 5 * 60000L, second = now - 60000L;
        // Each delivery starts its own speech intent; both are taken from the queue before the
        // engine exists.
        deliver(message("create", 11, 4.5, 4.5, first));
        Intent firstIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        deliver(message("create", 12, 4.6, 4.6, second));
        Intent secondIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ServiceController<SpeechIntentService> service =
                Robolectric.buildService(SpeechIntentService.class, firstIntent).create().startCommand(0, 1);
        // The second intent reaches the same service instance before onInit, so both texts are
        // waiting when the engine comes up.
        service.withIntent(secondIntent).startCommand(0, 2);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        String where = " location, , 5 km east north east of Ridgecrest, CA,, class,,  light,, , magnitude, ";
        // Both texts go out as one utterance in start order, joined by a space.
        assertEquals(where + "4.5 , " + DateUtils.getRelativeTimeSpanString(first) + ". "
                + where + "4.6 , " + DateUtils.getRelativeTimeSpanString(second) + ".", shadowOf(tts).getLastSpokenText());
        // Speaking does not end the service; the utterance error below does, with any utterance
        // id.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(tts).getUtteranceProgressListener().onError("done");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
