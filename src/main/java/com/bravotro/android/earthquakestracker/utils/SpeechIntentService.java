/*
 * Turns earthquake messages delivered by intents into speech with the platform TextToSpeech
 * engine, running as a foreground service on Android O and later. onStartCommand reads the message
 * and its extras and builds the sentence with buildSpeechText, which parses the message through
 * GcmIntentService.parseMessage and expands direction abbreviations. It then either queues the
 * sentence on the running engine or holds it in startupText until onInit. Every utterance uses the
 * id "done", and pendingCount counts unfinished utterances; the progress listener lowers it and
 * stops the service at zero. onDestroy shuts the engine down and releases the partial wake lock
 * taken when the engine was created.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.DateUtils;

import com.bravotro.android.earthquakestracker.Earthquake;
import com.bravotro.android.earthquakestracker.GcmIntentService;
import com.bravotro.android.earthquakestracker.R;

import java.util.HashMap;
import java.util.Locale;

public class SpeechIntentService extends Service implements AudioManager.OnAudioFocusChangeListener,
        TextToSpeech.OnInitListener {
    private TextToSpeech tts;
    /**
     * Raw message from the latest start's "text" extra, parsed again by buildSpeechText.
     */
    private String textToSpeak;
    /** The spoken text of the messages started before the engine finished starting; onInit speaks it. */
    private String startupText = "";
    /**
     * From the "foundit" extra, -1 when absent; 0 or more makes buildSpeechText word the message
     * as an update of a known quake.
     */
    private int foundIndex;
    private PowerManager.WakeLock wl;
    /**
     * Utterances queued and not yet finished: onInit and the speaking branch of onStartCommand
     * raise it, the listener's onDone lowers it, and clearTTS resets it. Zero with an idle engine
     * is how onStartCommand tells that onInit has not spoken yet.
     */
    private int pendingCount = 0;
    /**
     * Overwritten on every start from the "oldMag" extra, which defaults to 0; buildSpeechText
     * treats 0 as "no earlier magnitude".
     */
    private float oldMagnitude = -1;
    private boolean hasAntipode;

    /**
     * Focus changes are ignored; speech carries on regardless.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only through start intents.
        return null;
    }
    /**
     * Needs API 26, so it is called only inside the Android O branch of onCreate. An existing
     * "Voice" channel is reused; a new one gets IMPORTANCE_NONE, which the platform uses for
     * channels whose notifications are not shown.
     */
    private String createVoiceChannel() {
        String channelId = "";
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        channelId = "Voice";
        NotificationChannel mChannel = nm.getNotificationChannel(channelId);
        if (mChannel == null) {
            mChannel = new NotificationChannel(channelId, "Voice Service",
                    NotificationManager.IMPORTANCE_NONE);
        }
        // Applied to both a new and an existing channel before registering it again.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(mChannel);
        return channelId;
    }
    @Override
    public void onCreate() {
        logDebug("");
        logDebug((tts == null)? "tts is null":"tts not null");
        pendingCount = 0;
        // Notification id taken from the clock, in the range 1 to 10000 (startForeground refuses 0).
        int code = (int) (System.currentTimeMillis() % 10000) + 1;
        // Below Android O the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String id = createVoiceChannel();
            Notification notification =
                    new Notification.Builder(this,id)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
            // The ongoing notification has only an icon and the service category; code is its id.
            startForeground(code, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Stops and shuts down the engine and drops the wake lock before the base class tears the
        // service down.
        clearTTS();
        super.onDestroy();
    }

    /**
     * Callback for the engine created in onStartCommand. It speaks the pending messages with
     * QUEUE_FLUSH, and every failure path ends the service.
     */
    @Override
    public void onInit(int status) {
        // clearTTS sets tts to null, so a callback arriving after that has no engine to speak
        // with.
        if (tts == null) {
            logDebug("TTS is null return");
            stopSelf();
            return;
        }
        logDebug("");
        if (status == TextToSpeech.SUCCESS) {
            // A Spanish default locale is kept with its country; any other language falls back to
            // English, e.g. fr_FR becomes ENGLISH.
            Locale loc = (Locale.getDefault().getLanguage().equals("es")) ? Locale
                    .getDefault() : Locale.ENGLISH;
            if (loc == null) {
                stopSelf();
                return;
            }
            // Only language or language-and-country support is accepted; a variant-only match,
            // missing data or no support all end in stopSelf below.
            boolean available = ((tts.isLanguageAvailable(loc) == TextToSpeech.LANG_AVAILABLE) || (tts.isLanguageAvailable(loc) == TextToSpeech.LANG_COUNTRY_AVAILABLE)) ? true
                    : false;
            if (available) {
                try {
                    int result = tts.setLanguage(loc);
                    // Set before speaking so that onDone for this utterance lowers pendingCount.
                    setUtteranceListener();
                    logDebug("text2speak = " + textToSpeak);
                    String text = startupText;
                    // All startup messages go out as one utterance, so the count rises by one;
                    // QUEUE_FLUSH drops anything already queued.
                    pendingCount++;
                    speak(text, TextToSpeech.QUEUE_FLUSH, "done");
                    return;
                } catch (IllegalArgumentException e) {
                    //We can not do anything here
                }
            }
        } else {
            logDebug(" - FAILED");
        }
        // Reached on a failed start, an unsupported language or an IllegalArgumentException.
        stopSelf();
    }

    /**
     * Parses the message and builds a long form (mainLine: prefix, location, relative date and
     * time, class, magnitude, depth) and a short form (NormalText);
     * AppSettings.voiceShortMessageBack chooses which is returned. A "delete" action yields "",
     * which callers still queue as an utterance.
     */
    private String buildSpeechText(String textToSpeak, int fIndex, float oldMag){
        String mainLine = "";//Main line, the one that is going to locations and time
        String NormalText = "";//Common text for events
        String ShortNormalText = "";
        boolean isUpdate = false;
        String locationText = "";
        String newEqText = getString(R.string.a_new_eq_detected) + ", ";
        Earthquake quake = GcmIntentService.parseMessage(getApplicationContext(), textToSpeak);
        if (quake.action.equals("delete")) return "";
        // Holds the quake's depth in kilometres, or in miles after the imperial conversion below.
        double distanceKM = quake.depth;
        String dsc = getString(R.string.kilometers);//Kilometers
        // Singular unit at one or less, e.g. a depth of 0.8 reads "kilometer".
        if (Double.compare(distanceKM, 1) <= 0) //Kilometer
            dsc = "kilometer";
        boolean isNew = true;
        boolean imperialUnits = AppSettings.unitSystem.equals("imperial");
        if (imperialUnits) {
            // Depth converted to miles; for example, 10 km becomes 6.2137 before round.
            distanceKM = QuakeUtils.round(0.62137 * quake.depth, 1);
            dsc = "miles";
            if (Double.compare(distanceKM, 1) <= 0) //mile
                dsc = "mile";
        }
        if (fIndex >= 0) {
            isNew = false;
            locationText = getString(R.string.eq_update) + ",,  ";//Earthquake updated message
            // No earlier magnitude (0) or an unchanged one keeps the generic update prefix.
            // Otherwise the prefix names the change, e.g. oldMag 4.5 and magnitude 5.1 give
            // "upgraded to, 5.1, from, 4.5"; isUpdate then keeps the magnitude from being spoken a
            // second time.
            if(Float.compare(oldMag, 0f) != 0 && Float.compare(oldMag, (float) quake.magnitude) != 0){
                isUpdate = true;
                if(Float.compare(oldMag, (float) quake.magnitude) > 0) {
                    locationText = getString(R.string.eq_downgraded_to) + ", " + quake.magnitude +
                            ", " + getString(R.string.from_eq_up_down) +", " + oldMag + ",,  ";
                }else if(Float.compare(oldMag, (float) quake.magnitude) < 0) {
                    locationText = getString(R.string.eq_upgraded_to) + ", " + quake.magnitude +
                            ", " + getString(R.string.from_eq_up_down) + ", " + oldMag + ",,  ";
                }
            }
        } else {
            if (hasAntipode){
                locationText = getString(R.string.antipodal) + " " +  getString(R.string.eq_detected) + ",,  ";
            }
            locationText = getString(R.string.eq_detected) + ",,  ";//Earthquake detected message
        }
        String in_your_proxy = "";
        // The proximity phrase is left empty unless GcmIntentService.isNearby accepts the quake,
        // leaving an empty slot between two commas.
        if (GcmIntentService.isNearby(quake)) {
            in_your_proxy =getString(R.string.in_your_proxy);
        }

        mainLine = locationText;
        String locationTxt = expandDirections(quake.region);
        if (hasAntipode){
            mainLine += getString(R.string.antipodal) + " " +  getString(R.string.eq_detected) + " "
                    + getString(R.string.locarion) + ", " + in_your_proxy + ", " + locationTxt;//Location
        }else {
            mainLine += " " + getString(R.string.locarion) + ", " + in_your_proxy + ", " + locationTxt;//Location
        }
        // The short text carries the prefix only for updates
        ShortNormalText = (isNew ? "" : locationText) + " " + getString(R.string.locarion) + ", " + in_your_proxy + ", " + locationTxt;

        // Minute resolution; once the event is older than a week an absolute date is spoken
        // instead.
        mainLine += (" , " + DateUtils.getRelativeDateTimeString(getApplicationContext(), quake.time.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + " , ");

        mainLine += (" " + getString(R.string.class_s) + ",, ");
        ShortNormalText += ",, " + getString(R.string.class_s) + ",, ";
        // Severity bands: below 2 micro, 2 to 3.9 minor, then light, moderate, strong and major up
        // to 7.9, e.g. 3.95 is light. Above 7.9 only a new quake has a branch.
        if (quake.magnitude < 2) {
            mainLine += (" " + getString(R.string.micro) + ",, ");
            ShortNormalText += (" " + getString(R.string.micro) + ",, ");
        } else if (quake.magnitude >= 2 && quake.magnitude <= 3.9) {
            mainLine += (" " + getString(R.string.minor) + ",, ");
            ShortNormalText += (" " + getString(R.string.minor) + ",, ");
        } else if (quake.magnitude > 3.9 && quake.magnitude <= 4.9) {
            mainLine += (" " + getString(R.string.light) + ",, ");
            ShortNormalText += (" " + getString(R.string.light) + ",, ");
        } else if (quake.magnitude > 4.9 && quake.magnitude <= 5.9) {
            mainLine += (" " + getString(R.string.moderate) + ",, ");
            ShortNormalText += (" " + getString(R.string.moderate) + ",, ");
        } else if (quake.magnitude > 5.9 && quake.magnitude <= 6.9) {
            mainLine += (" " + getString(R.string.strong) + ",, ");
            ShortNormalText += (" " + getString(R.string.strong) + ",, ");
        } else if (quake.magnitude > 6.9 && quake.magnitude <= 7.9) {
            mainLine += (" " + getString(R.string.major) + ",, ");
            ShortNormalText += (" " + getString(R.string.major) + ",, ");
        } else if (quake.magnitude > 7.9 && isNew) {
            // Both texts are replaced by the warning form; the short one already carries
            // magnitude, depth and time, which is why the later additions to NormalText are
            // limited to 7.9 and below.
            mainLine = getString(R.string.warnin_major_eq) + ",, "//Warning there has been major earthquake
                    + getString(R.string.locarion) + ", " + in_your_proxy + ", " + locationTxt + " , " +//Location
                    DateUtils.getRelativeDateTimeString(getApplicationContext(), quake.time.getTime(),//Time
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + " , ";
            ShortNormalText = getString(R.string.warnin_major_eq) + ",, "//Warning there has been major earthquake
                    + getString(R.string.locarion) + ", " + in_your_proxy + ", "  + locationTxt + ", " +//Location
                    getString(R.string.magnitude) + ", " + quake.magnitude  + ", " +//Magnitude
                    getString(R.string.depth) + ", " + QuakeUtils.formatNumber(distanceKM) + " " +
                    dsc + " , " + //Depth
                    DateUtils.getRelativeTimeSpanString(quake.time.getTime()) + "."; //Time

        }

        // For an update the magnitude is already in the prefix, so only depth is appended to the
        // long text.
        if (isUpdate){
            mainLine += (", " + getString(R.string.depth) + ", " + QuakeUtils.formatNumber(distanceKM)
                    + " " + dsc + ".");
            NormalText = ShortNormalText;
            if(quake.magnitude <= 7.9){
                // Depth is spoken in the short text only from AppSettings.spokenDepthMagnitude
                // upward.
                if (quake.magnitude >= AppSettings.spokenDepthMagnitude) {
                    NormalText += (", " + getString(R.string.depth) + ", " + QuakeUtils.formatNumber(distanceKM)
                            + " " + dsc);
                }
                NormalText += (" , " + DateUtils.getRelativeTimeSpanString(quake.time.getTime()) + ".");
            }
        } else {
            // A new or unchanged quake gets magnitude and depth in the long text, including after
            // the warning text above 7.9.
            mainLine += (", " + getString(R.string.magnitude) + ", " + quake.magnitude +
                    ", " + getString(R.string.depth) + ", " + QuakeUtils.formatNumber(distanceKM) + " " +
                    dsc + ".");
            NormalText = ShortNormalText;
            if(quake.magnitude <= 7.9){
                NormalText += (", " + getString(R.string.magnitude) + ", " +
                        quake.magnitude);
                if (quake.magnitude >= AppSettings.spokenDepthMagnitude) {
                    NormalText += (", " + getString(R.string.depth) + ", " +
                            QuakeUtils.formatNumber(distanceKM) + " " + dsc);
                }
                NormalText += (" , " + DateUtils.getRelativeTimeSpanString(quake.time.getTime()) + ".");
            }
        }
        if(AppSettings.voiceShortMessageBack) {
            return NormalText;
        } else {
            return mainLine;
        }
    }
    private void acquireWakeLock(Context context) {
        // Releasing first keeps the service from holding two locks at once.
        if (wl != null) {
            wl.release();
        }
        if (context == null) return;
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Acquired without a timeout; it is held until releaseWakeLock runs from clearTTS.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "WakeLock");
            wl.acquire();
        }
    }

    /**
     * The body is empty, so the calls only build their argument strings.
     */
    private void logDebug(String msg) {
    }
    /**
     * The first start creates the engine and defers speaking to onInit, as do the starts that come
     * before onInit has run. Later starts append to the queue while speech is running. A start that
     * finds the engine idle after that stops the service without speaking that message.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky restart after the process is killed brings a null intent; there is no message,
        // so the service stops and asks not to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        logDebug("Enter " + pendingCount);
        textToSpeak = intent.getStringExtra("text");
        foundIndex = intent.getIntExtra("foundit", -1);
        oldMagnitude = intent.getFloatExtra("oldMag", 0);
        hasAntipode = intent.getBooleanExtra("hasAntipode", false);
        if(tts == null) {
            logDebug("After audioManger, TTS null | msg:" + textToSpeak);
            // Built before the engine exists, because the engine starts asynchronously and onInit
            // speaks startupText.
            startupText = buildSpeechText(textToSpeak, foundIndex, oldMagnitude);
            tts = new TextToSpeech(getApplicationContext(), this);
            if (tts == null) {
                stopSelf();
                logDebug("After new tts IS NULL");
            } else {
                acquireWakeLock(getApplicationContext());
                logDebug("After new tts IS OK");
            }
        } else {
            logDebug("After audioManger, TTs not null | msg:" + textToSpeak);
            if (tts.isSpeaking()) {
                pendingCount++;
                logDebug("TTs is speaking:" + pendingCount);
                logDebug("text2speak = " + textToSpeak);
                String text = buildSpeechText(textToSpeak, foundIndex, oldMagnitude);
                // QUEUE_ADD keeps the current utterance and plays this one after it.
                speak(text, TextToSpeech.QUEUE_ADD, "done");
            } else if (pendingCount == 0) {
                // The engine is still starting: onInit speaks this message after the earlier ones.
                startupText += " " + buildSpeechText(textToSpeak, foundIndex, oldMagnitude);
            } else {
                stopSelf();
            }
        }
        // START_STICKY asks the system to restart the service if it is killed, which gives the
        // null intent handled above.
        return START_STICKY;
    }
    /**
     * stop cuts off queued speech and shutdown releases the engine; setting tts to null lets a
     * later start create a new engine and lets a late onInit detect the teardown.
     */
    private void clearTTS() {
        logDebug("Clear TTS " + pendingCount);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        releaseWakeLock();
        pendingCount = 0;
    }

    private void onSpeechDone(String utteranceId) {
        logDebug("");
        // Every utterance uses "done", so the service stops when the count reaches zero; stopSelf
        // leads to onDestroy and clearTTS.
        if (utteranceId.equals("done") || utteranceId == "done") {

            pendingCount = 0;
            stopSelf();
        }
    }

    /**
     * Pre-Lollipop speak call; the utterance id travels in the params map so the progress listener
     * receives it.
     */
    @SuppressWarnings("deprecation")
    private void speakLegacy(String text, int queuemode, String utteranceId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        tts.speak(text, queuemode, params);

    }
    /**
     * Only the first pattern found, in this order, is replaced, e.g. a region containing both " N
     * " and " Is." gets only the direction expanded. Each replacement swaps the surrounding spaces
     * for the resource text as given.
     */
    private String expandDirections(String  dir){
        String newdir = dir;
        if (dir.contains(" ENE ")){
            newdir = dir.replace(" ENE ", getString(R.string.ENE));
        } else if (dir.contains(" NNE ")){
            newdir = dir.replace(" NNE ", getString(R.string.NNE));
        } else if (dir.contains(" WNW ")){
            newdir = dir.replace(" WNW ", getString(R.string.wnw));
        } else if (dir.contains(" SE ")){
            newdir = dir.replace(" SE ", getString(R.string.se));
        } else if (dir.contains(" SSW ")){
            newdir = dir.replace(" SSW ", getString(R.string.ssw));
        } else if (dir.contains(" NNW ")){
            newdir = dir.replace(" NNW ", getString(R.string.nnw));
        } else if (dir.contains(" WSW ")){
            newdir = dir.replace(" WSW ", getString(R.string.wsw));
        } else if (dir.contains(" NW ")){
            newdir = dir.replace(" NW ", getString(R.string.nw));
        } else if (dir.contains(" SSE ")){
            newdir = dir.replace(" SSE ", getString(R.string.sse));
        } else if (dir.contains(" SW ")){
            newdir = dir.replace(" SW ", getString(R.string.sw));
        } else if (dir.contains(" NE ")){
            newdir = dir.replace(" NE ", getString(R.string.ne));
        } else if (dir.contains(" N ")){
            newdir = dir.replace(" N ", getString(R.string.north));
        } else if (dir.contains(" E ")){
            newdir = dir.replace(" E ", getString(R.string.east));
        } else if (dir.contains(" S ")){
            newdir = dir.replace(" S ", getString(R.string.south));
        } else if (dir.contains(" W ")){
            newdir = dir.replace(" W ", getString(R.string.west));
        }  else if(dir.contains(" Is.")){
            newdir = dir.replace(" Is.", " "+getString(R.string.islands)+" ");
            // Inside the islands case, " Reg" is expanded as well.
            if(newdir.contains(" Reg")) newdir = newdir.replace(" Reg", " Region ");
        } else if(dir.contains(" ESE ")){
            newdir = dir.replace(" ESE ", " " + getString(R.string.east_south_east) + " ");
        } else if(dir.contains("Calif.")){
            newdir = dir.replace("Calif.", " California ");
        } else if(dir.contains("Reg.")){
            newdir = dir.replace("Reg.", " Region ");
        } else if(dir.contains("Off E. Coast Of N. Island, N.Z.")){
            newdir = dir.replace("Off E. Coast Of N. Island, N.Z.","Off East Coast of North Island, New Zealand");
        }
        return newdir;
    }

    /**
     * setOnUtteranceProgressListener needs API 15, so the lint check is suppressed.
     */
    @SuppressLint("NewApi")
    private void setUtteranceListener() {
        logDebug("");
        logDebug("Build.VERSION.SDK_INT >= 15");
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {

                // Example: onInit speaks the startup text (count 1) and two more messages are
                // queued (count 3); the service stops only after the third onDone.
                pendingCount--;
                logDebug("OnDone counter: " + pendingCount);
                if (pendingCount <= 0) {
                    onSpeechDone(utteranceId);
                }
            }

            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
                // A failed utterance is finished too, so it is counted off the same way.
                onDone(utteranceId);
            }
        });
    }

    /**
     * Lollipop overload, with no extra parameters bundle.
     */
    @TargetApi(21)
    private void speakModern(String text, int queuemode, String utteranceId) {
        tts.speak(text, queuemode, null, utteranceId);
    }

    @SuppressWarnings("deprecation")
    private void speak(String text, int queuemode, String utteranceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            speakModern(text, queuemode, utteranceId);
        } else {
            speakLegacy(text, queuemode, utteranceId);
        }
    }
    /**
     * Clearing the field makes repeated calls harmless.
     */
    private void releaseWakeLock() {
        if (wl != null) wl.release();
        wl = null;
    }
}
