/*
 * Builds the notification settings screen from the pref_notification XML once the activity has
 * finished creating, then wires listeners onto the loaded preferences. Three checkboxes drive
 * updateDependentPreferences, which enables or disables seven list fields that initPreferences
 * must assign first. Taps on the filter, threshold and message lists raise a refresh flag through
 * RefreshPrefs. A reset button blanks the three ringtone keys. One static change listener,
 * attached to ten preferences and run once with each stored value, keeps every summary line in
 * step with its value.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * PreferenceActivity methods such as addPreferencesFromResource and findPreference are deprecated;
 * this silences those warnings for the whole class.
 */
@SuppressWarnings("deprecation")
public class SettingsNotification extends PreferenceActivity {

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Nothing in this class adds to validFragments, so every fragment name is refused; the
		// screen is built with addPreferencesFromResource instead of fragments.
		return validFragments.contains(fragmentName);
	}

	private static final List<String> validFragments = new ArrayList<String>();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after the base class has finished its own creation, so the preference list exists
		// to be filled.
		initPreferences();
	}

	private void initPreferences() {
		// Must come before every findPreference below; until this resource is loaded those lookups
		// return null.
		addPreferencesFromResource(com.bravotro.android.earthquakestracker.R.xml.pref_notification);

		// Each key is a string resource that must match a key declared in pref_notification; a
		// mismatch leaves the field null and a later call on it throws NullPointerException.
		upDownThresholdPreference = (ListPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_UPDOWN_TRE));

		messageNotifNearbyPreference = (ListPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_MESSAGE_NOTIF_NEARBY));

		messageNotifWorldwidePreference = (ListPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_MESSAGE_NOTIF_WORLDWIDE));

		soundNotifNearbyPreference = (ListPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY));

		soundNotifWorldwidePreference = (ListPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_SOUND_NOTIF_WORLDWIDE));

		voiceNotifNearbyPreference = (ListPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_NOTIF_NEARBY));

		voiceNotifWorldwidePreference = (ListPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_NOTIF_WORLDWIDE));

		// These checkboxes are final locals so the anonymous listeners below can capture them and
		// pass them back into updateDependentPreferences.
		final CheckBoxPreference notifAddedNou = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_NOTIF_ADDED_NOU));

		final CheckBoxPreference voiceUpDownEnabled = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_UP_DOWN_ENABLED));

		final CheckBoxPreference notifUpdated = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_NOTIF_UPDATED));

		final CheckBoxPreference filterByMessageNotif = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_FILTER_BY_MESSAGE_NOTIF));

		// This must run after the list fields above are assigned, because
		// updateDependentPreferences reads all of them.
		updateDependentPreferences(notifAddedNou, voiceUpDownEnabled, notifUpdated);

		filterByMessageNotif
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Returning false leaves the click unconsumed, so the normal handling of
						// the checkbox still goes ahead.
						RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);
						return false;
					}
				});

		// notif list threshold
		upDownThresholdPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The flag is raised as soon as the list is tapped, before any entry is
						// picked, so it is set even if the dialog is then cancelled.
						RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);
						return false;
					}
				});

		messageNotifNearbyPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);
						return false;
					}
				});

		messageNotifWorldwidePreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);
						return false;
					}
				});

		voiceUpDownEnabled
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The checkbox has already toggled by the time this listener runs, so
						// isChecked reports the new state.
						updateDependentPreferences(notifAddedNou, voiceUpDownEnabled, notifUpdated);
						return false;
					}
				});

		notifAddedNou.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateDependentPreferences(notifAddedNou, voiceUpDownEnabled, notifUpdated);
				return false;
			}
		});

		notifUpdated.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateDependentPreferences(notifAddedNou, voiceUpDownEnabled, notifUpdated);
				return false;
			}
		});

		// This key is a literal rather than a string resource, so it must match pref_notification
		// exactly.
		Preference button_ringtone_default = this
				.findPreference("button_ringtone_default");

		final RingtonePreference ringtoneMinor = (RingtonePreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MINOR));

		final RingtonePreference ringtoneModerate = (RingtonePreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MODERATE));

		final RingtonePreference ringtoneMajor = (RingtonePreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MAJOR));

		button_ringtone_default
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// These writes go straight to SharedPreferences and do not pass through
						// the preferences' change listener, so each summary is set by hand below.
						SharedPreferences sharedPref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());

						sharedPref
								.edit()
								.putString(
										getResources()
												.getString(
														com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MINOR),
										"").apply();
						// Uses the same text summaryUpdateListener shows for an empty ringtone
						// value, so the screen looks the same as after a reload.
						ringtoneMinor.setSummary("App default");

						sharedPref
								.edit()
								.putString(
										getResources()
												.getString(
														com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MODERATE),
										"").apply();
						ringtoneModerate.setSummary("App default");

						sharedPref
								.edit()
								.putString(
										getResources()
												.getString(
														com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MAJOR),
										"").apply();
						ringtoneMajor.setSummary("App default");

						Toast.makeText(
								getApplicationContext(),
								getString(com.bravotro.android.earthquakestracker.R.string.default_settings_loaded),
								Toast.LENGTH_SHORT).show();

						// Returning true marks the click as handled.
						return true;
					}
				});

		// Ten preferences are bound: three ringtones and seven lists. For example, if a list's
		// stored value is "" and no entry value is "", findIndexOfValue returns -1 and the summary
		// is cleared to null.
		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MINOR)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MODERATE)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_RINGTONE_MAJOR)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_UPDOWN_TRE)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_MESSAGE_NOTIF_NEARBY)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_MESSAGE_NOTIF_WORLDWIDE)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_SOUND_NOTIF_WORLDWIDE)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_NOTIF_NEARBY)));

		setupSummaryUpdate(findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_NOTIF_WORLDWIDE)));

	}

	/**
	 * These fields are null until initPreferences assigns them, and updateDependentPreferences
	 * dereferences all seven.
	 */
	private ListPreference upDownThresholdPreference;
	private ListPreference messageNotifNearbyPreference;
	private ListPreference messageNotifWorldwidePreference;
	private ListPreference soundNotifNearbyPreference;
	private ListPreference soundNotifWorldwidePreference;
	private ListPreference voiceNotifNearbyPreference;
	private ListPreference voiceNotifWorldwidePreference;

	/**
	 * Recomputes which lists are enabled from the three checkbox states and the stored location.
	 * For example, with only notifUpdated checked and a location of (0, 0), the three worldwide
	 * lists are enabled, the three nearby lists are disabled, and the threshold list is disabled
	 * because voiceUpDownEnabled is off.
	 */
	private void updateDependentPreferences(CheckBoxPreference notifAddedNou,
			CheckBoxPreference voiceUpDownEnabled, CheckBoxPreference notifUpdated) {
		// If any one of the three is checked, the worldwide lists become usable.
		if (notifAddedNou.isChecked() || voiceUpDownEnabled.isChecked()
				|| notifUpdated.isChecked()) {
			messageNotifWorldwidePreference.setEnabled(true);
			soundNotifWorldwidePreference.setEnabled(true);
			voiceNotifWorldwidePreference.setEnabled(true);

			// The nearby options stay disabled only while both AppSettings.myLatitude and
			// AppSettings.myLongitude are exactly 0.0f. If either one is nonzero, they are enabled.
			if ((AppSettings.myLatitude == 0.0f) && (AppSettings.myLongitude == 0.0f)) {
				messageNotifNearbyPreference.setEnabled(false);
				soundNotifNearbyPreference.setEnabled(false);
				voiceNotifNearbyPreference.setEnabled(false);
			} else {
				messageNotifNearbyPreference.setEnabled(true);
				soundNotifNearbyPreference.setEnabled(true);
				voiceNotifNearbyPreference.setEnabled(true);
			}

			// The threshold list only matters for the up/down voice option, so it follows that
			// checkbox alone.
			if (voiceUpDownEnabled.isChecked()) {
				upDownThresholdPreference.setEnabled(true);
			} else {
				upDownThresholdPreference.setEnabled(false);
			}
		} else {
			// This branch runs only when all three checkboxes are clear, so the test is always
			// true here and the threshold list is always disabled.
			if (voiceUpDownEnabled.isChecked() == false) {
				upDownThresholdPreference.setEnabled(false);
			}

			// With no notification type chosen, every worldwide and nearby list is disabled
			// regardless of location.
			messageNotifWorldwidePreference.setEnabled(false);
			soundNotifWorldwidePreference.setEnabled(false);
			voiceNotifWorldwidePreference.setEnabled(false);

			messageNotifNearbyPreference.setEnabled(false);
			soundNotifNearbyPreference.setEnabled(false);
			voiceNotifNearbyPreference.setEnabled(false);
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static final Preference.OnPreferenceChangeListener summaryUpdateListener = new Preference.OnPreferenceChangeListener() {
		// Static, so one instance serves every bound preference; returning true lets the new value
		// be stored.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// Maps the stored value to its position in entryValues; a value at index 2 shows
				// entries[2] as the summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values mean the app's default sound.
					preference.setSummary("App default");

				} else {
					// The value is a ringtone URI string; getRingtone returns null when it cannot
					// resolve it.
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
				// Time preferences keep their current summary.
				preference.setSummary(preference.getSummary());
			} else {
				// For all other preferences, set the summary to the
				// value's simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true accepts every change; this listener never vetoes a value.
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
	 * @see #summaryUpdateListener
	 */
	private static void setupSummaryUpdate(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(summaryUpdateListener);

		// Trigger the listener immediately with the preference's
		// current value.
		summaryUpdateListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(
						preference.getKey(), ""));
	}
}
