package com.evvenia;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsActivity extends SingleFragmentActivity {
	
	public static final String PREF_METRIC 				= "pref_metric";
	public static final String PREF_AUTO_LAP 			= "pref_auto_lap";
	public static final String PREF_AUTO_LAP_DISTANCE 	= "pref_auto_lap_distance";

	// Factor to convert kilometers to millimeters
	private static long MM_PER_KM = 1000000;
	
	// Factor to convert miles to millimeters
	private static long MM_PER_MILE = 1609344;
	
	
	@Override
	protected Fragment createFragment() {
		return new SettingsFragment();
	}

	
	/**
	 * Get the default shared preferences, filled with the default values
	 * where not yet set.
	 * 
	 * @param context The context.
	 * 
	 * @return The default shared preferences.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		// With readAgain false, the XML defaults are written only if defaults have never been
		// applied before, so user values are not overwritten.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Get preference setting for auto lap distance.
	 * 
	 * @param context The context.
	 * 
	 * @return The preference setting for auto lap distance, in millimeters. If
	 * auto lap is disabled, then it returns 0.
	 */
	public static long getAutoLapInMillimeters(
			Context context) {

		SharedPreferences prefs = SettingsActivity.getSharedPreferences(context);

		// The distance is stored as text and must parse as a number.
		String prefString = prefs.getString(SettingsActivity.PREF_AUTO_LAP_DISTANCE, null);
		if (prefString != null) {
			Double autoLapDistance = Double.valueOf(prefString);
			// Returning 0 means "no auto lap", whether the feature is off or the distance is not
			// positive.
			if (!prefs.getBoolean(PREF_AUTO_LAP, false) || 
					autoLapDistance <= 0) {
				return  0;
			}

			boolean prefMetric = prefs.getBoolean(SettingsActivity.PREF_METRIC, false);
			if (prefMetric) {
				// E.g. 1.5 km gives 1,500,000 mm and 1 mile gives 1,609,344 mm; the cast drops any
				// fraction of a millimeter.
				return (long)(autoLapDistance * MM_PER_KM);
			} else {
				return (long)(autoLapDistance * MM_PER_MILE);
			}
		}
		
		return 0;
	}

}
