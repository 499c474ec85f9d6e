/*
 * Plays the alert sounds, with one MediaPlayer for each alert kind. Five of them (green, yellow,
 * red, magnitude and proximity) use URIs the user chose in AppSettings and fall back to bundled
 * raw clips. The upgrade, downgrade and update sounds are always the bundled clips. The
 * constructor builds every player and attaches completion listeners. playSound picks a player by
 * level number, starts it and records the alert id, which the listeners then hand to the
 * registered SoundCompletionListener. reloadSources re-points the configurable players after a
 * settings change, resetAllPlayers stops whatever is playing, and releaseAll frees every player at
 * the end.
 */
package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bravotro.android.earthquakestracker.utils.AppSettings;

import java.io.IOException;

public class AlertSoundPlayer {

    /**
     * Used for toasts and preference writes. When it is null, every player field stays null.
     */
    private final Context context;
    /**
     * Id of the alert most recently started by playSound, passed to the listener when a clip
     * finishes. It is one field shared by all players.
     */
    private String lastAlertId;
    private MediaPlayer greenSound;
    private MediaPlayer yellowSound;
    private MediaPlayer redSound;
    private MediaPlayer magnitudeSound;
    private MediaPlayer proximitySound;
    /**
     * These three always use bundled clips, and reloadSources never touches them.
     */
    private final MediaPlayer upgradeSound;
    private final MediaPlayer downgradeSound;
    private final MediaPlayer updateSound;
    /**
     * Every completion callback calls this directly, so setListener must be called before any clip
     * finishes playing.
     */
    private SoundCompletionListener listener;

    /**
     * Each callback carries lastAlertId. The magnitude and proximity players report through their
     * own methods, and all other players report through onPlaybackCompleted.
     */
    interface SoundCompletionListener {
        void onPlaybackCompleted(String alertID);

        void onProximityAlertCompleted(String alertID);

        void onMagnitudeAlertCompleted(String alertID);
    }

    public AlertSoundPlayer(Context context) {
        // Without a context no player is built. The final fields are set to null so they are
        // definitely assigned, and the others keep their default null, so playSound later returns
        // silently for every level.
        if (context == null) {
            this.context = context;
            upgradeSound = null;
            downgradeSound = null;
            updateSound = null;
            return;
        }

        this.context = context;
        lastAlertId = "";

        // Used only to write a bundled-clip URI back into a ringtone preference when the chosen
        // sound cannot be opened.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        // MediaPlayer.create returns a prepared player or null on failure, so each listener is
        // attached only after a null check.
        upgradeSound = MediaPlayer.create(context, Uri.parse("android.resource://"+ AppSettings.packageName+"/" + R.raw.upgrade));
        downgradeSound = MediaPlayer.create(context, Uri.parse("android.resource://"+ AppSettings.packageName +"/" + R.raw.downgrade));
        updateSound = MediaPlayer.create(context, Uri.parse("android.resource://"+ AppSettings.packageName+"/" + R.raw.update));
        if (upgradeSound != null)
            upgradeSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onPlaybackCompleted(lastAlertId);
                }
            });
        if (downgradeSound != null)
            downgradeSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onPlaybackCompleted(lastAlertId);
                }
            });
        if (updateSound != null)
            updateSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onPlaybackCompleted(lastAlertId);
                }
            });

        // green
        if (AppSettings.greenSoundUri == null)
            AppSettings.greenSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_green_notification;
        // A null setting is first replaced in the shared AppSettings field by the bundled clip's
        // URI. An empty string instead means "use the bundled clip" and is handled below without
        // changing the setting. minorSource holds the URI actually tried, so the failure toast can
        // show it.
        String minorSource = AppSettings.greenSoundUri;

        if (AppSettings.greenSoundUri.equals("")) {
            greenSound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_green_notification));
            minorSource = "android.resource://" + AppSettings.packageName+  "/" + R.raw.sound_green_notification;
        } else {
            greenSound = createPlayer(context, minorSource, R.raw.sound_green_notification);
        }

        // If the chosen URI gives no player, a toast is shown and the bundled clip is tried. If
        // that works, the ringtone preference is overwritten with the bundled URI through a
        // synchronous commit, so the failing choice is not tried again on the next start. If both
        // fail, greenSound stays null and level 0 plays nothing.
        if (greenSound == null) {
            showToast("Creating sound failed: " + minorSource + ". Switch to default sound", false);
            greenSound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_green_notification));
            if (greenSound == null) {
                showToast("Creating default sound failed. Sound not available", false);
            } else {
                sp.edit().putString(this.context.getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MINOR),
                        "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_green_notification).commit();
            }
        }

        if (greenSound != null) {
            greenSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onPlaybackCompleted(lastAlertId);
                }
            });
        }

        //yellow
        if (AppSettings.yellowSoundUri == null)
            AppSettings.yellowSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_yellow_notification;
        // Same null, empty and fallback steps as the green block, using the yellow setting, clip
        // and preference key.
        String moderateSource = AppSettings.yellowSoundUri;

        if (AppSettings.yellowSoundUri.equals("")) {
            yellowSound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_yellow_notification));
            moderateSource = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_yellow_notification;
        } else {
            yellowSound = createPlayer(context, moderateSource, R.raw.sound_yellow_notification);
        }

        if (yellowSound == null) {
            showToast("Creating sound failed: " + moderateSource + ". Switch to default sound", false);
            yellowSound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_yellow_notification));
            if (yellowSound == null) {
                showToast("Creating default sound failed. Sound not available", false);
            } else {
                sp.edit().putString(this.context.getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MODERATE),
                        "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_yellow_notification).commit();
            }
        }

        if (yellowSound != null) {
            yellowSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onPlaybackCompleted(lastAlertId);
                }
            });
        }


        // red
        if (AppSettings.redSoundUri == null)
            AppSettings.redSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_red_notification;
        // Same steps again for the red setting, clip and preference key.
        String majorSource = AppSettings.redSoundUri;

        if (AppSettings.redSoundUri.equals("")) {
            redSound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_red_notification));
            majorSource = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_red_notification;
        } else {
            redSound = createPlayer(context, majorSource, R.raw.sound_red_notification);
        }

        if (redSound == null) {
            showToast("Creating sound failed: " + majorSource + ". Switch to default sound", false);
            redSound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_red_notification));
            if (redSound == null) {
                showToast("Creating default sound failed. Sound not available", false);
            } else {
                sp.edit().putString(this.context.getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAJOR),
                        "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_red_notification).commit();
            }
        }

        if (redSound != null) {
            redSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onPlaybackCompleted(lastAlertId);
                }
            });
        }

        //magnitude
        if (AppSettings.magnitudeSoundUri == null)
            AppSettings.magnitudeSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_alert_magnitude;
        // Same steps for the magnitude sound, whose completion goes to onMagnitudeAlertCompleted
        // instead of onPlaybackCompleted.
        String magnitudeSource = AppSettings.magnitudeSoundUri;

        if (AppSettings.magnitudeSoundUri.equals("")) {
            magnitudeSound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_alert_magnitude));
            magnitudeSource = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_alert_magnitude;
        } else {
            magnitudeSound = createPlayer(context, magnitudeSource, R.raw.sound_proximity_alert);
        }

        if (magnitudeSound == null) {
            showToast("Creating sound failed: " + magnitudeSource + ". Switch to default sound", false);
            magnitudeSound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_alert_magnitude));
            if (magnitudeSound == null) {
                showToast("Creating default sound failed. Sound not available", false);
            } else {
                sp.edit().putString(this.context.getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAGALERT),
                        "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_alert_magnitude).commit();
            }
        }

        if (magnitudeSound != null) {
            magnitudeSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onMagnitudeAlertCompleted(lastAlertId);
                }
            });
        }

        // proximity
        if (AppSettings.proximitySoundUri == null)
            AppSettings.proximitySoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_proximity_alert;
        // Same steps for the proximity sound, whose completion goes to onProximityAlertCompleted.
        String proximitySource = AppSettings.proximitySoundUri;

        if (proximitySource.equals("")) {
            proximitySound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_proximity_alert));
            proximitySource = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_proximity_alert;
        } else {
            proximitySound = createPlayer(context, proximitySource, R.raw.sound_proximity_alert);
        }

        if (proximitySound == null) {
            showToast("Creating sound failed: " + proximitySource + ". Switch to default sound", false);
            proximitySound = MediaPlayer.create(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + R.raw.sound_proximity_alert));
            if (proximitySound == null) {
                showToast("Creating default sound failed. Sound not available", false);
            } else {
                sp.edit().putString(this.context.getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT),
                        "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_proximity_alert).commit();
            }
        }

        if (proximitySound != null) {
            proximitySound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onProximityAlertCompleted(lastAlertId);
                }
            });
        }
    }

    /**
     * Only a player that is playing is touched. After stop(), a MediaPlayer must be prepared again
     * before start() can be called, so prepare() makes it playable. An IOException there is only
     * logged.
     */
    private void resetPlayer(MediaPlayer player) {
        if (player != null && player.isPlaying()) {
            player.stop();
            try {
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showToast(String message, boolean longMessage) {
        int duration = Toast.LENGTH_SHORT;
        if (longMessage)
            duration = Toast.LENGTH_LONG;
        Toast.makeText(this.context, message, duration).show();
    }

    /**
     * Builds a player from a URI string. If parsing gives null, it shows a toast and tries the
     * bundled clip resId instead. A NullPointerException anywhere in the attempt shows a toast and
     * leaves the result null. A null return makes the constructor fall back to the bundled clip.
     */
    MediaPlayer createPlayer(Context context, String source, int resId) {
        MediaPlayer mp = null;
        try {
            Uri uri = Uri.parse(source);
            if (uri == null) {
                showToast("Creating sound failed: " + source + ". Switch to default sound", false);
                uri = Uri.parse("android.resource://" + AppSettings.packageName + "/" + resId);
                if (uri == null) {
                    showToast("Creating default sound failed. Sound not available", false);
                } else {
                    mp = MediaPlayer.create(context, uri);
                }
            } else {
                mp = MediaPlayer.create(context, uri);
            }
        } catch (NullPointerException e) {
            showToast("Creating sound failed. Sound not available", false);
        }
        return mp;
    }

    /**
     * Stops any playing clip and re-prepares it so the same players can be started again. Players
     * that failed to load are skipped.
     */
    public void resetAllPlayers() {
        if (greenSound != null)
            resetPlayer(greenSound);
        if (yellowSound != null)
            resetPlayer(yellowSound);
        if (redSound != null)
            resetPlayer(redSound);
        if (magnitudeSound != null)
            resetPlayer(magnitudeSound);
        if (proximitySound != null)
            resetPlayer(proximitySound);
        if (upgradeSound != null)
            resetPlayer(upgradeSound);
        if (downgradeSound != null)
            resetPlayer(downgradeSound);
        if (updateSound != null)
            resetPlayer(updateSound);
    }

    /**
     * Points the five configurable players at the current AppSettings URIs, reusing each
     * MediaPlayer so its completion listener stays attached. The order is green, yellow, red,
     * proximity, then magnitude, and the method returns at the first null player. For example, a
     * null redSound leaves proximity and magnitude on their old sources. Unlike the constructor,
     * it writes nothing to preferences.
     */
    void reloadSources(Context context) {
        if (context == null)
            return;

        if (greenSound == null)
            return;

        Uri uri;

        // An empty setting maps to the bundled clip, and any other value is parsed as given. The
        // same rule holds for the four blocks below.
        uri = Uri.parse(AppSettings.greenSoundUri.equals("") ? "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_green_notification : AppSettings.greenSoundUri);
        try {
            if (greenSound.isPlaying())
                greenSound.stop();
            // reset() is needed before setDataSource. After an IOException the player is pointed
            // at the bundled clip, so it is prepared for the next start.
            greenSound.reset();
            greenSound.setDataSource(context, uri);
            greenSound.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            useBundledClip(context, greenSound, R.raw.sound_green_notification);
        }

        if (yellowSound == null)
            return;

        uri = Uri.parse(AppSettings.yellowSoundUri.equals("") ? "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_yellow_notification : AppSettings.yellowSoundUri);
        try {
            if (yellowSound.isPlaying())
                yellowSound.stop();
            yellowSound.reset();
            yellowSound.setDataSource(context, uri);
            yellowSound.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            useBundledClip(context, yellowSound, R.raw.sound_yellow_notification);
        }

        if (redSound == null)
            return;

        uri = Uri.parse(AppSettings.redSoundUri.equals("") ? "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_red_notification : AppSettings.redSoundUri);
        try {
            if (redSound.isPlaying())
                redSound.stop();
            redSound.reset();
            redSound.setDataSource(context, uri);
            redSound.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            useBundledClip(context, redSound, R.raw.sound_red_notification);
        }

        if (proximitySound == null)
            return;

        // Only this block also catches SecurityException, which setDataSource can throw for a URI
        // the app may not read. It then falls back to the bundled clip as for an IOException.
        uri = Uri.parse(AppSettings.proximitySoundUri.equals("") ? "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_proximity_alert : AppSettings.proximitySoundUri);
        try {
            if (proximitySound.isPlaying())
                proximitySound.stop();
            proximitySound.reset();
            proximitySound.setDataSource(context, uri);
            proximitySound.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            useBundledClip(context, proximitySound, R.raw.sound_proximity_alert);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            useBundledClip(context, proximitySound, R.raw.sound_proximity_alert);
        }

        if (magnitudeSound == null)
            return;

        uri = Uri.parse(AppSettings.magnitudeSoundUri.equals("") ? "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_alert_magnitude : AppSettings.magnitudeSoundUri);
        try {
            if (magnitudeSound.isPlaying())
                magnitudeSound.stop();
            magnitudeSound.reset();
            magnitudeSound.setDataSource(context, uri);
            magnitudeSound.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            useBundledClip(context, magnitudeSound, R.raw.sound_alert_magnitude);
        }
    }

    /** A player whose source could not be opened gets the bundled clip, as in the constructor. */
    private void useBundledClip(Context context, MediaPlayer player, int resId) {
        // Second attempt after a source failed. If the bundled clip also fails, the exception is
        // only logged and the player is left without a prepared source.
        try {
            player.reset();
            player.setDataSource(context, Uri.parse("android.resource://" + AppSettings.packageName + "/" + resId));
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void setListener(SoundCompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Maps alertLevel to a player: 0 green, 1 yellow, 2 red, 3 proximity, 4 magnitude, 5 upgrade,
     * 6 downgrade, 7 update. Any other value, such as 9 or -1, falls back to green. If the chosen
     * player is null, the call returns without playing and without changing lastAlertId.
     */
    void playSound(String alertID, int alertLevel) {
        MediaPlayer sound;
        switch (alertLevel) {
            case 0:
                if (greenSound == null)
                    return;
                sound = greenSound;
                break;
            case 1:
                if (yellowSound == null)
                    return;
                sound = yellowSound;
                break;
            case 2:
                if (redSound == null)
                    return;
                sound = redSound;
                break;
            case 3:
                if (proximitySound == null)
                    return;
                sound = proximitySound;
                break;
            case 4:
                if (magnitudeSound == null)
                    return;
                sound = magnitudeSound;
                break;
            case 5:
                if (upgradeSound == null)
                    return;
                sound = upgradeSound;
                break;
            case 6:
                if (downgradeSound == null)
                    return;
                sound = downgradeSound;
                break;
            case 7:
                if (updateSound == null)
                    return;
                sound = updateSound;
                break;
            default:
                if (greenSound == null)
                    return;
                sound = greenSound;
                break;
        }

        sound.start();
        // The id is shared by all players, so if a second clip starts before the first one ends,
        // the first clip's completion reports the second id.
        lastAlertId = alertID;
    }

    /**
     * Frees every player that was created. The fields still refer to the released players
     * afterwards, so the object must not play, reset or reload after this call.
     */
    public void releaseAll() {
        if (greenSound != null)
            greenSound.release();
        if (yellowSound != null)
            yellowSound.release();
        if (redSound != null)
            redSound.release();
        if (magnitudeSound != null)
            magnitudeSound.release();
        if (proximitySound != null)
            proximitySound.release();
        if (upgradeSound != null)
            upgradeSound.release();
        if (downgradeSound != null)
            downgradeSound.release();
        if (updateSound != null)
            updateSound.release();
    }
}
