/*
 * Builds the app's settings screen and keeps summaries, enabled states and the saved proximity
 * distance in line with what the user picks. On normal screens onPostCreate calls
 * setupPreferences, which inflates the general, notification, alert and voice XML into one list.
 * On large screens onBuildHeaders loads headers whose four fragments each build one section, and
 * records which fragment classes may be opened. Both paths keep several preferences in static
 * fields, which the shared static summaryChangeListener and updateNotificationControls read, so
 * those fields must be set before any binding or control update runs. Distances are converted
 * between kilometres and miles with the factor 0.621371 whenever the unit system changes, and
 * AppSettings holds the in-memory units, location, quiet hours and clear-history flag.
 */
package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.DateUtils2;
import com.bravotro.android.earthquakestracker.utils.MapPreference;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;
import com.bravotro.android.earthquakestracker.utils.TimePreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The base class calls onBuildHeaders and onIsMultiPane to choose the layout; onPostCreate then
 * runs the single-pane setup, which does nothing on large screens, where the nested fragments
 * build the UI instead.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Shared by the single-pane setup, the fragments and the static helpers; each is reassigned
	 * whenever a screen holding that preference is created, so it points at the copy built most
	 * recently. summaryChangeListener reads distancePreference and manualLocationPreference, and
	 * updateNotificationControls reads upDownPreference and the six list fields.
	 */
	private static EditTextPreference distancePreference;
	private static ListPreference unitsPreference;
	private static EditTextPreference magnitudePreference;
	private static EditTextPreference minMagnitudeProxyPreference;

	private static ListPreference upDownPreference;
	private static ListPreference messageNearbyPreference;
	private static ListPreference messageWorldwidePreference;
	private static ListPreference soundNearbyPreference;
	private static ListPreference soundWorldwidePreference;
	private static ListPreference voiceNearbyPreference;
	private static ListPreference voiceWorldwidePreference;
	private static CheckBoxPreference manualLocationPreference;

	/**
	 * Fragment class names taken from the headers in onBuildHeaders; isValidFragment accepts only
	 * these. On small screens headers are never loaded, so the list stays empty and every fragment
	 * name is refused. Because it is static, it is cleared and refilled on each header build.
	 */
	private static final List<String> validFragments = new ArrayList<String>();

	/**
	 * Masks the size bits out of screenLayout and compares them with LARGE, so large and
	 * extra-large layouts give true while small and normal ones give false.
	 */
	private static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * One instance serves every bound preference. It first sets the summary according to the
	 * preference type, then applies two key-specific side effects: a units change converts the
	 * proximity distance, and the map coordinates key refreshes the location summary. As a change
	 * listener it runs before the new value is saved, so inside it a ListPreference's getValue
	 * still returns the old value; returning true lets the framework store the new one.
	 */
	private static final Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// The value may come from the framework or from bindSummaryToValue; toString gives
			// both paths the same text to compare.
			String stringValue = value.toString();
			if (!(preference instanceof ListPreference)) {
				// An empty ringtone value means none was chosen and shows "App default", the same
				// text the restore buttons set. A URI that RingtoneManager cannot resolve clears
				// the summary; otherwise the ringtone's title is shown.
				if (preference instanceof RingtonePreference) {
					if (TextUtils.isEmpty(stringValue)) {
						preference.setSummary("App default");
					} else {
						Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
						if (ringtone == null) {
							preference.setSummary(null);
						} else {
							String name = ringtone.getTitle(preference.getContext());

							preference.setSummary(name);
						}

					}
				} else if (preference instanceof TimePreference) {
					// The stored value is not put into the summary here; the time preference's
					// current summary is assigned back unchanged.
					CharSequence summary = preference.getSummary();
					preference.setSummary(summary);
				} else {
					// Other types, such as the text fields, show the new value verbatim, for
					// example "300" or "3.0".
					preference.setSummary(stringValue);
				}
			} else {
				ListPreference listPreference = (ListPreference) preference;

				// Maps the stored value to the readable entry at the same index. Example: in the
				// date format list the stored "dd-MM-yyyy" is index 1, so the summary becomes
				// today's date in that pattern. A value absent from the list gives index -1 and
				// clears the summary.
				int prefIndex = listPreference.findIndexOfValue(stringValue);

				if (prefIndex >= 0) {
					preference.setSummary(listPreference.getEntries()[prefIndex]);
				} else {
					preference.setSummary(null);
				}
			}
			// The units preference is cast to ListPreference here. stringValue is the new choice
			// and lp.getValue the one still stored, so a conversion happens only when they differ;
			// when bindSummaryToValue passes the stored value both are equal and only the distance
			// title is set. If distancePreference is still unassigned, nothing happens and
			// AppSettings.unitSystem stays as it was.
			if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.PREFERENCE_KEY_UNITS_TYPE))) {
				ListPreference lp = (ListPreference) preference;
				if (distancePreference != null) {
					if (stringValue.equals("metric")) {
						// From imperial to metric. Both text and summary are rewritten, because
						// setText on the distance field does not pass through this listener.
						if (lp.getValue().equals("imperial")) {
							distancePreference.setTitle(preference.getContext().getString(R.string.radius_km));
							// The stored distance is in miles at this point and must parse as a
							// number, or parseDouble throws. Example: 188 mi / 0.621371 = 302.55
							// km before QuakeUtils.round, and the long cast then drops any
							// fraction that remains.
							double miles = Double.parseDouble(distancePreference.getText());

							double km = miles / .621371;
							km = QuakeUtils.round(km, 0);

							distancePreference.setText(String.valueOf((long) km));
							distancePreference.setSummary(String.valueOf((long) km));
						} else {
							distancePreference.setTitle(preference.getContext().getString(R.string.radius_km));
						}
					} else if (stringValue.equals("imperial")) {
						// From metric to imperial; the stored kilometre text must parse as a
						// number.
						if (lp.getValue().equals("metric")) {
							distancePreference.setTitle(preference.getContext().getString(R.string.radius_mi));
							double km = Double.parseDouble(distancePreference.getText());

							// Example: 300 km * 0.621371 = 186.41 mi before QuakeUtils.round,
							// then cast to a whole number of miles.
							double miles = km * .621371;
							miles = QuakeUtils.round(miles, 0);

							distancePreference.setText(String.valueOf((long) miles));
							distancePreference.setSummary(String.valueOf((long) miles));
						} else {
							distancePreference.setTitle(preference.getContext().getString(R.string.radius_mi));
						}
					}

					// Keeps the in-memory unit system in step, so the reconciliation in
					// setupPreferences and GeneralPreferenceFragment finds no mismatch the next
					// time either runs.
					AppSettings.unitSystem = stringValue;
				}
			}

			// The coordinates summary is rebuilt from AppSettings.myLatitude and
			// AppSettings.myLongitude, not from the new value. Both being zero is treated as no
			// location set, which gives "not set"; otherwise the text has the form
			// latitude|longitude. manualLocationPreference must already be assigned by the time
			// this key is bound.
			if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.PREFERENCE_KEY_MAP_COORDINATES))) {
				String text = "";

				if (AppSettings.myLongitude == 0 && AppSettings.myLatitude == 0) {
					text += "not set";
				} else {
					String[] pLatLng1 = QuakeUtils.formatCoordinates(AppSettings.myLatitude, AppSettings.myLongitude); // latitude,longitude
					text += pLatLng1[0] + "|" + pLatLng1[1];
				}
				// Only the prefix string resource follows the checkbox; the coordinate text after
				// the colon is the same in both cases.
				if (manualLocationPreference.isChecked()) {
					manualLocationPreference.setSummary(preference.getContext().getResources().getString(R.string.manual) + ":" + text);
				} else {
					manualLocationPreference.setSummary(preference.getContext().getResources().getString(R.string.now_using_location) + ":" + text);
				}

			}
			return true;
		}
	};

	/**
	 * Attaches the shared listener and calls it once with the value read from the default
	 * SharedPreferences, so the summary is right as soon as the screen shows rather than only
	 * after the first change. A missing key reads as an empty string, which for a ringtone gives
	 * "App default".
	 */
	private static void bindSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryChangeListener);

		summaryChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	// Single-pane preferences are used unless the screen is large.
	private static boolean isSimplePreferences(Context context) {
		return !isLargeScreen(context);
	}

	// Only fragments listed in the headers may be loaded.
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The list is filled only in onBuildHeaders, so this check depends on the headers having
		// been built first.
		return validFragments.contains(fragmentName);
	}

	/**
	 * Builds the single-pane screen and wires every control; on large screens it returns at once.
	 * Order matters: the fields read by the static listener and by updateNotificationControls are
	 * assigned before those run, and the bindSummaryToValue calls come last so each side effect
	 * finds its targets.
	 */
	private void setupPreferences() {
		if (!isSimplePreferences(this)) {

			return;
		}

		// All four XML files are appended to the same PreferenceScreen; a titled
		// PreferenceCategory goes in before each of the last three so the combined list keeps its
		// section headings.
		addPreferencesFromResource(R.xml.pref_general);

		// Assigned first because the location click listener and the map coordinates binding at
		// the end both use it.
		manualLocationPreference = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_LOCATION_MANUAL));

		PreferenceCategory notificationPrefCat = new PreferenceCategory(this);
		notificationPrefCat.setTitle(getString(R.string.pref_header_notifications));
		getPreferenceScreen().addPreference(notificationPrefCat);
		addPreferencesFromResource(R.xml.pref_notification);

		PreferenceCategory alertPrefCat = new PreferenceCategory(this);
		alertPrefCat.setTitle(getString(R.string.pref_header_alerts));
		getPreferenceScreen().addPreference(alertPrefCat);
		addPreferencesFromResource(R.xml.pref_alerts);

		PreferenceCategory voicePrefCat = new PreferenceCategory(this);
		voicePrefCat.setTitle(getString(R.string.pref_header_voice));
		getPreferenceScreen().addPreference(voicePrefCat);
		addPreferencesFromResource(R.xml.pref_voice);

		unitsPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_UNITS_TYPE));
		// Entries are filled in code, each showing the current date in one pattern, and are
		// rebuilt on every click so the samples use the time of that click.
		final ListPreference dateFormatPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_DATE_FORMAT));
		populateDateFormats(dateFormatPreference);

		dateFormatPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				populateDateFormats(dateFormatPreference);
				return false;
			}
		});

		final ListPreference timeFormatpreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_TIME_FORMAT));

		populateTimeFormats(timeFormatpreference);

		timeFormatpreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				populateTimeFormats(timeFormatpreference);
				return false;
			}
		});

		// Quiet-hours controls: the start, the end and the three bypass options are enabled only
		// while the quiet-hours box is checked.
		final TimePreference quietHoursStart = (TimePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_QUIET_HOURS_START));

		final TimePreference quietHoursEnd = (TimePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_QUIET_HOURS_END));

		final Preference bypassQuiet = findPreference(getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET));

		final CheckBoxPreference bypassProxyBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_PROXY));

		final CheckBoxPreference bypassMagnitudeBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_MAGNITUDE));

		final CheckBoxPreference quietBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_IS_QUIET_HOURS));
		quietBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The framework toggles a checkbox before calling its click listener, so isChecked
				// already reports the new state here.
				quietHoursStart.setEnabled(quietBox.isChecked());
				quietHoursEnd.setEnabled(quietBox.isChecked());
				bypassQuiet.setEnabled(quietBox.isChecked());
				bypassProxyBox.setEnabled(quietBox.isChecked());
				bypassMagnitudeBox.setEnabled(quietBox.isChecked());
				// When quiet hours are switched on, the start is set to now only while
				// AppSettings.quietHoursStart is 0, and the end only while AppSettings.quietHoursEnd is
				// 0. Otherwise the stored times are kept, and when both are 0 both ends get the
				// same instant.
				if (quietBox.isChecked()) {

					// if quiet hours is empty set to now

					if (AppSettings.quietHoursStart == 0 || AppSettings.quietHoursEnd == 0) {

						GregorianCalendar cal = new GregorianCalendar();

						if (AppSettings.quietHoursStart == 0) {

							quietHoursStart.setTimeInMillis(cal.getTimeInMillis());

						}

						if (AppSettings.quietHoursEnd == 0) {

							quietHoursEnd.setTimeInMillis(cal.getTimeInMillis());

						}

					}

				}

				return false;
			}
		});
		// Applies the same enabled states once at build time, so the dependents match the stored
		// checkbox before any click.
		quietHoursStart.setEnabled(quietBox.isChecked());
		quietHoursEnd.setEnabled(quietBox.isChecked());
		bypassQuiet.setEnabled(quietBox.isChecked());
		bypassProxyBox.setEnabled(quietBox.isChecked());
		bypassMagnitudeBox.setEnabled(quietBox.isChecked());

		// Built once here; the click listener below captures it as coordText, so its summaries
		// show the location as it was when the screen was built, while the map coordinates binding
		// recomputes the text from AppSettings on each change.
		String text = "";

		if (AppSettings.myLongitude == 0 && AppSettings.myLatitude == 0) {
			text += "not set";
		} else {
			String[] pLatLng1 = QuakeUtils.formatCoordinates(AppSettings.myLatitude, AppSettings.myLongitude); // latitude,longitude
			text += pLatLng1[0] + "|" + pLatLng1[1];
		}

		final MapPreference coordPreference = (MapPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_COORDINATES));

		final String coordText = text;

		// Toggling manual location enables the map picker only while checked and swaps the summary
		// prefix, keeping the coordinate text.
		manualLocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				coordPreference.setEnabled(manualLocationPreference.isChecked());

				if (manualLocationPreference.isChecked()) {
					manualLocationPreference.setSummary(getResources().getString(R.string.manual) + ":" + coordText);
				} else {
					manualLocationPreference.setSummary(getResources().getString(R.string.now_using_location) + ":" + coordText);
				}
				return false;
			}
		});
		// Initial sync of the picker's enabled state and the summary to the stored checkbox.
		coordPreference.setEnabled(manualLocationPreference.isChecked());

		if (manualLocationPreference.isChecked()) {
			manualLocationPreference.setSummary(getResources().getString(R.string.manual) + ":" + text);
		} else {
			manualLocationPreference.setSummary(getResources().getString(R.string.now_using_location) + ":" + text);
		}

		// These fields must be set before updateNotificationControls runs below, since it enables
		// and disables each of them.
		upDownPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_UPDOWN_TRE));
		messageNearbyPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_NEARBY));
		messageWorldwidePreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_WORLDWIDE));
		soundNearbyPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY));
		soundWorldwidePreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_WORLDWIDE));
		voiceNearbyPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_NEARBY));
		voiceWorldwidePreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_WORLDWIDE));
		final CheckBoxPreference addedBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_NOTIF_ADDED_NOU));
		final CheckBoxPreference voiceUpDownBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_UP_DOWN_ENABLED));

		final CheckBoxPreference updatedBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_NOTIF_UPDATED));

		final CheckBoxPreference filterBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_FILTER_BY_MESSAGE_NOTIF));
		// Sets the starting enabled state of the notification lists from the three boxes and the
		// saved location.
		updateNotificationControls(addedBox, voiceUpDownBox, updatedBox);

		// Clicking the filter box or any of the three lists below raises the refresh flag through
		// RefreshPrefs. It is raised on the click itself, before any choice is made, so opening a
		// list and cancelling still sets it.
		filterBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);

				return false;
			}
		});
		upDownPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);

				return false;
			}
		});
		messageNearbyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);

				return false;
			}
		});
		messageWorldwidePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);

				return false;
			}
		});
		// Each of the three boxes re-runs updateNotificationControls with all three, because the
		// result depends on their combination.
		voiceUpDownBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				updateNotificationControls(addedBox, voiceUpDownBox, updatedBox);

				return false;
			}
		});
		addedBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				updateNotificationControls(addedBox, voiceUpDownBox, updatedBox);

				return false;
			}
		});
		updatedBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				updateNotificationControls(addedBox, voiceUpDownBox, updatedBox);

				return false;
			}
		});

		final RingtonePreference prefRingMinor = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MINOR));

		final RingtonePreference prefRingModerate = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MODERATE));

		final RingtonePreference prefRingMajor = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAJOR));

		final Preference restoreRingtonePref = findPreference("button_ringtone_default");

		restoreRingtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Writes empty strings straight into SharedPreferences for the three ringtone
				// keys. This bypasses the ringtone preferences' change listener, so each summary
				// is set by hand to "App default", matching what summaryChangeListener shows for
				// an empty value. Each edit is applied asynchronously.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MINOR), "").apply();
				prefRingMinor.setSummary("App default");
				prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MODERATE), "").apply();
				prefRingModerate.setSummary("App default");
				prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAJOR), "").apply();
				prefRingMajor.setSummary("App default");

				Toast.makeText(getApplicationContext(), getString(R.string.default_settings_loaded), Toast.LENGTH_SHORT).show();

				return true;
			}
		});
		// Assigned ahead of the units binding at the end, so the unit-change branch of
		// summaryChangeListener finds this screen's distance preference.
		distancePreference = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE));
		minMagnitudeProxyPreference = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_MINMAG));

		final Preference proxyDefaultPreference = findPreference("button_proxy_default");

		// Reconciles the saved distance when AppSettings.unitSystem, which must be non-null,
		// disagrees with the stored unit choice. The stored value names the target unit, so the
		// text is converted from the other one: with "imperial" stored and "100" saved, 100 *
		// 0.621371 = 62.14 before QuakeUtils.round. AppSettings.unitSystem is then updated so the
		// check passes next time. Only the title and text change here; the distance binding at the
		// end sets the summary from the saved value.
		if (unitsPreference != null) {

			if (!AppSettings.unitSystem.equals(unitsPreference.getValue())) {
				if (unitsPreference.getValue().equals("metric")) {
					distancePreference.setTitle(getString(R.string.radius_km));

					double km = Double.parseDouble(distancePreference.getText()) / .621371;
					km = QuakeUtils.round(km, 0);

					distancePreference.setText(String.valueOf((long) km));
				} else if (unitsPreference.getValue().equals("imperial")) {

					distancePreference.setTitle(getString(R.string.radius_mi));
					double miles = Double.parseDouble(distancePreference.getText()) * .621371;
					miles = QuakeUtils.round(miles, 0);

					distancePreference.setText(String.valueOf((long) miles));
				}
				AppSettings.unitSystem = unitsPreference.getValue();
			}
		}

		// Looks up the distance preference again to reach its EditText, whose watcher checks every
		// keystroke while the dialog is open.
		EditTextPreference editTextPreference1 = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE));

		final EditText distanceEditText = editTextPreference1.getEditText();
		distanceEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Empty input, text that is not a whole number such as "12.5" or "abc", or a value
			// above 12000 shows an error and disables OK; whole numbers up to and including 12000
			// clear the error. getDialog is null when no dialog is showing, hence the checks
			// before touching the button.
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (!s.toString().equals("")) {
					AlertDialog dialog = (AlertDialog) distancePreference.getDialog();
					try {
						// Long.parseLong rejects decimals and digit strings too long for a long,
						// so both end in the number_error branch.
						Long number = Long.valueOf(Long.parseLong(s.toString()));

						if (number > 12000) {

							distanceEditText.setError(getString(R.string.value_to_large));
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						} else {
							distanceEditText.setError(null);
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}
					} catch (NumberFormatException nfe) {
						distanceEditText.setError(getString(R.string.number_error));
						if (dialog != null)
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				} else {

					distanceEditText.setError(getString(R.string.value_could_not_be_empty));

					AlertDialog dialog = (AlertDialog) distancePreference.getDialog();
					if (dialog != null)
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

				}
			}
		});

		EditTextPreference editTextPreference2 = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_MINMAG));

		final EditText minMagnitudeEditText2 = editTextPreference2.getEditText();
		minMagnitudeEditText2.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Parsed as a double, so decimals such as "4.5" pass. Only an upper bound is checked:
			// above 35 shows the starquake error and disables OK, while 35 itself is accepted.
			// Unparseable text shows number_error and empty text value_not_empty.
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (!s.toString().equals("")) {
					try {
						double number = Double.parseDouble(s.toString());

						if (number > 35) {

							minMagnitudeEditText2.setError(getString(R.string.value_is_larger_then_a_starquake));
							AlertDialog dialog = (AlertDialog) minMagnitudeProxyPreference.getDialog();
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						} else {
							minMagnitudeEditText2.setError(null);
							AlertDialog dialog = (AlertDialog) minMagnitudeProxyPreference.getDialog();
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}

					} catch (NumberFormatException nfe) {
						minMagnitudeEditText2.setError(getString(R.string.number_error));
						AlertDialog dialog = (AlertDialog) minMagnitudeProxyPreference.getDialog();
						if (dialog != null)
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				} else {
					minMagnitudeEditText2.setError(getString(R.string.value_not_empty));
					AlertDialog dialog = (AlertDialog) minMagnitudeProxyPreference.getDialog();
					if (dialog != null)
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});

		// Checking or unchecking the proximity alert box enables or disables the distance, minimum
		// magnitude, voice and defaults entries together.
		final CheckBoxPreference voiceBoxProxy = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_VOICE));

		final CheckBoxPreference alertBoxProxy = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_ALERT_ENABLED));

		alertBoxProxy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				distancePreference.setEnabled(alertBoxProxy.isChecked());
				minMagnitudeProxyPreference.setEnabled(alertBoxProxy.isChecked());
				voiceBoxProxy.setEnabled(alertBoxProxy.isChecked());
				proxyDefaultPreference.setEnabled(alertBoxProxy.isChecked());

				return false;
			}
		});

		final RingtonePreference prefRingtonePrpoxy = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT));

		proxyDefaultPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The distance default depends on AppSettings.unitSystem: "188" when it is
				// imperial, otherwise "300". setText saves the value without passing through
				// summaryChangeListener, so each summary is set by hand.
				if (AppSettings.unitSystem.equals("imperial")) {
					distancePreference.setText("188");
					distancePreference.setSummary("188");
				} else {
					distancePreference.setText("300");
					distancePreference.setSummary("300");
				}
				minMagnitudeProxyPreference.setText("3.0");
				minMagnitudeProxyPreference.setSummary("3.0");
				voiceBoxProxy.setChecked(true);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Clears the proximity ringtone to an empty value and sets the summary to "App
				// default" directly, matching what summaryChangeListener shows for an empty value.
				prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT), "").apply();
				prefRingtonePrpoxy.setSummary("App default");

				Toast.makeText(getApplicationContext(), getString(R.string.default_settings_loaded), Toast.LENGTH_SHORT).show();

				return true;
			}
		});

		magnitudePreference = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG));

		final Preference magnitudeDefaultPreference = findPreference("button_magnitude_default");

		final CheckBoxPreference voiceBoxMagnitude = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_VOICE));

		final CheckBoxPreference alertBoxMagnitude = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_ALERT_ENABLED));

		// Unlike most checkbox listeners here it returns true, which ends click handling after the
		// box has toggled and the three dependents follow its new state.
		alertBoxMagnitude.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				magnitudePreference.setEnabled(alertBoxMagnitude.isChecked());
				magnitudeDefaultPreference.setEnabled(alertBoxMagnitude.isChecked());
				voiceBoxMagnitude.setEnabled(alertBoxMagnitude.isChecked());

				return true;
			}
		});
		EditTextPreference editTextPreference3 = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG));

		final EditText magnitudeEditText3 = editTextPreference3.getEditText();
		// Same rules as the proximity minimum magnitude: input above 35, unparseable or empty
		// disables OK.
		magnitudeEditText3.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (!s.toString().equals("")) {
					try {
						double number = Double.parseDouble(s.toString());

						if (number > 35) {
							magnitudeEditText3.setError(getString(R.string.value_is_larger_then_a_starquake));
							AlertDialog dialog = (AlertDialog) magnitudePreference.getDialog();
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						} else {
							magnitudeEditText3.setError(null);
							AlertDialog dialog = (AlertDialog) magnitudePreference.getDialog();
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}

					} catch (NumberFormatException nfe) {
						magnitudeEditText3.setError(getString(R.string.number_error));
						AlertDialog dialog = (AlertDialog) magnitudePreference.getDialog();
						if (dialog != null)
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				} else {
					magnitudeEditText3.setError(getString(R.string.value_not_empty));
					AlertDialog dialog = (AlertDialog) magnitudePreference.getDialog();
					if (dialog != null)
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});

		final RingtonePreference prefRingtoneMagnitude = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAGALERT));

		// Restores the magnitude-alert defaults: minimum 5.5, voice on and the magnitude ringtone
		// cleared to the app default.
		magnitudeDefaultPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				magnitudePreference.setText("5.5");
				magnitudePreference.setSummary("5.5");
				voiceBoxMagnitude.setChecked(true);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAGALERT), "").apply();
				prefRingtoneMagnitude.setSummary("App default");

				Toast.makeText(getApplicationContext(), getString(R.string.default_settings_loaded), Toast.LENGTH_SHORT).show();

				return true;
			}
		});

		Preference clearLogsPreference = findPreference("button_clear_history");

		clearLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Clearing history raises AppSettings.clearHistoryRequested and shows a toast; the main activity
				// clears the alerts when this screen returns. onPostCreate sets the flag back to
				// false the next time this screen is created.
				AppSettings.clearHistoryRequested = true;

				Toast.makeText(getApplicationContext(), getString(R.string.history_cleared), Toast.LENGTH_SHORT).show();

				return true;
			}
		});

		// Voice options: the five sub-options are enabled only while the main voice box is
		// checked, on each click and once at build time.
		final CheckBoxPreference shortMessageBoxFront = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_SHORT_MESSAGE_FRONT));

		final CheckBoxPreference shortMessageBoxBack = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_SHORT_MESSAGE_BACK));

		final CheckBoxPreference onOpenNotifBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_ONOPENNOTIF));

		final CheckBoxPreference inBackgroundBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_INBACKGROUND));

		final CheckBoxPreference onClickBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_ONCLICK));

		final CheckBoxPreference speakBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_ENABLED));

		speakBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				inBackgroundBox.setEnabled(speakBox.isChecked());
				onClickBox.setEnabled(speakBox.isChecked());
				onOpenNotifBox.setEnabled(speakBox.isChecked());
				shortMessageBoxFront.setEnabled(speakBox.isChecked());
				shortMessageBoxBack.setEnabled(speakBox.isChecked());

				return true;
			}
		});
		inBackgroundBox.setEnabled(speakBox.isChecked());
		onClickBox.setEnabled(speakBox.isChecked());
		onOpenNotifBox.setEnabled(speakBox.isChecked());
		shortMessageBoxFront.setEnabled(speakBox.isChecked());
		shortMessageBoxBack.setEnabled(speakBox.isChecked());

		// Binding comes last so every side effect has its targets: the units binding needs
		// distancePreference and the map coordinates binding needs manualLocationPreference. The
		// units call converts nothing, since the stored value arrives as both old and new.
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_UNITS_TYPE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_DATE_FORMAT)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_TIME_FORMAT)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_TYPE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_SHOW_CIRCLE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_MARKER_STYLE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_MINMAG)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAGALERT)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MINOR)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MODERATE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAJOR)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_UPDOWN_TRE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_NEARBY)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_WORLDWIDE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_WORLDWIDE)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_NEARBY)));
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_WORLDWIDE)));
		// This binding rewrites manualLocationPreference's summary from the current AppSettings
		// coordinates, replacing the text set earlier in setup.
		bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_COORDINATES)));

	}

	/**
	 * Decides which notification lists can be used. With all three boxes off, all six lists and
	 * upDownPreference are disabled. Otherwise the worldwide lists are enabled, the nearby lists
	 * only when latitude and longitude are not both zero, and upDownPreference follows
	 * voiceUpDownBox. Example: only updatedBox checked with location 0,0 gives worldwide on,
	 * nearby off and up/down off. All seven static fields must be assigned before this runs.
	 */
	private static void updateNotificationControls(CheckBoxPreference addedBox, CheckBoxPreference voiceUpDownBox, CheckBoxPreference updatedBox) {
		if (!addedBox.isChecked() && !voiceUpDownBox.isChecked() && !updatedBox.isChecked()) {

			// voiceUpDownBox is unchecked whenever this branch runs, so the condition always
			// holds.
			if (!voiceUpDownBox.isChecked()) {
				upDownPreference.setEnabled(false);
			}

			messageWorldwidePreference.setEnabled(false);
			soundWorldwidePreference.setEnabled(false);
			voiceWorldwidePreference.setEnabled(false);
			messageNearbyPreference.setEnabled(false);
			soundNearbyPreference.setEnabled(false);
			voiceNearbyPreference.setEnabled(false);
		} else {
			messageWorldwidePreference.setEnabled(true);
			soundWorldwidePreference.setEnabled(true);
			voiceWorldwidePreference.setEnabled(true);

			if (AppSettings.myLatitude == 0 && AppSettings.myLongitude == 0) {
				messageNearbyPreference.setEnabled(false);
				soundNearbyPreference.setEnabled(false);
				voiceNearbyPreference.setEnabled(false);
			} else {
				messageNearbyPreference.setEnabled(true);
				soundNearbyPreference.setEnabled(true);
				voiceNearbyPreference.setEnabled(true);
			}

			if (voiceUpDownBox.isChecked()) {
				upDownPreference.setEnabled(true);
			} else {
				upDownPreference.setEnabled(false);
			}
		}
	}

	/**
	 * setupPreferences runs here, after the base onCreate; on large screens it returns at once and
	 * the header fragments build the UI.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setupPreferences();
		AppSettings.clearHistoryRequested = false;
	}

	/**
	 * isSimplePreferences is the negation of isLargeScreen, so this reduces to isLargeScreen: two
	 * panes on large and extra-large screens.
	 */
	@Override
	public boolean onIsMultiPane() {
		return isLargeScreen(this) && !isSimplePreferences(this);
	}

	/**
	 * Headers are loaded only for the multi-pane layout, and each header's fragment class name is
	 * recorded so isValidFragment will let it open.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);

			validFragments.clear();
			for (Header header : target) {
				validFragments.add(header.fragment);
			}
		}
	}

	/**
	 * Builds the general section on large screens: units and distance reconciliation, the date and
	 * time format lists, quiet hours and the manual location summary, then binds the general
	 * summaries. It repeats the matching steps of setupPreferences against its own inflated
	 * preferences, reassigning the shared static fields.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);

			// Assigned before the units binding below, so a unit change in this pane converts this
			// pane's distance.
			distancePreference = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE));

			unitsPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_UNITS_TYPE));

			final ListPreference dateFormatPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_DATE_FORMAT));

			populateDateFormats(dateFormatPreference);

			dateFormatPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					populateDateFormats(dateFormatPreference);
					return false;
				}
			});

			final ListPreference timeFormatpreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_TIME_FORMAT));

			populateTimeFormats(timeFormatpreference);

			timeFormatpreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					populateTimeFormats(timeFormatpreference);
					return false;
				}
			});

			// Same reconciliation as in setupPreferences: a mismatch between
			// AppSettings.unitSystem and the stored units converts the saved distance into the
			// stored unit and updates AppSettings.
			if (unitsPreference != null) {
				if (!AppSettings.unitSystem.equals(unitsPreference.getValue())) {
					if (unitsPreference.getValue().equals("metric")) {
						distancePreference.setTitle(getResources().getString(R.string.radius_km));

						double km = Double.parseDouble(distancePreference.getText()) / .621371;
						km = QuakeUtils.round(km, 0);

						distancePreference.setText(String.valueOf((long) km));
					} else if (unitsPreference.getValue().equals("imperial")) {

						distancePreference.setTitle(getResources().getString(R.string.radius_mi));
						double miles = Double.parseDouble(distancePreference.getText()) * .621371;
						miles = QuakeUtils.round(miles, 0);

						distancePreference.setText(String.valueOf((long) miles));
					}
					AppSettings.unitSystem = unitsPreference.getValue();
				}
			}
			// Same distance checks as the single-pane screen: whole numbers up to 12000, otherwise
			// an error and a disabled OK button.
			EditTextPreference editTextPreference = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE));

			final EditText distanceEditText = editTextPreference.getEditText();
			distanceEditText.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (!s.toString().equals("")) {
						AlertDialog dialog = (AlertDialog) distancePreference.getDialog();
						try {
							Long number = Long.valueOf(Long.parseLong(s.toString()));

							if (number > 12000) {

								distanceEditText.setError(getString(R.string.value_to_large));
								if (dialog != null)
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							} else {
								distanceEditText.setError(null);
								if (dialog != null)
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}
						} catch (NumberFormatException nfe) {
							distanceEditText.setError(getString(R.string.number_error));
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
					} else {

						distanceEditText.setError(getString(R.string.value_could_not_be_empty));

						AlertDialog dialog = (AlertDialog) distancePreference.getDialog();
						if (dialog != null)
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

					}
				}
			});

			GregorianCalendar cal = new GregorianCalendar();

			final TimePreference quietHoursStart = (TimePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_QUIET_HOURS_START));

			final TimePreference quietHoursEnd = (TimePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_QUIET_HOURS_END));

			final Preference bypassQuiet = findPreference(getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET));

			final CheckBoxPreference bypassProxyBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_PROXY));

			final CheckBoxPreference bypassMagnitudeBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_MAGNITUDE));

			// Quiet hours work as in setupPreferences: the five dependents follow the box, and
			// zero start or end times are set to now when it is switched on.
			final CheckBoxPreference quietBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_IS_QUIET_HOURS));
			quietBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					quietHoursStart.setEnabled(quietBox.isChecked());
					quietHoursEnd.setEnabled(quietBox.isChecked());
					bypassQuiet.setEnabled(quietBox.isChecked());
					bypassProxyBox.setEnabled(quietBox.isChecked());
					bypassMagnitudeBox.setEnabled(quietBox.isChecked());
					if (quietBox.isChecked()) {

						// if quiet hours is empty set to now

						if (AppSettings.quietHoursStart == 0 || AppSettings.quietHoursEnd == 0) {

							GregorianCalendar cal = new GregorianCalendar();

							if (AppSettings.quietHoursStart == 0) {

								quietHoursStart.setTimeInMillis(cal.getTimeInMillis());

							}

							if (AppSettings.quietHoursEnd == 0) {

								quietHoursEnd.setTimeInMillis(cal.getTimeInMillis());

							}

						}

					}

					return false;
				}
			});
			quietHoursStart.setEnabled(quietBox.isChecked());
			quietHoursEnd.setEnabled(quietBox.isChecked());
			bypassQuiet.setEnabled(quietBox.isChecked());
			bypassProxyBox.setEnabled(quietBox.isChecked());
			bypassMagnitudeBox.setEnabled(quietBox.isChecked());

			// Assigned before the map coordinates binding at the end of this method, which reads
			// it.
			manualLocationPreference = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_LOCATION_MANUAL));

			String text = "";

			if (AppSettings.myLongitude == 0 && AppSettings.myLatitude == 0) {
				text += "not set";
			} else {
				String[] pLatLng1 = QuakeUtils.formatCoordinates(AppSettings.myLatitude, AppSettings.myLongitude); // latitude,longitude
				text += pLatLng1[0] + "|" + pLatLng1[1];
			}

			final MapPreference coordPreference = (MapPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_COORDINATES));

			final String coordText = text;

			manualLocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					coordPreference.setEnabled(manualLocationPreference.isChecked());

					if (manualLocationPreference.isChecked()) {
						manualLocationPreference.setSummary(getResources().getString(R.string.manual) + ":" + coordText);
					} else {
						manualLocationPreference.setSummary(getResources().getString(R.string.now_using_location) + ":" + coordText);
					}
					return false;
				}
			});
			coordPreference.setEnabled(manualLocationPreference.isChecked());

			if (manualLocationPreference.isChecked()) {
				manualLocationPreference.setSummary(getResources().getString(R.string.manual) + ":" + text);
			} else {
				manualLocationPreference.setSummary(getResources().getString(R.string.now_using_location) + ":" + text);
			}

			// Only the general keys are bound here; each other section binds its own keys in its
			// fragment.
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_UNITS_TYPE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_DATE_FORMAT)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_TIME_FORMAT)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_TYPE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_SHOW_CIRCLE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_MARKER_STYLE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAP_COORDINATES)));

		}
	}

	/**
	 * Builds the notification section on large screens: it sets the static list fields, runs
	 * updateNotificationControls, wires the refresh flag and the ringtone restore button, and
	 * binds the notification summaries.
	 */
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);

			upDownPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_UPDOWN_TRE));

			messageNearbyPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_NEARBY));
			messageWorldwidePreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_WORLDWIDE));
			soundNearbyPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY));
			soundWorldwidePreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_WORLDWIDE));
			voiceNearbyPreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_NEARBY));
			voiceWorldwidePreference = (ListPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_WORLDWIDE));
			final CheckBoxPreference addedBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_NOTIF_ADDED_NOU));
			final CheckBoxPreference voiceUpDownBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_UP_DOWN_ENABLED));

			final CheckBoxPreference updatedBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_NOTIF_UPDATED));

			final CheckBoxPreference filterBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_FILTER_BY_MESSAGE_NOTIF));

			filterBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// The fragment's activity is the context passed to RefreshPrefs here, where
					// the single-pane screen passes the application context.
					RefreshPrefs.setNeedsRefresh(getActivity(), true);

					return false;
				}
			});
			upDownPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					RefreshPrefs.setNeedsRefresh(getActivity(), true);

					return false;
				}
			});
			messageNearbyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					RefreshPrefs.setNeedsRefresh(getActivity(), true);

					return false;
				}
			});
			messageWorldwidePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					RefreshPrefs.setNeedsRefresh(getActivity(), true);

					return false;
				}
			});

			// Called only after all seven fields above are assigned, since it dereferences each of
			// them.
			updateNotificationControls(addedBox, voiceUpDownBox, updatedBox);

			voiceUpDownBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					updateNotificationControls(addedBox, voiceUpDownBox, updatedBox);

					return false;
				}
			});
			addedBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					updateNotificationControls(addedBox, voiceUpDownBox, updatedBox);

					return false;
				}
			});
			updatedBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					updateNotificationControls(addedBox, voiceUpDownBox, updatedBox);

					return false;
				}
			});

			final RingtonePreference prefRingMinor = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MINOR));

			final RingtonePreference prefRingModerate = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MODERATE));

			final RingtonePreference prefRingMajor = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAJOR));

			final Preference restoreRingtonePref = findPreference("button_ringtone_default");

			restoreRingtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MINOR), "").apply();
					prefRingMinor.setSummary("App default");
					prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MODERATE), "").apply();
					prefRingModerate.setSummary("App default");
					prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAJOR), "").apply();
					prefRingMajor.setSummary("App default");

					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.default_settings_loaded), Toast.LENGTH_SHORT).show();

					return true;
				}
			});
			// Bind the summaries of EditText/List/Dialog/Ringtone preferences

			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MINOR)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MODERATE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAJOR)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_UPDOWN_TRE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_NEARBY)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_WORLDWIDE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_WORLDWIDE)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_NEARBY)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_WORLDWIDE)));

		}

	}

	/**
	 * Builds the alert section on large screens. It has no distance preference, so its proximity
	 * box and defaults button affect only the minimum magnitude, the voice box and the proximity
	 * ringtone.
	 */
	public static class AlertsPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_alerts);

			minMagnitudeProxyPreference = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_MINMAG));

			final Preference proxyDefaultPreference = findPreference("button_proxy_default");

			final RingtonePreference prefRingtonePrpoxy = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT));

			final RingtonePreference prefRingtoneMagnitude = (RingtonePreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAGALERT));

			final EditText minMagnitudeEditText1 = ((EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_MINMAG))).getEditText();
			minMagnitudeEditText1.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// Empty input here shows value_could_not_be_empty; otherwise the rules match
					// the single-pane field: parseable as a double and at most 35.
					if (!s.toString().equals("")) {
						try {
							double number = Double.parseDouble(s.toString());

							if (number > 35) {
								minMagnitudeEditText1.setError(getString(R.string.value_is_larger_then_a_starquake));
								AlertDialog dialog = (AlertDialog) minMagnitudeProxyPreference.getDialog();
								if (dialog != null)
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							} else {
								minMagnitudeEditText1.setError(null);
								AlertDialog dialog = (AlertDialog) minMagnitudeProxyPreference.getDialog();
								if (dialog != null)
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}

						} catch (NumberFormatException nfe) {
							minMagnitudeEditText1.setError(getString(R.string.number_error));
							AlertDialog dialog = (AlertDialog) minMagnitudeProxyPreference.getDialog();
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
					} else {
						minMagnitudeEditText1.setError(getString(R.string.value_could_not_be_empty));

						AlertDialog dialog = (AlertDialog) minMagnitudeProxyPreference.getDialog();
						if (dialog != null)
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}
			});

			final CheckBoxPreference voiceBoxProxy = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_VOICE));

			final CheckBoxPreference alertBoxProxy = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_ALERT_ENABLED));

			alertBoxProxy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					minMagnitudeProxyPreference.setEnabled(alertBoxProxy.isChecked());
					voiceBoxProxy.setEnabled(alertBoxProxy.isChecked());
					proxyDefaultPreference.setEnabled(alertBoxProxy.isChecked());

					return false;
				}
			});

			// Proximity defaults in this pane: minimum magnitude 3.0, voice on and the proximity
			// ringtone cleared; the toast text is a literal rather than a string resource.
			proxyDefaultPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					minMagnitudeProxyPreference.setText("3.0");
					minMagnitudeProxyPreference.setSummary("3.0");
					voiceBoxProxy.setChecked(true);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT), "").apply();
					prefRingtonePrpoxy.setSummary("App default");

					Toast.makeText(getActivity().getApplicationContext(), "Defaults settings loaded", Toast.LENGTH_SHORT).show();

					return true;
				}
			});

			magnitudePreference = (EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG));

			final Preference magnitudeDefaultPreference = findPreference("button_magnitude_default");

			final CheckBoxPreference voiceBoxMagnitude = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_VOICE));

			final CheckBoxPreference alertBoxMagnitude = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_ALERT_ENABLED));

			alertBoxMagnitude.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					magnitudePreference.setEnabled(alertBoxMagnitude.isChecked());
					magnitudeDefaultPreference.setEnabled(alertBoxMagnitude.isChecked());
					voiceBoxMagnitude.setEnabled(alertBoxMagnitude.isChecked());

					return true;
				}
			});
			final EditText magnitudeEditText1 = ((EditTextPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG))).getEditText();
			magnitudeEditText1.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (!s.toString().equals("")) {
						try {
							double number = Double.parseDouble(s.toString());

							if (number > 35) {
								magnitudeEditText1.setError(getString(R.string.value_is_larger_then_a_starquake));
								AlertDialog dialog = (AlertDialog) magnitudePreference.getDialog();
								if (dialog != null)
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							} else {
								magnitudeEditText1.setError(null);
								AlertDialog dialog = (AlertDialog) magnitudePreference.getDialog();
								if (dialog != null)
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}

						} catch (NumberFormatException nfe) {
							magnitudeEditText1.setError(getString(R.string.number_error));
							AlertDialog dialog = (AlertDialog) magnitudePreference.getDialog();
							if (dialog != null)
								dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
					} else {
						magnitudeEditText1.setError(getString(R.string.value_could_not_be_empty));
						AlertDialog dialog = (AlertDialog) magnitudePreference.getDialog();
						if (dialog != null)
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}
			});

			magnitudeDefaultPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					magnitudePreference.setText("5.5");
					magnitudePreference.setSummary("5.5");
					voiceBoxMagnitude.setChecked(true);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					prefs.edit().putString(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAGALERT), "").apply();
					prefRingtoneMagnitude.setSummary("App default");

					Toast.makeText(getActivity().getApplicationContext(), "Defaults settings loaded", Toast.LENGTH_SHORT).show();

					return true;
				}
			});

			Preference clearLogsPreference = findPreference("button_clear_history");

			clearLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// The same AppSettings flag as the single-pane clear button, so the request
					// reads the same whichever layout is showing.
					AppSettings.clearHistoryRequested = true;

					Toast.makeText(getActivity().getApplicationContext(), "History cleared", Toast.LENGTH_SHORT).show();

					return true;
				}
			});

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences

			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_PROXY_MINMAG)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT)));
			bindSummaryToValue(findPreference(getResources().getString(R.string.PREFERENCE_KEY_RINGTONE_MAGALERT)));

		}

	}

	/**
	 * Builds the voice section on large screens; the five sub-options are enabled only while the
	 * main voice box is checked. It assigns no static fields and binds no summaries.
	 */
	public static class VoicePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_voice);

			final CheckBoxPreference shortMessageBoxFront = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_SHORT_MESSAGE_FRONT));

			final CheckBoxPreference shortMessageBoxBack = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_SHORT_MESSAGE_BACK));

			final CheckBoxPreference onOpenNotifBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_ONOPENNOTIF));

			final CheckBoxPreference inBackgroundBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_INBACKGROUND));

			final CheckBoxPreference onClickBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_ONCLICK));

			final CheckBoxPreference speakBox = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREFERENCE_KEY_VOICE_ENABLED));

			speakBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					inBackgroundBox.setEnabled(speakBox.isChecked());
					onClickBox.setEnabled(speakBox.isChecked());
					onOpenNotifBox.setEnabled(speakBox.isChecked());
					shortMessageBoxFront.setEnabled(speakBox.isChecked());
					shortMessageBoxBack.setEnabled(speakBox.isChecked());

					return true;
				}
			});
			inBackgroundBox.setEnabled(speakBox.isChecked());
			onClickBox.setEnabled(speakBox.isChecked());
			onOpenNotifBox.setEnabled(speakBox.isChecked());
			shortMessageBoxFront.setEnabled(speakBox.isChecked());
			shortMessageBoxBack.setEnabled(speakBox.isChecked());

		}
	}

	/**
	 * Fills the date-format list with three samples of the current date, formatted by
	 * DateUtils2.formatDateUtc, and stores the pattern itself as each value. Entries and values
	 * share indices, which summaryChangeListener relies on to turn the stored pattern into its
	 * sample.
	 */
	private static void populateDateFormats(ListPreference listPreference) {
		CharSequence[] entries = new CharSequence[3];

		entries[0] = DateUtils2.formatDateUtc(new Date(), "yyyy-MM-dd");
		entries[1] = DateUtils2.formatDateUtc(new Date(), "dd-MM-yyyy");
		entries[2] = DateUtils2.formatDateUtc(new Date(), "dd-MMM-yyyy");

		CharSequence[] entryValues = new CharSequence[3];

		entryValues[0] = "yyyy-MM-dd";
		entryValues[1] = "dd-MM-yyyy";
		entryValues[2] = "dd-MMM-yyyy";

		listPreference.setEntries(entries);
		listPreference.setDefaultValue("1");
		listPreference.setEntryValues(entryValues);

	}

	/**
	 * Same scheme for the time list with two patterns: each entry shows the current time in that
	 * pattern and its value is the pattern string.
	 */
	private static void populateTimeFormats(ListPreference listPreference) {

		CharSequence[] entries = new CharSequence[2];

		entries[0] = DateUtils2.formatDateUtc(new Date(), "HH:mm:ss");
		entries[1] = DateUtils2.formatDateUtc(new Date(), "hh:mm:ss aa");

		CharSequence[] entryValues = new CharSequence[2];

		entryValues[0] = "HH:mm:ss";
		entryValues[1] = "hh:mm:ss aa";

		listPreference.setEntries(entries);
		listPreference.setDefaultValue("0");
		listPreference.setEntryValues(entryValues);

	}
}
