/*
 * Holds the app's configuration and runtime state as public static fields with defaults and no
 * methods, so any code in the process reads and assigns them directly and sees the others'
 * changes. ConnectivityChecker.isOnline reads connectivityHost and connectivityPort for its first
 * probe. Initializers run once when the class loads, in textual order, so a field computed from
 * another one, like the sound URIs below, keeps the value that field had at that moment.
 */
package com.bravotro.android.earthquakestracker.utils;

import com.bravotro.android.earthquakestracker.R;

public class AppSettings
{
    /**
     * Defaults for the server query: minimum magnitude 2.0 and a depth range from 0 to 5000.
     */
    public static double serverMinMagnitude = 2.0;
    public static int serverMinDepth = 0;
    public static int serverMaxDepth = 5000;
    /**
     * Pattern strings in Java date-format letters: day-month-year with a four-digit year, and a
     * 24-hour clock with seconds.
     */
    public static String dateFormat = "dd-MM-yyyy";
    public static String timeFormat = "HH:mm:ss";


    /**
     * Current bounding box, one tenth of a degree inside the poles and the 180th meridian, so the
     * defaults cover nearly the whole globe.
     */
    public static double minLatitude = -89.9;
    public static double maxLatitude = 89.9;
    public static double minLongitude = -179.9;
    public static double maxLongitude = 179.9;

    /**
     * Outer limits with the same starting values as the box above; they are separate fields, so
     * assigning one set leaves the other unchanged.
     */
    public static double minLatitudeLimit = -89.9;
    public static double maxLatitudeLimit = 89.9;
    public static double minLongitudeLimit = -179.9;
    public static double maxLongitudeLimit = 179.9;


    public static double historicalMinMagnitude = 0.0;
    public static int lastLongitude = 0;

    public static int refreshInterval = 5000;


    public static String dateFromInterval = "";
    public static String dateToInterval = "";

    /**
     * These are floats, unlike the double bounds above; 0f and 0f put the default position at
     * latitude 0, longitude 0 until code assigns them.
     */
    public static float myLatitude = 0f;
    public static float myLongitude = 0f;
    public static boolean proximityAlertEnabled = true;

    public static boolean regionEnabled = true;
    /**
     * 500_000 meters is 500 km.
     */
    public static long proximityDistanceMeters = 500_000L;
    public static double proximityMinMagnitude = 2.0;
    public static double magnitudeAlertMinMagnitude = 6.0;


    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day, the same value that dataTtlMs computes from its
     * factors.
     */
    public static long refreshExpiryMs = 86400000L;

    public static long dataTtlMs = 24L * 60L * 60L * 1000L;
    public static boolean autoDismissOlderAlerts = true;
    public static double alertThreshold = 50.0;
    public static boolean notifyAdded = true;
    public static boolean moonPhaseDisplay = true;
    /**
     * Has no initializer, so it is null until code assigns an array, and reading its length or an
     * element before then throws a NullPointerException.
     */
    public static String[] magnitudeLabels;
    public static boolean platesShown = false;
    public static boolean volcanoesShown = false;
    public static boolean showDepth = true;
    public static boolean moonShown = false;
    public static boolean showPlace = false;
    public static int moonPhaseMode = -1;
    public static boolean compactView = false;
    public static boolean mapShown = false;
    public static boolean followLocation = false;
    public static boolean recenterOnRefresh = false;
    public static boolean antipodalWatch = true;
    public static boolean collapseNotification = false;
    public static boolean autoMap = true;
    public static boolean quakesDownloaded = true;
    public static boolean muteSoundVoice = false;
    public static boolean showLastHour = true;
    public static boolean showLastDay = true;
    public static boolean filterByMessageNotif = false;
    public static double magnitudeChangeThreshold = 0.2;
    public static boolean notificationLights = true;
    public static boolean wakeScreen = false;
    public static double spokenDepthMagnitude = 5.0;
    public static boolean shakeEnabled = false;
    public static boolean confirmExit = false;
    public static String lastQuery = "";
    public static String lastUrl = "";
    public static int pendingCount = 0;
    public static boolean notifyEnabled = true;
    public static boolean vibrateOnAlert = true;
    public static int selectedQuakeIndex = 0;
    public static int itemCount = 0;
    public static int loadedCount = 0;
    public static boolean loggingEnabled = false;
    public static boolean syncing = false;
    public static boolean loading = false;
    public static boolean clearHistoryRequested = false;
    public static int errorCount = 0;
    public static int warningCount = 0;
    public static String packageName = "";
    public static boolean firstLaunch = true;
    /**
     * Named like a constant but not final, so code can reassign it at run time.
     */
    public static boolean OFFICIAL_BUILD = false;
    public static int selectedListIndex = 0;
    public static boolean magnitudeAlertEnabled = true;
    /** The quake feed (the feed stand-in on this machine by default). */
    public static String feedUrl = "http://127.0.0.1:8089/quakes";
    /** The address the connectivity check connects to first (runs and tests point it at this machine). */
    public static String connectivityHost = System.getProperty("connectivityHost", "8.8.8.8");
    /**
     * The connectivityHost field above reads the system property connectivityHost once at class
     * load and falls back to 8.8.8.8. Port 53 is the standard DNS port, and together they form the
     * address for ConnectivityChecker's first 2000 ms connect attempt.
     */
    public static int connectivityPort = 53;
    public static boolean analyticsEnabled = true;
    public static int isLive = 1;
    public static boolean voiceInBackground = true;
    public static boolean eventTimeUtc = false;
    public static long quietHoursStart = 0;
    public static boolean keepScreenOn = false;
    /**
     * Static fields initialize in textual order, so these URIs capture packageName's initial value
     * once, when the class loads. Assigning packageName later leaves them unchanged. Each ends with
     * a R.raw entry.
     */
    public static String greenSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_green_notification;
    public static String yellowSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_yellow_notification;
    public static String redSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_red_notification;
    public static String proximitySoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_proximity_alert;
    public static String magnitudeSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_alert_magnitude;
    public static String upgradeSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.upgrade;
    public static String downgradeSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.downgrade;
    public static String updateSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.update;
    public static boolean manualLocation = false;
    public static String mapType = "satellite";
    public static String markerStyle = "markerClassic";
    public static String markerStyleAlt = "markerClassic";
    public static boolean clusterMarkers = false;
    /**
     * An int, unlike the double magnitude thresholds around it, so it can hold only whole
     * magnitudes such as 4.
     */
    public static int circleMinMagnitude = 4;
    public static boolean bypassQuietForProximity = false;
    public static boolean bypassQuietForMagnitude = false;
    public static boolean voiceUpDownEnabled = true;
    public static boolean realtimeStatistic = true;
    public static String edition = "free";
    public static boolean feedReportedError = false;
    public static boolean adsEnabled = false;
    public static boolean voiceShortMessageBack = true;
    public static boolean voiceShortMessageFront = false;
    public static boolean firstTime = true;
    /**
     * Per-channel thresholds for messages, sounds and voice: nearby events start at 2.0 on each
     * channel, and worldwide ones at 3.0 for messages and sounds and 4.0 for voice.
     */
    public static double nearbyMessageMagnitude = 2.0;
    public static double worldwideMessageMagnitude = 3.0;
    public static double nearbySoundMagnitude = 2.0;
    public static double worldwideSoundMagnitude = 3.0;
    public static double nearbyVoiceMagnitude = 2.0;
    public static double worldwideVoiceMagnitude = 4.0;
    public static boolean vibrateOnNotification = true;
    public static boolean notifyUpdated = false;
    public static boolean voiceEnabled = true;
    public static boolean voiceOnOpenNotification = false;
    public static int sortOrder = 1;
    public static int sortField = 0;
    public static boolean proximityVoice = true;
    public static boolean magnitudeVoice = true;
    public static int daysToLoad = 1;
    public static String unitSystem = "metric";
    public static boolean eyeOfHorus = false;
    public static boolean voiceOnClick = false;
    public static boolean historicalMode = false;
    public static boolean hideAllEventsOnMap = false;
    public static boolean graphActive = false;
    public static boolean mapActive = false;
    public static boolean showTutorial = true;
    public static boolean quietHoursEnabled = false;
    public static boolean showUpdateNotice = false;
    public static long quietHoursEnd = 0;
}
