/*
 * Builds the voice settings screen from pref_voice after the activity finishes creating, and makes
 * five voice option checkboxes follow a master voice checkbox. Each of the five is enabled only
 * while the master is checked, applied once when the screen loads and again on every click of the
 * master.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SettingsVoice extends PreferenceActivity {

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// validFragments is never filled in this class, so every fragment name is refused.
		return validFragments.contains(fragmentName);
	}

	private static final List<String> validFragments = new ArrayList<String>();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		initVoicePreferences();
	}

	/**
	 * Shared initialization code for voice notification preferences handling
	 */
	private void initVoicePreferences() {
		// Must run before the lookups below, which return null until this resource is loaded.
		addPreferencesFromResource(com.bravotro.android.earthquakestracker.R.xml.pref_voice);

		final CheckBoxPreference shortMessageFront = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_SHORT_MESSAGE_FRONT));

		final CheckBoxPreference shortMessageBack = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_SHORT_MESSAGE_BACK));
		final CheckBoxPreference onOpenNotif = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_ONOPENNOTIF));
		final CheckBoxPreference inBackground = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_INBACKGROUND));
		final CheckBoxPreference onClick = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_ONCLICK));

		final CheckBoxPreference voiceEnabled = (CheckBoxPreference) findPreference(getResources()
				.getString(com.bravotro.android.earthquakestracker.R.string.PREFERENCE_KEY_VOICE_ENABLED));

		voiceEnabled
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// By the time this listener runs the master checkbox has already toggled,
						// so each option gets its new state.
						inBackground.setEnabled(voiceEnabled.isChecked());
						onClick.setEnabled(voiceEnabled.isChecked());
						onOpenNotif.setEnabled(voiceEnabled.isChecked());
						shortMessageFront.setEnabled(voiceEnabled.isChecked());
						shortMessageBack.setEnabled(voiceEnabled.isChecked());

						// Returning true marks the click as handled.
						return true;
					}
				});

		// Applies the stored master state when the screen opens; without this the options stay
		// enabled until the first click.
		inBackground.setEnabled(voiceEnabled.isChecked());
		onClick.setEnabled(voiceEnabled.isChecked());
		onOpenNotif.setEnabled(voiceEnabled.isChecked());
		shortMessageFront.setEnabled(voiceEnabled.isChecked());
		shortMessageBack.setEnabled(voiceEnabled.isChecked());
	}
}
