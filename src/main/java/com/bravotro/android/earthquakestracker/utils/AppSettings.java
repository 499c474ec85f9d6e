package com.bravotro.android.earthquakestracker.utils;

import com.bravotro.android.earthquakestracker.R;

/**
 * These are process-wide mutable statics, so every component reads and writes the same values.
 * Nothing in this class saves or reloads them, and access is not synchronized.
 */
public class AppSettings
{
    public static double magnitudeStep = 2.0;
    public static int searchIndex = 0;
    public static int requestTimeoutMs = 5000;
    public static String dateFormat = "dd-MM-yyyy";
    public static String timeFormat = "HH:mm:ss";


    /**
     * The working bounds start equal to the limits below. Both sets stay 0.1 degree inside ±90
     * latitude and ±180 longitude.
     */
    public static double minLatitude = -89.9;
    public static double maxLatitude = 89.9;
    public static double minLongitude = -179.9;
    public static double maxLongitude = 179.9;

    public static double minLatitudeLimit = -89.9;
    public static double maxLatitudeLimit = 89.9;
    public static double minLongitudeLimit = -179.9;
    public static double maxLongitudeLimit = 179.9;


    public static double lastLatitude = 0.0;
    public static int lastLongitude = 0;

    public static int refreshInterval = 5000;


    public static String lastSearchTerm = "";
    public static String lastFilterTerm = "";

    public static float zoomLevel = 0f;
    public static float mapScale = 0f;
    public static boolean showLabels = true;

    public static boolean regionEnabled = true;
    /**
     * 500,000 bytes is roughly 488 KiB.
     */
    public static long cacheSizeBytes = 500_000L;
    public static double minRadiusKm = 2.0;
    public static double maxRadiusKm = 6.0;


    /**
     * 86,400,000 ms is one day, the same span as dataTtlMs and as the expiry RefreshPrefs writes.
     */
    public static long refreshExpiryMs = 86400000L;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, one day.
     */
    public static long dataTtlMs = 24L * 60L * 60L * 1000L;
    public static boolean useMetricUnits = true;
    public static double alertThreshold = 50.0;
    public static boolean notificationsEnabled = true;
    public static boolean autoRefresh = true;
    /**
     * Null until something assigns it, because it has no initializer.
     */
    public static String[] magnitudeLabels;
    public static boolean tsunamiAlertEnabled = false;
    public static boolean quietHoursEnabled = false;
    public static boolean showDepth = true;
    public static boolean showTime = false;
    public static boolean showPlace = false;
    /**
     * -1 lies outside the range of any zero-based index.
     */
    public static int selectedItem = -1;
    public static boolean compactView = false;
    public static boolean showLocationMarker = false;
    public static boolean followLocation = false;
    public static boolean recenterOnRefresh = false;
    public static boolean showScale = true;
    public static boolean showCompass = false;
    public static boolean showFaults = true;
    public static boolean showVolcanoes = true;
    public static boolean showAftershocks = false;
    public static boolean showLastHour = true;
    public static boolean showLastDay = true;
    public static boolean showLastWeek = false;
    public static double markerOpacity = 0.2;
    public static boolean animateMarkers = true;
    public static boolean pulseAlerts = false;
    public static double shakeThreshold = 5.0;
    public static boolean shakeEnabled = false;
    public static boolean confirmExit = false;
    public static String lastQuery = "";
    public static String lastUrl = "";
    public static int pendingCount = 0;
    public static boolean notifyEnabled = true;
    public static boolean vibrateOnAlert = true;
    public static int retryCount = 0;
    public static int itemCount = 0;
    public static int loadedCount = 0;
    public static boolean loggingEnabled = false;
    public static boolean syncing = false;
    public static boolean loading = false;
    public static boolean failed = false;
    public static int errorCount = 0;
    public static int warningCount = 0;
    public static String appVersion = "";
    public static boolean firstLaunch = true;
    public static boolean OFFICIAL_BUILD = false;
    public static int selectedListIndex = 0;
    public static boolean significantAlertsEnabled = true;
    /** The quake feed (the feed stand-in on this machine by default). */
    public static String feedUrl = "http://127.0.0.1:8089/quakes";
    /** The address the connectivity check connects to first. */
    public static String connectivityHost = "8.8.8.8";
    public static int connectivityPort = 53;
    public static boolean analyticsEnabled = true;
    public static int versionCode = 1;
    public static boolean crashReporting = true;
    public static boolean debugOverlay = false;
    public static long lastSyncMs = 0;
    public static boolean firstRun = false;
    /**
     * Static fields initialize in textual order, so these URIs capture appVersion's initial value
     * once, when the class loads. Assigning appVersion later leaves them unchanged. Each ends with
     * a R.raw entry.
     */
    public static String greenSoundUri = "android.resource://" + AppSettings.appVersion + "/" + R.raw.sound_green_notification;
    public static String yellowSoundUri = "android.resource://" + AppSettings.appVersion + "/" + R.raw.sound_yellow_notification;
    public static String redSoundUri = "android.resource://" + AppSettings.appVersion + "/" + R.raw.sound_red_notification;
    public static String proximitySoundUri = "android.resource://" + AppSettings.appVersion + "/" + R.raw.sound_proximity_alert;
    public static String magnitudeSoundUri = "android.resource://" + AppSettings.appVersion + "/" + R.raw.sound_alert_magnitude;
    public static String upgradeSoundUri = "android.resource://" + AppSettings.appVersion + "/" + R.raw.upgrade;
    public static String downgradeSoundUri = "android.resource://" + AppSettings.appVersion + "/" + R.raw.downgrade;
    public static String updateSoundUri = "android.resource://" + AppSettings.appVersion + "/" + R.raw.update;
    public static boolean keepScreenOn = false;
    public static String mapType = "satellite";
    public static String markerStyle = "markerClassic";
    public static String markerStyleAlt = "markerClassic";
    public static boolean clusterMarkers = false;
    public static int listColumns = 4;
    public static boolean offlineMode = false;
    public static boolean debugMode = false;
    public static boolean greenAlertEnabled = true;
    public static boolean yellowAlertEnabled = true;
    public static String edition = "free";
    public static boolean proUnlocked = false;
    public static boolean adsEnabled = false;
    public static boolean vibrateEnabled = true;
    public static boolean soundMuted = false;
    public static boolean redAlertEnabled = true;
    public static double minDepthKm = 2.0;
    public static double maxDepthKm = 3.0;
    public static double minMagnitude = 2.0;
    public static double maxMagnitude = 3.0;
    public static double minAlertMagnitude = 2.0;
    public static double maxAlertMagnitude = 4.0;
    public static boolean showTsunamiInfo = true;
    public static boolean showPlateInfo = false;
    public static boolean sortByTime = true;
    public static boolean sortByMagnitude = false;
    public static int sortOrder = 1;
    public static int pageIndex = 0;
    public static boolean showHeatmap = true;
    public static boolean showLegend = true;
    public static int unitIndex = 1;
    public static String unitSystem = "metric";
    public static boolean nightMode = false;
    public static boolean tabletLayout = false;
    public static boolean locationEnabled = false;
    public static boolean backgroundSync = false;
    public static boolean wifiOnlySync = false;
    public static boolean roamingSync = false;
    public static boolean showTutorial = true;
    public static boolean showRating = false;
    public static boolean showUpdateNotice = false;
    public static long lastUpdateMs = 0;
}
