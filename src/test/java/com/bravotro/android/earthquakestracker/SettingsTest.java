/*
 * Drives SettingsActivity, the settings menu and the separate settings screens through Robolectric
 * as a user would. click() finds a preference's row in the screen's list and clicks it; accepts()
 * types into the open edit dialog and reports whether its OK button is enabled. setUp fixes the
 * proxy distance at "300" and resets the AppSettings statics the screens read and write (metric
 * units, location 0, 0). The unit conversions and reset values asserted below start from those
 * values. The map test drives the location dialog by calling the map's click listener directly.
 */
package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.List;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;
import com.bravotro.android.earthquakestracker.utils.SettingsAlerts;
import com.bravotro.android.earthquakestracker.utils.SettingsGeneral;
import com.bravotro.android.earthquakestracker.utils.SettingsNotification;
import com.bravotro.android.earthquakestracker.utils.SettingsVoice;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity, and the settings menu and its screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk later, but the in-memory preferences are changed at once, so the
        // screens built in the tests read "300".
        prefs.edit().putString(context.getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE), "300").apply();
        AppSettings.unitSystem = "metric";
        AppSettings.myLatitude = 0f;
        AppSettings.myLongitude = 0f;
    }

    private String key(int id) {
        return context.getString(id);
    }

    /** Clicks a preference as the user does, through the screen's list. */
    private static void click(PreferenceActivity activity, String key) {
        // The root adapter lists every row of the screen, categories included, so a row's position
        // is found by comparing each item with findPreference by identity.
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == activity.findPreference(key)) {
                // Position and id are both i; idling the main looper lets the dialog or change
                // listener the click triggers run before the caller checks it.
                activity.getListView().performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        // Reached only when no row holds the preference, for example a key missing from the screen
        // being clicked.
        fail("no preference " + key);
    }

    private static boolean accepts(EditText field, String text) {
        field.setText(text);
        // The OK button's enabled state is the validation result; the latest dialog is the one the
        // preceding click opened.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    private SettingsActivity settings() {
        // setup() runs the activity through create, start and resume; idling then runs work it
        // posted to the main looper.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void unitSwitchValidationDefaultsAndQuietHours() {
        SettingsActivity activity = settings();
        ListPreference units = (ListPreference) activity.findPreference(key(R.string.PREFERENCE_KEY_UNITS_TYPE));
        EditTextPreference distance = (EditTextPreference) activity.findPreference(key(R.string.PREFERENCE_KEY_PROXY_DISTANCE));
        assertEquals(context.getString(R.string.radius_km), distance.getTitle());
        // Calls the change listener as the framework would, storing the value only when the
        // listener accepts it.
        if (units.getOnPreferenceChangeListener().onPreferenceChange(units, "imperial"))
            units.setValue("imperial");
        // 300 km converted to miles: 300 / 1.609 is about 186.4, stored as "186", and the title
        // switches to the miles wording.
        assertEquals("186", prefs.getString(key(R.string.PREFERENCE_KEY_PROXY_DISTANCE), ""));
        assertEquals(context.getString(R.string.radius_mi), distance.getTitle());
        assertEquals("imperial", AppSettings.unitSystem);
        if (units.getOnPreferenceChangeListener().onPreferenceChange(units, "metric"))
            units.setValue("metric");
        // Back to metric, 186 mi × 1.609 is about 299.3, stored as "299", so a round trip loses
        // one kilometre.
        assertEquals("299", distance.getText());

        click(activity, key(R.string.PREFERENCE_KEY_PROXY_DISTANCE));
        EditText field = distance.getEditText();
        // 12000 is the largest distance accepted; 12001 is refused with the too-large error, and
        // decimals and the empty string are refused too.
        assertTrue(accepts(field, "12000"));
        assertFalse(accepts(field, "12001"));
        assertEquals(context.getString(R.string.value_to_large), field.getError());
        assertFalse(accepts(field, "12.5"));
        assertFalse(accepts(field, ""));
        ShadowDialog.getLatestDialog().dismiss();

        click(activity, key(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG));
        field = ((EditTextPreference) activity.findPreference(key(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG))).getEditText();
        // The minimum-magnitude field accepts up to 35 and refuses 36.
        assertTrue(accepts(field, "35"));
        assertFalse(accepts(field, "36"));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditTextPreference) activity.findPreference(key(R.string.PREFERENCE_KEY_PROXY_MINMAG))).setText("6.5");
        click(activity, "button_proxy_default");
        assertEquals("300", prefs.getString(key(R.string.PREFERENCE_KEY_PROXY_DISTANCE), ""));
        assertEquals("3.0", prefs.getString(key(R.string.PREFERENCE_KEY_PROXY_MINMAG), ""));

        String start = key(R.string.PREFERENCE_KEY_QUIET_HOURS_START);
        // Quiet-hours start is enabled in the default state, so the click below turns quiet hours
        // off and stores false.
        assertTrue(activity.findPreference(start).isEnabled());
        click(activity, key(R.string.PREFERENCE_KEY_IS_QUIET_HOURS));
        assertFalse(prefs.getBoolean(key(R.string.PREFERENCE_KEY_IS_QUIET_HOURS), true));
        assertFalse(activity.findPreference(start).isEnabled());
        assertFalse(activity.findPreference(key(R.string.PREFERENCE_KEY_QUIET_HOURS_END)).isEnabled());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreenShowsTheFourHeaders() {
        SettingsActivity activity = settings();
        assertEquals(4, activity.getListAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) activity.getListAdapter().getItem(i);
            activity.switchToHeader(header);
            // Fragment transactions are committed asynchronously, so they are run now, before the
            // shown fragment is checked.
            activity.getFragmentManager().executePendingTransactions();
            List<android.app.Fragment> shown = activity.getFragmentManager().getFragments();
            // The fragment added last must be the class named in the header.
            assertEquals(header.fragment, shown.get(shown.size() - 1).getClass().getName());
        }
    }

    /**
     * Depth-first search of the view tree for the first MapView; returns null when none is found.
     */
    private static MapView findMap(View view) {
        if (view instanceof MapView)
            return (MapView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = findMap(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void mapTapBecomesTheManualLocation() {
        // Manual location is on and no location is saved yet, so its summary reads "manual:not
        // set".
        prefs.edit().putBoolean(key(R.string.PREFERENCE_KEY_MAP_LOCATION_MANUAL), true).apply();
        SettingsActivity activity = settings();
        String manual = context.getString(R.string.manual);
        assertEquals(manual + ":not set", activity.findPreference(key(R.string.PREFERENCE_KEY_MAP_LOCATION_MANUAL)).getSummary());
        click(activity, key(R.string.PREFERENCE_KEY_MAP_COORDINATES));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The map is found inside the dialog's views and its click listener is called with a
        // point, as a tap would.
        findMap(dialog.getWindow().getDecorView()).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.onMapClickListener.onMapClick(new LatLng(10.5, -20.25));
            }
        });
        // OK saves the tapped point to the "myLat" and "myLon" preferences and to AppSettings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(10.5f, prefs.getFloat("myLat", 0f), 0.001f);
        assertEquals(-20.25f, AppSettings.myLongitude, 0.001f);
        String[] shown = QuakeUtils.formatCoordinates(10.5f, -20.25f);
        // The summary shows the two formatted coordinates joined by "|".
        assertEquals(manual + ":" + shown[0] + "|" + shown[1], activity.findPreference(key(R.string.PREFERENCE_KEY_MAP_LOCATION_MANUAL)).getSummary());
    }

    /** Voice off, then the screen rebuilt (as on rotation): the voice options stay off with it. */
    @Test
    public void voiceOptionsFollowTheVoiceBoxWhenTheScreenIsRebuilt() {
        // The voice box starts checked, so the first click turns voice off.
        AppSettings.voiceEnabled = true;
        String voice = key(R.string.PREFERENCE_KEY_VOICE_ENABLED);
        String background = key(R.string.PREFERENCE_KEY_VOICE_INBACKGROUND);
        ActivityController<SettingsVoice> screen = Robolectric.buildActivity(SettingsVoice.class).setup();
        click(screen.get(), voice);
        assertFalse(prefs.getBoolean(voice, true));
        // Rebuilds the screen from the stored preferences; the background option must come back
        // disabled.
        screen.recreate();
        assertFalse(screen.get().findPreference(background).isEnabled());

        // Voice is switched back on so the same check can run on the combined SettingsActivity.
        prefs.edit().putBoolean(voice, true).commit();
        ActivityController<SettingsActivity> all = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(all.get(), voice);
        all.recreate();
        assertFalse(all.get().findPreference(background).isEnabled());
    }

    @Test
    public void eachMenuButtonOpensItsScreen() {
        // A plain FragmentActivity hosts SettingsMenuFragment; commitNow() adds it synchronously
        // so its buttons exist when they are clicked.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsMenuFragment()).commitNow();
        int[] buttons = {R.id.buttonSettingsGeneral, R.id.buttonSettingsNotification, R.id.buttonSettingsAlerts, R.id.buttonSettingsVoice};
        Class<?>[] screens = {SettingsGeneral.class, SettingsNotification.class, SettingsAlerts.class, SettingsVoice.class};
        for (int i = 0; i < buttons.length; i++) {
            host.findViewById(buttons[i]).performClick();
            // Each click must start the screen at the same index in the screens array.
            Intent intent = shadowOf(host).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The started screen is built from its intent to check that it sets up without error.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup();
        }
        // SettingsAlerts shows its preferences in a PreferenceFragment placed in
        // android.R.id.content, which must hold the clear-history button.
        SettingsAlerts alerts = Robolectric.buildActivity(SettingsAlerts.class).setup().get();
        assertNotNull(((android.preference.PreferenceFragment) alerts.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("button_clear_history"));
    }
}
