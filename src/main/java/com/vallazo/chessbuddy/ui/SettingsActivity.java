package com.vallazo.chessbuddy.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.vallazo.chessbuddy.R;

/**
 * Shows the settings. They are kept in the default shared preferences, whose change listener in
 * GameControl applies them at once.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
