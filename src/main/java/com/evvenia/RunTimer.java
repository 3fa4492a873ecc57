/*
 * Times a run on SystemClock.elapsedRealtime, which counts from boot and keeps running in sleep.
 * Start time, pause point and paused total are saved to SharedPreferences after every change, so a
 * new RunTimer over the same prefs resumes. Zero marks an unset start or pause. For example, start
 * at 10,000, pause at 40,000 and resume at 55,000 give a paused total of 15,000, and at 70,000
 * getDurationMillis returns 45,000.
 */
package com.evvenia;

import android.content.SharedPreferences;
import android.os.SystemClock;

/*
 * Used for creating a timer to record a run duration.
 */
public class RunTimer {
	private static final String PREF_RUN_START_MILLIS = "RunTimer.RunStartMillis";
	private static final String PREF_PAUSED_AT_MILLIS = "RunTimer.PausedAtMillis";
	private static final String PREF_TOTAL_PAUSED_MILLIS = "RunTimer.TotalPausedMillis";
	
	/**
	 * Boot-clock milliseconds; 0 means not started, and for mPausedAtMillis it means not paused.
	 */
	private long mRunStartMillis;
	private long mPausedAtMillis;
	private long mTotalPausedMillis;

	private SharedPreferences mPrefs;

	public RunTimer(SharedPreferences prefs) {
		mPrefs = prefs;
		loadData();
	}
	
	public void loadData() {
		mRunStartMillis = mPrefs.getLong(PREF_RUN_START_MILLIS, 0);
		mPausedAtMillis = mPrefs.getLong(PREF_PAUSED_AT_MILLIS, 0);
		mTotalPausedMillis = mPrefs.getLong(PREF_TOTAL_PAUSED_MILLIS, 0);
	}
	
	private void saveData() {
		mPrefs.edit()
			.putLong(PREF_RUN_START_MILLIS, mRunStartMillis)
			.putLong(PREF_PAUSED_AT_MILLIS, mPausedAtMillis)
			.putLong(PREF_TOTAL_PAUSED_MILLIS, mTotalPausedMillis)
			.commit();
	}

	public void reset() {
		mRunStartMillis = 0;
		mPausedAtMillis = 0;
		mTotalPausedMillis = 0;
		saveData();
	}
	
	/**
	 * The first call records the start; later calls resume by folding the pause length into the
	 * total.
	 */
	public void start() {
		long elapsedMillis = getBootElapsedMillis();
		if (mRunStartMillis == 0) {
			mRunStartMillis = elapsedMillis;
		}
		if (mPausedAtMillis != 0) {
			mTotalPausedMillis += elapsedMillis - mPausedAtMillis;
			mPausedAtMillis = 0;
		}
		saveData();
	}

	public void pause() {
		// Repeated calls keep the first pause time.
		if (mPausedAtMillis == 0) {
			mPausedAtMillis = getBootElapsedMillis();
			saveData();
		}
	}

	public boolean isPaused() {
		return mPausedAtMillis != 0;
	}
	
	/*
	 * Get the duration of the timer, excluding paused time.
	 */
	public long getDurationMillis() {
		if (mRunStartMillis == 0) {
			return 0;
		} else if (isPaused()) {
			// While paused, the duration is frozen at the pause point.
			return mPausedAtMillis - mRunStartMillis - mTotalPausedMillis;
		} else {
			return getBootElapsedMillis() - mRunStartMillis - mTotalPausedMillis;
		}
	}
	
	/*
	 * Get the elapsed run time. This includes paused time.
	 */
	public long getElapsedMillis() {
		// Measured from start to now, so paused time is included.
		return getBootElapsedMillis() - mRunStartMillis;
	}

	private long getBootElapsedMillis() {
		return SystemClock.elapsedRealtime();
	}
}
