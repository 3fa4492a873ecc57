package com.evvenia;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Shows the settings from R.xml.preferences, stored in the default shared preferences.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
