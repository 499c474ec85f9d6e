/*
 * Builds the general settings screen from an XML resource and keeps each preference's summary,
 * title and enabled state in step with its stored value, copying some choices into static
 * AppSettings fields. setupPreferences, run from onPostCreate, loads the screen and stores two
 * preferences in static fields that the shared summary listener reads. It then reconciles the
 * proximity distance with the unit system, validates distance input and fills the date and time
 * format lists with live samples. It also ties the quiet-hours and manual-location controls to
 * their checkboxes. bindPreferenceSummary attaches the shared listener and runs it once with the
 * stored value, so the same code handles both startup and later edits.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.bravotro.android.earthquakestracker.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Preference screen for the general settings.
 */

public class SettingsGeneral extends PreferenceActivity {

    /**
     * Static so the static summaryChangeListener can reach it; it is assigned in setupPreferences
     * before any bindPreferenceSummary call, and the coordinates branch of the listener
     * dereferences it without a null check.
     */
    private static CheckBoxPreference locationManualPreference;
    /**
     * Also read by the static listener; the units branch only converts or retitles the distance
     * when this has been assigned.
     */
    private static EditTextPreference proxyDistancePreference;
    /**
     * Names of fragments that isValidFragment accepts; any name not in this list is refused.
     */
    private static final List<String> validFragments = new ArrayList<>();

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        // Runs both when the user picks a new value and once per bound preference from
        // bindPreferenceSummary; in the second case the new value equals the stored one.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For a checkbox value this yields "true" or "false", and for lists it is the entry
            // value, not the shown label.
            String stringValue = value.toString();
            Resources resources = preference.getContext().getResources();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not in entryValues, which leaves the
                // summary empty instead of throwing on the array lookup.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values show the app default.
                    preference.setSummary("App default");

                } else {
                    // getRingtone can return null when the URI cannot be resolved, hence the check
                    // below.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else if (preference instanceof TimePreference) {
                // Re-apply the summary the time preference already shows
                CharSequence sumString = preference.getSummary();

                // The time preference builds its own summary, so the listener keeps that text
                // instead of showing the raw stored value.
                preference.setSummary(sumString);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }

            // The checks below run after the generic summary update and add side effects for
            // particular keys.
            String key = preference.getKey();

            if (key.equals(resources.getString(R.string.PREFERENCE_KEY_UNITS_TYPE))) {
                // Safe cast only because the units key belongs to a ListPreference in the loaded
                // XML.
                ListPreference unitsListPreference = (ListPreference) preference;

                // Conversion depends on comparing the new value with getValue(); during a change
                // the listener is called before the new value is stored, so getValue() still
                // returns the old unit.
                if (proxyDistancePreference != null) {
                    boolean unitsChanged = false;
                    double proxDistance = 0;

                    // Switching to metric converts only when the old stored value was imperial;
                    // when both match, as during the initial bind, only the title is set.
                    if (stringValue.equals("metric")) {

                        // Set the summary to reflect the new value.
                        if (!unitsListPreference.getValue().equals("imperial")) {
                            proxyDistancePreference.setTitle(preference.getContext().getString(R.string.radius_km));

                        } else {
                            proxyDistancePreference.setTitle(preference.getContext().getString(R.string.radius_km));
                            unitsChanged = true;
                            // Miles to kilometres: divide by 0.621371, e.g. 62 mi gives about
                            // 99.78 before rounding.
                            proxDistance = (Double.parseDouble(proxyDistancePreference.getText())) / 0.621371;
                        }
                    } else if (stringValue.equals("imperial")) {

                        // Mirror of the metric branch: conversion happens only when the previous
                        // stored value was metric.
                        if (!unitsListPreference.getValue().equals("metric")) {
                            proxyDistancePreference.setTitle(preference.getContext().getString(R.string.radius_mi));
                        } else {
                            proxyDistancePreference.setTitle(preference.getContext().getString(R.string.radius_mi));
                            unitsChanged = true;
                            // Kilometres to miles: 100 km times 0.621371 is 62.1371, which becomes
                            // "62" below.
                            proxDistance = (Double.parseDouble(proxyDistancePreference.getText()) * 0.621371);
                        }
                    }

                    if (unitsChanged) {
                        proxDistance = QuakeUtils.round(proxDistance, 0);
                        // The long cast drops any fractional part, so the stored text is always a
                        // whole number; setText also persists it.
                        proxyDistancePreference.setText(String.valueOf((long) proxDistance));
                        proxyDistancePreference.setSummary(String.valueOf((long) proxDistance));
                    }

                    // The global unit system is updated only inside the non-null check above, so
                    // it stays unchanged if the distance preference was never assigned.
                    AppSettings.unitSystem = stringValue;
                }
            }

            if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.PREFERENCE_KEY_MAP_COORDINATES))) {
                String coordinatesStr;

                // A latitude and longitude of exactly 0.0 is treated as no location rather than as
                // a real point.
                if (AppSettings.myLongitude == 0.0 && AppSettings.myLatitude == 0.0) {
                    coordinatesStr = "not set";
                } else {
                    String[] newLatLng = QuakeUtils.formatCoordinates(AppSettings.myLatitude, AppSettings.myLongitude);
                    coordinatesStr = newLatLng[0] + "|" + newLatLng[1];
                }

                // The manual-location checkbox summary is rebuilt from the current AppSettings
                // coordinates whenever the coordinates preference reports a change.
                if (locationManualPreference.isChecked())
                    locationManualPreference.setSummary(preference.getContext().getResources().getString(R.string.manual) + ":" + coordinatesStr);
                else
                    locationManualPreference.setSummary(preference.getContext().getResources().getString(R.string.now_using_location) + ":" + coordinatesStr);
            }

            if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.PREFERENCE_KEY_MAP_MARKER_STYLE))) {
                // Any marker style other than markerStyleAlt turns clustering on; choosing the
                // alternative style turns it off.
                if (!AppSettings.markerStyleAlt.equals((String) value)) {
                    AppSettings.clusterMarkers = true;
                } else {
                    AppSettings.clusterMarkers = false;
                }
            }

            // Returning true lets the framework store the new value; returning false would reject
            // the change.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryChangeListener
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return validFragments.contains(fragmentName);
    }

    /***
     * Load preferences XML from file
     */
    private void setupPreferences() {
        // Must run first, since every findPreference call below depends on the inflated hierarchy.
        addPreferencesFromResource(R.xml.pref_general);

        locationManualPreference = (CheckBoxPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_MAP_LOCATION_MANUAL));

        final ListPreference unitsListPreference = (ListPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_UNITS_TYPE));


        // Assigning the static field here makes it available to the units branch of the shared
        // listener.
        proxyDistancePreference = ((EditTextPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE)));

        // Initial title follows AppSettings.unitSystem; any other value leaves the XML title
        // unchanged.
        if (AppSettings.unitSystem.equals("metric")) {
            proxyDistancePreference.setTitle(getResources().getString(R.string.radius_km));
        } else if (AppSettings.unitSystem.equals("imperial")) {
            proxyDistancePreference.setTitle(getResources().getString(R.string.radius_mi));
        }

        // If the stored list value disagrees with AppSettings.unitSystem, the stored distance is
        // assumed to be in the other unit and is converted, then the global value is synced to the
        // list.
        if (unitsListPreference != null && !AppSettings.unitSystem.equals(unitsListPreference.getValue())) {
            double proxyDistance = 0;

            // Stored list says metric, so the text is treated as miles and divided by 0.621371.
            if (unitsListPreference.getValue().equals("metric")) {
                proxyDistancePreference.setTitle(getString(R.string.radius_km));
                proxyDistance = (Double.parseDouble(proxyDistancePreference.getText()) / 0.621371);
                proxyDistance = QuakeUtils.round(proxyDistance, 0);
                proxyDistancePreference.setText(String.valueOf((long) proxyDistance));
            } else if (unitsListPreference.getValue().equals("imperial")) {
                proxyDistancePreference.setTitle(getString(R.string.radius_mi));
                // Stored list says imperial, so the text is treated as kilometres; e.g. 100
                // becomes 62.
                proxyDistance = (Double.parseDouble(proxyDistancePreference.getText()) * 0.621371);
                proxyDistance = QuakeUtils.round(proxyDistance, 0);
                proxyDistancePreference.setText(String.valueOf((long) proxyDistance));
            }

            AppSettings.unitSystem = unitsListPreference.getValue();
        }

        final EditText editText = ((EditTextPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE))).getEditText();

        // Validates each keystroke in the distance dialog and disables its OK button while the
        // text is invalid, so an invalid value cannot be saved from it.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is handled in the else branch, because parseLong would throw on it.
                if (!s.toString().equals("")) {
                    AlertDialog dialog =
                            (AlertDialog) proxyDistancePreference.getDialog();
                    try {
                        // Values above 12000 are rejected; e.g. "12001" shows the too-large error
                        // while "12000" is accepted.
                        if (Long.valueOf(Long.parseLong(s.toString())) > 12000) {
                            editText.setError(getString(R.string.value_to_large));
                            if (dialog != null) {
                                (dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }
                        } else {
                            editText.setError(null);
                            if (dialog != null) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Reached for non-digit text and for digit strings too large for a long,
                        // since both make parseLong throw.
                        editText.setError(getString(R.string.number_error));
                        if (dialog != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                } else {
                    // The dialog may not exist yet, so each button change is guarded by a null
                    // check.
                    editText.setError(getString(R.string.value_could_not_be_empty));
                    AlertDialog dialog =
                            (AlertDialog) proxyDistancePreference.getDialog();
                    if (dialog != null) {
                        (dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final ListPreference dateFormatPreference = (ListPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_DATE_FORMAT));
        setDateFormatEntries(dateFormatPreference);
        // The list is rebuilt on every click so the sample dates reflect the moment the list
        // opens; returning false lets the normal list dialog still appear.
        dateFormatPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setDateFormatEntries(dateFormatPreference);
                return false;
            }
        });

        final ListPreference timeFormatPreference = (ListPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_TIME_FORMAT));
        setTimeFormatEntries(timeFormatPreference);
        // Same rebuild-on-click pattern as the date list, so the sample times are current.
        timeFormatPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setTimeFormatEntries(timeFormatPreference);
                return false;
            }
        });

        final TimePreference quietHoursStartPreference = (TimePreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_QUIET_HOURS_START));
        final TimePreference quietHoursEndPreference = (TimePreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_QUIET_HOURS_END));
        final Preference bypassQuietPreference = findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET));
        final CheckBoxPreference bypassQuietProxyPreference = (CheckBoxPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_PROXY));
        final CheckBoxPreference bypassQuietMagnitudePreference = (CheckBoxPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_MAGNITUDE));
        final CheckBoxPreference isQuietHoursPreference = (CheckBoxPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_IS_QUIET_HOURS));
        // The checkbox has already toggled when this listener runs, so isChecked() gives the new
        // state for enabling the dependent controls.
        isQuietHoursPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                quietHoursStartPreference.setEnabled(isQuietHoursPreference.isChecked());
                quietHoursEndPreference.setEnabled(isQuietHoursPreference.isChecked());
                bypassQuietPreference.setEnabled(isQuietHoursPreference.isChecked());
                bypassQuietProxyPreference.setEnabled(isQuietHoursPreference.isChecked());
                bypassQuietMagnitudePreference.setEnabled(isQuietHoursPreference.isChecked());

                // When quiet hours are turned on and either AppSettings.quietHoursStart or
                // AppSettings.quietHoursEnd is 0, the matching time preference is set to the
                // current time.
                if (isQuietHoursPreference.isChecked() && (AppSettings.quietHoursStart == 0 || AppSettings.quietHoursEnd == 0)) {

                    Calendar cal = new GregorianCalendar();
                    // Each boundary is set to the current time only if its AppSettings value is
                    // still 0; a boundary already set is left unchanged.
                    if (AppSettings.quietHoursStart == 0) quietHoursStartPreference.setTimeInMillis(cal.getTimeInMillis());
                    if (AppSettings.quietHoursEnd == 0) quietHoursEndPreference.setTimeInMillis(cal.getTimeInMillis());
                }
                // Returning false keeps the checkbox's default click handling.
                return false;
            }
        });
        // Applies the same enabled state once at setup so the dependent controls match the saved
        // checkbox before any click.
        quietHoursStartPreference.setEnabled(isQuietHoursPreference.isChecked());
        quietHoursEndPreference.setEnabled(isQuietHoursPreference.isChecked());
        bypassQuietPreference.setEnabled(isQuietHoursPreference.isChecked());
        bypassQuietProxyPreference.setEnabled(isQuietHoursPreference.isChecked());
        bypassQuietMagnitudePreference.setEnabled(isQuietHoursPreference.isChecked());

        String coordinatesStr;

        if (AppSettings.myLongitude == 0.0 && AppSettings.myLatitude == 0.0) {
            coordinatesStr = "not set";
        } else {
            String[] newLatLng = QuakeUtils.formatCoordinates(AppSettings.myLatitude, AppSettings.myLongitude);
            coordinatesStr = newLatLng[0] + "|" + newLatLng[1];
        }

        final MapPreference mapCoordinatesPreference = (MapPreference) findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_MAP_COORDINATES));

        // Captured once for the anonymous listener, so its summaries show the coordinates as they
        // were when the screen was set up.
        final String coordinatesCopy = coordinatesStr;
        locationManualPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The map coordinates picker is usable only while manual location is checked.
                mapCoordinatesPreference.setEnabled(locationManualPreference.isChecked());

                if (locationManualPreference.isChecked())
                    locationManualPreference.setSummary(getResources().getString(R.string.manual) + ":" + coordinatesCopy);
                else
                    locationManualPreference.setSummary(getResources().getString(R.string.now_using_location) + ":" + coordinatesCopy);

                return false;
            }
        });

        // Initial state, matching what the click listener does on later toggles.
        mapCoordinatesPreference.setEnabled(locationManualPreference.isChecked());

        if (locationManualPreference.isChecked())
            locationManualPreference.setSummary(getResources().getString(R.string.manual) + ":" + coordinatesStr);
        else
            locationManualPreference.setSummary(getResources().getString(R.string.now_using_location) + ":" + coordinatesStr);

        // Bind the summaries of these preferences to their values. When
        // their values change, their summaries are updated to reflect the
        // new value.
        bindPreferenceSummary(findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_UNITS_TYPE)));
        bindPreferenceSummary(findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_DATE_FORMAT)));
        bindPreferenceSummary(findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_TIME_FORMAT)));

        bindPreferenceSummary(findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_MAP_TYPE)));
        bindPreferenceSummary(findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_MAP_SHOW_CIRCLE)));
        bindPreferenceSummary(findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_MAP_MARKER_STYLE)));
        // This bind also runs the coordinates branch, which sets the same manual-location summary
        // a second time from the current AppSettings values.
        bindPreferenceSummary(findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_MAP_COORDINATES)));

        // Bound last, so its summary shows any distance text converted earlier in this method.
        bindPreferenceSummary(findPreference(
                getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE)));
    }

    /****
     * Sets entries and default value for date format list
     *
     * @param dateFormatPreference
     */
    private static void setDateFormatEntries(ListPreference dateFormatPreference) {
        // Each label is today's date in UTC formatted with the pattern at the same index in
        // entryValues, so the user picks by example while the pattern itself is stored.
        CharSequence[] entries = {
                DateUtils2.formatDateUtc(new Date(), "yyyy-MM-dd"),
                DateUtils2.formatDateUtc(new Date(), "dd-MM-yyyy"),
                DateUtils2.formatDateUtc(new Date(), "dd-MMM-yyyy")};

        // Must stay index-aligned with entries above; the listener maps a stored pattern back to
        // its label by index.
        CharSequence[] entryValues = {"yyyy-MM-dd", "dd-MM-yyyy", "dd-MMM-yyyy"};
        dateFormatPreference.setEntries(entries);
        dateFormatPreference.setDefaultValue("1");
        dateFormatPreference.setEntryValues(entryValues);
    }

    /****
     * Sets entries and default value for time format list
     *
     * @param timeFormatPreference
     */
    private static void setTimeFormatEntries(ListPreference timeFormatPreference) {
        // Same scheme as the date list: a UTC sample of the current time in 24-hour and 12-hour
        // form, labels paired by index with the patterns stored.
        CharSequence[] entries = {
                DateUtils2.formatDateUtc(new Date(), "HH:mm:ss"),
                DateUtils2.formatDateUtc(new Date(), "hh:mm:ss aa")
        };

        CharSequence[] entryValues = {"HH:mm:ss", "hh:mm:ss aa"};
        timeFormatPreference.setEntries(entries);
        timeFormatPreference.setDefaultValue("0");
        timeFormatPreference.setEntryValues(entryValues);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the activity is created.
        setupPreferences();
    }
}
