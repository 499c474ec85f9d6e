/*
 * An activity that hosts only SettingsActivity.AlertsPreferenceFragment as its whole content.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.app.Activity;
import android.os.Bundle;

import com.bravotro.android.earthquakestracker.SettingsActivity;

/**
 * The alerts settings screen: SettingsActivity's alerts pane on its own.
 */
public class SettingsAlerts extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation; after a recreation the fragment manager restores the
		// fragment itself, and adding again would replace it.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsActivity.AlertsPreferenceFragment()).commit();
	}
}
