/*
 * Tracks one active run as a process-wide singleton. It starts and stops GPS updates, turns each
 * received Location into a smoothed TrackPoint stored through RunDatabaseHelper, and announces
 * state changes as broadcasts carrying the run id and lap number. Run id, lap number, pause flag,
 * fix flag, auto-lap distance and purchase flag live both in fields and in SharedPreferences, so
 * the constructor can resume a run after the process restarts; a run id of -1 means no run is
 * active. startRun, pauseRun, nextLap, resetRun and onLocationReceived all funnel into
 * insertLocation, and alarms handle a lost fix and a delayed GPS stop.
 */
package com.evvenia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class RunManager {
	private static final String TAG = "RunManager";
	private static final String PREFS_FILE = "RunManager";
	private static final String PREF_CURRENT_RUN_ID = "RunManager.currentRunId";
	private static final String PREF_CURRENT_LAP_NUMBER = "RunManager.currentLapNumber";
	private static final String PREF_AUTO_LAP_DISTANCE = "RunManager.autoLapDistance";
	private static final String PREF_APP_PURCHASED = "RunManager.prefAppPurchased";
	private static final String PREF_HAVE_GPS_FIX = "RunManager.haveGPSFix";
	private static final String PREF_WAS_PAUSED = "RunManager.wasPaused";
	/**
	 * 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	private static final long UNPURCHASED_TIME_LIMIT = 30 * 60 * 1000;

	public static final String ACTION_LOCATION =
		"com.evvenia.ACTION_LOCATION";
	public static final String ACTION_RUN_STARTED =
		"com.evvenia.ACTION_RUN_STARTED";
	public static final String ACTION_RUN_PAUSED =
		"com.evvenia.ACTION_RUN_PAUSED";
	public static final String ACTION_RUN_RESUMED =
		"com.evvenia.ACTION_RUN_RESUMED";
	public static final String ACTION_RUN_RESET =
		"com.evvenia.ACTION_RUN_RESET";
	public static final String ACTION_LAP_COMPLETE =
		"com.evvenia.ACTION_LAP_COMPLETE";
	public static final String ACTION_NEW_TRACKPOINT =
		"com.evvenia.ACTION_NEW_TRACKPOINT";
	public static final String ACTION_LOST_GPS_FIX =
		"com.evvenia.ACTION_LOST_GPS_FIX";
	public static final String ACTION_ACQUIRED_GPS_FIX =
		"com.evvenia.ACTION_ACQUIRED_GPS_FIX";
	public static final String EXTRA_RUN_ID =
		"com.evvenia.EXTRA_RUN_ID";
	public static final String EXTRA_LAP_NUMBER =
		"com.evvenia.EXTRA_LAP_NUMBER";

	/**
	 * Minimum interval in milliseconds passed to requestLocationUpdates; onLocationReceived also
	 * derives the lost-fix timeout from it.
	 */
	public static final long LOCATION_UPDATE_MIN_TIME = 900;

	private static RunManager sRunManager;
	private Context mAppContext;
	private LocationManager mLocationManager;
	private RunDatabaseHelper mHelper;
	private ProfileDatabaseHelper mProfileHelper;
	private SharedPreferences mPrefs;
	private long mCurrentRunId;
	private long mCurrentLapNumber;
	private RunTimer mTimer;
	private LatLongSmoother mLatLongSmoother;
	private AltitudeSmoother mAltitudeSmoother;
	/**
	 * Set when a paused run is resumed, so that the next stored trackpoint is built with the pause
	 * flag; insertLocation clears it after that one point.
	 */
	private boolean mWasPaused;
	private long mAutoLapDistance;
	private boolean mAppPurchased;
	/**
	 * Most recently inserted trackpoint, reused by the last-trackpoint lookups to avoid a query
	 * while its run and lap still match.
	 */
	private TrackPoint mCachedLastTrackPoint;
	/**
	 * First trackpoint of the current lap; getFirstTrackPointForLap only stores points of the
	 * current run and lap here.
	 */
	private TrackPoint mCachedFirstTrackPoint;
	private AlarmManager mAlarmManager;
	private PendingIntent mStopGPSIntent;
	private PendingIntent mLostGPSIntent;
	/**
	 * Kept so that stopLocationUpdates can also remove a pending one-shot request, which uses a
	 * different request code from the repeating one.
	 */
	private PendingIntent mSingleUpdateIntent;
	private boolean mHaveFix;

	/**
	 * Builds the instance from the application context, so later callers share it and it holds no
	 * reference to the calling component.
	 */
	public static RunManager get(Context c) {
		if (sRunManager == null) {
			sRunManager = new RunManager(c.getApplicationContext());
			Log.i(TAG, "RunManager instantiated");
		}
		return sRunManager;
	}

	/**
	 * Restores persisted state. Without a stored run, the lap is set to -1 and the timer is reset;
	 * otherwise lap, pause flag and timer data are read back, so a run in progress survives a
	 * process restart.
	 */
	private RunManager(Context appContext) {
		mAppContext = appContext;
		mLocationManager = (LocationManager)mAppContext
			.getSystemService(Context.LOCATION_SERVICE);
		mAlarmManager = (AlarmManager)mAppContext
			.getSystemService(Context.ALARM_SERVICE);
		mHelper = new RunDatabaseHelper(mAppContext);
		mProfileHelper = new ProfileDatabaseHelper(mAppContext);
		mPrefs = mAppContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		mAppPurchased = mPrefs.getBoolean(PREF_APP_PURCHASED, false);
		mCurrentRunId = mPrefs.getLong(PREF_CURRENT_RUN_ID, -1);
		mAutoLapDistance = mPrefs.getLong(PREF_AUTO_LAP_DISTANCE, 0);
		mHaveFix = mPrefs.getBoolean(PREF_HAVE_GPS_FIX, false);
		mTimer = new RunTimer(mPrefs);
		mLatLongSmoother = new LatLongSmoother();
		mAltitudeSmoother = new AltitudeSmoother();

		// Both alarm intents use request code 0 but target different receiver classes, so they
		// remain separate PendingIntents that can be cancelled independently.
		Intent stopIntent = new Intent(mAppContext, AlarmReceiverStopGPS.class);
		mStopGPSIntent = PendingIntent.getBroadcast(mAppContext, 0, stopIntent, 0);

		Intent lostIntent = new Intent(mAppContext, AlarmReceiverLostGPS.class);
		mLostGPSIntent = PendingIntent.getBroadcast(mAppContext, 0, lostIntent, 0);
		
		if (mCurrentRunId == -1) {
			mCurrentLapNumber = -1;
			mTimer.reset();
		} else {
			mCurrentLapNumber = mPrefs.getLong(PREF_CURRENT_LAP_NUMBER, -1);
			mWasPaused = mPrefs.getBoolean(PREF_WAS_PAUSED, false);
			mTimer.loadData();
		}
	}

	/**
	 * @param shouldCreate
	 *            false will return null if intent is not found
	 */
	private PendingIntent getLocationPendingIntent(boolean shouldCreate) {
		Intent broadcast = new Intent(ACTION_LOCATION);
		// With FLAG_NO_CREATE, getBroadcast returns null when no matching intent exists, which
		// lets stopLocationUpdates and isTrackingRun test whether repeating updates are
		// registered.
		int flags = shouldCreate ? 0 : PendingIntent.FLAG_NO_CREATE;
		return PendingIntent.getBroadcast(mAppContext, 0, broadcast,
				flags);
	}

	private void requestSingleLocationUpdate() {
		Intent broadcast = new Intent(ACTION_LOCATION);
		// Uses the elapsed time as the request code, so the one-shot intent differs from the
		// code-0 intent used for repeating updates and is not replaced by it.
		int requestCode = (int)SystemClock.elapsedRealtime();
		PendingIntent pi = PendingIntent.getBroadcast(mAppContext,
			requestCode, broadcast, 0);
		mSingleUpdateIntent = pi;
		mLocationManager.requestSingleUpdate(
			LocationManager.GPS_PROVIDER, pi);
	}

	public void startLocationUpdates() {
		// Cancels any pending delayed stop, so a restart within its 10-second window keeps GPS
		// running.
		mAlarmManager.cancel(mStopGPSIntent);
		PendingIntent pi = getLocationPendingIntent(true);
		mLocationManager.requestLocationUpdates(
			LocationManager.GPS_PROVIDER,
			LOCATION_UPDATE_MIN_TIME, 0, pi);
		// Starts the notification service alongside GPS; stopLocationUpdates stops it again.
		Intent i = new Intent(mAppContext, RunNotificationService.class);
		mAppContext.startService(i);
	}

	public void delayedStopLocationUpdates() {
		// Schedules a stop 10,000 ms from now through the stop receiver, replacing any earlier
		// pending stop.
		mAlarmManager.cancel(mStopGPSIntent);
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			SystemClock.elapsedRealtime() + 10000, mStopGPSIntent);
	}

	public void stopLocationUpdates() {
		PendingIntent pi = getLocationPendingIntent(false);
		if (pi != null) {
			mLocationManager.removeUpdates(pi);
			// Cancelling the PendingIntent makes later FLAG_NO_CREATE lookups return null, so
			// isTrackingRun reports false afterwards.
			pi.cancel();
		}
		if (mSingleUpdateIntent != null) {
			mLocationManager.removeUpdates(mSingleUpdateIntent);
		}
		Intent i = new Intent(mAppContext, RunNotificationService.class);
		mAppContext.stopService(i);
		// Clears the fix flag without sending ACTION_LOST_GPS_FIX; the next onLocationReceived
		// therefore broadcasts ACTION_ACQUIRED_GPS_FIX again.
		mHaveFix = false;
		mPrefs.edit().putBoolean(PREF_HAVE_GPS_FIX, mHaveFix).commit();
	}

	public void startRun() {
		// Read before mTimer.start() below, because starting the timer clears the paused state
		// that decides the resume branch.
		boolean wasPaused = mTimer.isPaused();
		startLocationUpdates();
		requestSingleLocationUpdate();
		// New run: inserts a Run row, starts at lap 1 and persists the id and lap before
		// broadcasting ACTION_RUN_STARTED.
		if (mCurrentRunId == -1) {
			Run run = insertRun();
			mCurrentRunId = run.getId();
			mCurrentLapNumber = 1;
			mWasPaused = false;
			mTimer.reset();
			mPrefs.edit()
				.putLong(PREF_CURRENT_RUN_ID, mCurrentRunId)
				.putLong(PREF_CURRENT_LAP_NUMBER, mCurrentLapNumber)
				.putBoolean(PREF_WAS_PAUSED, mWasPaused)
				.commit();
			Intent broadcast = new Intent(ACTION_RUN_STARTED);
			broadcast.putExtra(EXTRA_RUN_ID, mCurrentRunId);
			broadcast.putExtra(EXTRA_LAP_NUMBER, mCurrentLapNumber);
			mAppContext.sendBroadcast(broadcast);
		} else if (wasPaused) {
			mWasPaused = true;
			mPrefs.edit()
				.putBoolean(PREF_WAS_PAUSED, mWasPaused)
				.commit();
			Intent broadcast = new Intent(ACTION_RUN_RESUMED);
			broadcast.putExtra(EXTRA_RUN_ID, mCurrentRunId);
			broadcast.putExtra(EXTRA_LAP_NUMBER, mCurrentLapNumber);
			mAppContext.sendBroadcast(broadcast);
		}
		mTimer.start();
		// Resets smoothing, so positions from before a pause or a previous run are not blended
		// into new points.
		mLatLongSmoother.reset();
		mAltitudeSmoother.reset();
	}

	public void pauseRun() {
		// Records a final point with the current time before the timer stops, so the run ends at
		// the moment of pausing.
		if (mCurrentRunId != -1 && !mTimer.isPaused()) {
			insertBestPreviousLocation(mCurrentRunId, mCurrentLapNumber);
			forcePauseRun();
		}
	}

	/**
	 * Skips the final-point insert that pauseRun does; insertLocation uses it when the unpurchased
	 * time limit is reached.
	 */
	private void forcePauseRun() {
		if (mCurrentRunId != -1 && !mTimer.isPaused()) {
			mTimer.pause();
			Intent broadcast = new Intent(ACTION_RUN_PAUSED);
			broadcast.putExtra(EXTRA_RUN_ID, mCurrentRunId);
			broadcast.putExtra(EXTRA_LAP_NUMBER, mCurrentLapNumber);
			mAppContext.sendBroadcast(broadcast);
		}
	}

	/**
	 * Returns true when this call paused the run, and false when it started or resumed one.
	 */
	public boolean togglePauseRun() {
		if (mCurrentRunId != -1 && !mTimer.isPaused()) {
			pauseRun();
			return true;
		} else {
			startRun();
			return false;
		}
	}

	public void nextLap() {
		if (mCurrentRunId != -1) {
			// Stores a closing point for the finishing lap; autoNextLap then stores another point
			// under the new lap number.
			insertBestPreviousLocation(mCurrentRunId, mCurrentLapNumber);
			autoNextLap();
		}
	}

	private void autoNextLap() {
		// The lap number is raised and persisted first, because insertLocation tags points with
		// mCurrentLapNumber, so the point inserted next opens the new lap.
		mCurrentLapNumber++;
		mPrefs.edit()
			.putLong(PREF_CURRENT_LAP_NUMBER, mCurrentLapNumber)
			.commit();
		insertBestPreviousLocation(mCurrentRunId, mCurrentLapNumber);
		Intent broadcast = new Intent(ACTION_LAP_COMPLETE);
		broadcast.putExtra(EXTRA_RUN_ID, mCurrentRunId);
		// Reports the lap that just finished: moving from lap 3 to lap 4 broadcasts 3.
		broadcast.putExtra(EXTRA_LAP_NUMBER, mCurrentLapNumber - 1);
		mAppContext.sendBroadcast(broadcast);
		broadcastNewTrackPoint();
	}

	public void resetRun() {
		if (mCurrentRunId != -1) {
			// Id and lap are copied before clearRun sets the id to -1, so the reset broadcast
			// still names the finished run.
			long runId = mCurrentRunId;
			long lapNumber = mCurrentLapNumber;
			if (!mTimer.isPaused()) {
				insertBestPreviousLocation(mCurrentRunId, mCurrentLapNumber);
			}
			mHelper.makeRunComplete(runId);
			clearRun();
			Intent broadcast = new Intent(ACTION_RUN_RESET);
			broadcast.putExtra(EXTRA_RUN_ID, runId);
			broadcast.putExtra(EXTRA_LAP_NUMBER, lapNumber);
			mAppContext.sendBroadcast(broadcast);
		}
	}

	/**
	 * Only the run id is cleared; the stored lap number stays until the next startRun overwrites
	 * it.
	 */
	public void clearRun() {
		mCurrentRunId = -1;
		mPrefs.edit().remove(PREF_CURRENT_RUN_ID).commit();
	}
	
	private Run insertRun() {
		Run run = new Run();
		run.setId(mHelper.insertRun(run));
		return run;
	}
	
	/**
	 * Picks whichever is newer, the run's last stored point or the GPS last-known location, and
	 * stamps it with the current time. It returns null when neither exists. The insert has effect
	 * only while a run exists and its timer is running, as insertLocation checks.
	 */
	private TrackPoint insertBestPreviousLocation(long runId, long lapNumber) {
		TrackPoint tp = getLastTrackPointForRun(runId);
		Location lastKnown = lastKnownLocation();
		if (lastKnown == null) {
			if (tp == null) {
				Log.d(TAG, "insertBestPreviousLocation: No valid best previous location to insert");
				return null;
			}
			Log.d(TAG, "insertBestPreviousLocation: Using last trackpoint for run since lastKnown == null");
			lastKnown = tp.getLocation();
		} else {
			if (tp == null) {
				Log.d(TAG, "insertBestPreviousLocation: Using lastKnown, last trackpoint for run == null");
			} else if (tp.getLocation().getTime() > lastKnown.getTime()) {
				Log.d(TAG, "insertBestPreviousLocation: Using last trackpoint for run since it is newer than lastKnown");
				lastKnown = tp.getLocation();
			} else {
				Log.d(TAG, String.format("insertBestPreviousLocation: Using lastKnown with age %d ms", System.currentTimeMillis() - lastKnown.getTime()));
			}
		}

		lastKnown.setTime(System.currentTimeMillis());
		return insertLocation(lastKnown);
	}
	
	private Location lastKnownLocation() {
		return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public RunDatabaseHelper.RunCursor queryCompleteRuns() {
		return mHelper.queryCompleteRuns();
	}
	
	public Run getRun() {
		return mCurrentRunId != -1 ? getRun(mCurrentRunId) : null;
	}
	
	/**
	 * Returns null when the query yields no row; the cursor is always closed.
	 */
	public Run getRun(long runId) {
		Run run = null;
		RunDatabaseHelper.RunCursor cursor = mHelper.queryRun(runId);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			run = cursor.getRun();
		}
		cursor.close();
		return run;
	}

	public TrackPoint getLastTrackPointForRun(long runId) {
		TrackPoint trackpoint = mCachedLastTrackPoint;
		// Uses the cache only when it belongs to the requested run; otherwise it queries the
		// newest point of that run, which may be null.
		if (trackpoint == null || trackpoint.getRunId() != runId) {
			trackpoint = null;
			RunDatabaseHelper.TrackPointCursor cursor =
				mHelper.queryLastTrackPointForRun(runId);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				trackpoint = cursor.getTrackPoint();
			}
			cursor.close();
		}
		return trackpoint;
	}

	public TrackPoint getFirstTrackPointForLap(long runId, long lapNumber) {
		TrackPoint trackpoint = mCachedFirstTrackPoint;
		if (trackpoint == null ||
				trackpoint.getRunId() != runId ||
				trackpoint.getLapNumber() != lapNumber) {
			trackpoint = null;
			RunDatabaseHelper.TrackPointCursor cursor =
				mHelper.queryFirstTrackPointForLap(runId, lapNumber);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				trackpoint = cursor.getTrackPoint();
			}
			cursor.close();
			
			//Cache the new first trackpoint if it belongs to the current lap
			if (trackpoint != null &&
					trackpoint.getRunId() == mCurrentRunId &&
					trackpoint.getLapNumber() == mCurrentLapNumber) {
				mCachedFirstTrackPoint = trackpoint;
			}
		}
		return trackpoint;
	}

	public TrackPoint getLastTrackPointForLap(long runId, long lapNumber) {
		// Shares the cache with getLastTrackPointForRun, which is valid here only when both run
		// and lap match.
		TrackPoint trackpoint = mCachedLastTrackPoint;
		if (trackpoint == null ||
				trackpoint.getRunId() != runId ||
				trackpoint.getLapNumber() != lapNumber) {
			trackpoint = null;
			RunDatabaseHelper.TrackPointCursor cursor =
				mHelper.queryLastTrackPointForLap(runId, lapNumber);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				trackpoint = cursor.getTrackPoint();
			}
			cursor.close();
		}
		return trackpoint;
	}

	public long getLapCount(long runId) {
		return mHelper.lapCount(runId);
	}

	public TrackPoint getLastTrackPoint() {
		return getLastTrackPointForRun(mCurrentRunId);
	}

	/**
	 * Pairs the run's last point with the first point of that point's lap, so the info covers the
	 * lap in progress. Without a run or without points, the missing ends are null.
	 */
	public RunInfo getRunInfo() {
		RunInfo info;
		final long run = mCurrentRunId;
		if (run == -1) {
			info = new RunInfo(null, null);
		} else {
			TrackPoint last = getLastTrackPointForRun(run);
			TrackPoint first = null;
			if (last != null) {
				first = getFirstTrackPointForLap(run, last.getLapNumber());
			}
			info = new RunInfo(first, last);
		}
		return info;
	}

	public RunInfo getRunInfo(long runId) {
		TrackPoint tp = getLastTrackPointForRun(runId);
		return new RunInfo(null, tp);
	}

	public RunInfo getLapInfo(long runId, long lapNumber) {
		return new RunInfo(getFirstTrackPointForLap(runId, lapNumber),
			getLastTrackPointForLap(runId, lapNumber));
	}

	public boolean hasGPSFix() {
		return mHaveFix;
	}

	/**
	 * Called when the lost-fix alarm fires; the fix flag guard makes repeated calls broadcast only
	 * once.
	 */
	public void onLostGPS() {
		if (mHaveFix) {
			mHaveFix = false;
			mPrefs.edit().putBoolean(PREF_HAVE_GPS_FIX, mHaveFix).commit();
			lostFix();
		}
	}

	private void lostFix() {
		Intent broadcast = new Intent(RunManager.ACTION_LOST_GPS_FIX);
		mAppContext.sendBroadcast(broadcast);
	}

	public TrackPoint onLocationReceived(Location loc) {
		// Only the first location after a lost or stopped fix broadcasts ACTION_ACQUIRED_GPS_FIX.
		if (!mHaveFix) {
			mHaveFix = true;
			mPrefs.edit().putBoolean(PREF_HAVE_GPS_FIX, mHaveFix).commit();
			Intent broadcast = new Intent(RunManager.ACTION_ACQUIRED_GPS_FIX);
			mAppContext.sendBroadcast(broadcast);
		}

		//Set an alarm if no more GPS locations come
		long limit = 2 * RunManager.LOCATION_UPDATE_MIN_TIME;
		// 2 * 900 = 1,800 ms is below the floor, so the lost-fix alarm fires 10,000 ms after the
		// last location unless another location resets it.
		if (limit < 10000) {
			limit = 10000;
		}
		mAlarmManager.cancel(mLostGPSIntent);
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			SystemClock.elapsedRealtime() + limit, mLostGPSIntent);

		return insertLocation(loc);
	}

	/**
	 * Returns the stored trackpoint, or the previous one when nothing was stored: no run, a paused
	 * timer, or the unpurchased limit. A rejected point yields null.
	 */
	private TrackPoint insertLocation(Location loc) {
		TrackPoint prev = null;
		if (mCurrentRunId != -1) {
			prev = getLastTrackPointForRun(mCurrentRunId);
			if (!mTimer.isPaused()) {
				// The location object itself is overwritten with smoothed latitude, longitude and
				// altitude before it becomes a trackpoint.
				mLatLongSmoother.addDataPoint(loc);
				loc.setLatitude(mLatLongSmoother.getCurrentLatitude());
				loc.setLongitude(mLatLongSmoother.getCurrentLongitude());
				double smoothed_altitude = mAltitudeSmoother.addDataPoint(loc.getAltitude());
				loc.setAltitude(smoothed_altitude);
				TrackPoint trackpoint = TrackPoint.withPreviousTrackpoint(loc, prev, mWasPaused);
				if (mWasPaused) {
					mWasPaused = false;
					mPrefs.edit()
						.putBoolean(PREF_WAS_PAUSED, mWasPaused)
						.commit();
				}
				trackpoint.setElapsedTime(mTimer.getElapsedMillis());
				trackpoint.setTotalDuration(mTimer.getDurationMillis());
				trackpoint.setRunId(mCurrentRunId);
				trackpoint.setLapNumber(mCurrentLapNumber);

				// Once the previous point's total duration exceeds 1,800,000 ms without a
				// purchase, the run is paused and the new point is dropped.
				if (!mAppPurchased && prev != null && prev.getTotalDuration() > UNPURCHASED_TIME_LIMIT) {
					forcePauseRun();
					return prev;
				}

				/*
				This method does nothing now, but serves as a
				hook that is called before inserting a trackpoint.
				It can also return false, in which case the trackpoint
				will be discarded (this doesn't affect the timer's state).
				*/
				if (newTrackPointIsAcceptable(trackpoint, prev)) {
					mHelper.insertTrackPoint(trackpoint);
					mCachedLastTrackPoint = trackpoint;
					broadcastNewTrackPoint();

					// Auto-lap is off at 0; otherwise the current lap's distance is compared after
					// each insert, and reaching the threshold starts the next lap.
					if (mAutoLapDistance > 0
							&& getLapInfo(mCurrentRunId, mCurrentLapNumber).getLapDistance() >= mAutoLapDistance) {
						autoNextLap();
					}
				} else {
					trackpoint = null;
				}
				prev = trackpoint;
			}
		}
		return prev;
	}

	private void broadcastNewTrackPoint() {
		Intent broadcast = new Intent(ACTION_NEW_TRACKPOINT);
		broadcast.putExtra(EXTRA_RUN_ID, mCurrentRunId);
		broadcast.putExtra(EXTRA_LAP_NUMBER, mCurrentLapNumber);
		mAppContext.sendBroadcast(broadcast);
	}

	private boolean newTrackPointIsAcceptable(TrackPoint newTp, TrackPoint prev) {
		return true;
	}

	/**
	 * True only when a run exists, its timer is running and the repeating location intent is still
	 * registered.
	 */
	public boolean isTrackingRun() {
		return mCurrentRunId != -1 && !mTimer.isPaused() &&
			getLocationPendingIntent(false) != null;
	}
	public boolean isTrackingRun(Run run) {
		return false;
	}

	public ProfileDatabaseHelper.DataPageCursor queryDataPages(){
		return mProfileHelper.queryDataPages(1);
	}
	
	/**
	 * Copies every row of the data-page cursor into an array, which is empty when there are no
	 * rows; the cursor is closed afterwards.
	 */
	public DataPage[] getDataPages(){
		ArrayList<DataPage> dataPages = new ArrayList<DataPage>();
		ProfileDatabaseHelper.DataPageCursor cursor = queryDataPages();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			dataPages.add(cursor.getDataPage());
			cursor.moveToNext();
		}
		cursor.close();
		return dataPages.toArray(new DataPage[0]);		
	}

	public void setDataField(long pageId, int fieldNumber, int fieldData){
		mProfileHelper.setDataField(pageId, fieldNumber, fieldData);
	}

	public RunDatabaseHelper getDatabaseHelper(){
		return mHelper;
	}
	
	public void setAppPurchased() {
		mAppPurchased = true;
		mPrefs.edit().putBoolean(PREF_APP_PURCHASED, mAppPurchased).commit();
	}

	public boolean isAppPurchased() {
		return mAppPurchased;
	}
	
	/**
	 * Reads the auto-lap distance from settings and persists it only when it changed.
	 */
	public void loadProfileSettings() {
		long distance = SettingsActivity.getAutoLapInMillimeters(mAppContext);
		if (distance != mAutoLapDistance) {
			mAutoLapDistance = distance;
			mPrefs.edit().putLong(PREF_AUTO_LAP_DISTANCE, mAutoLapDistance).commit();
		}

		//A special auto-lap distance unlocks the app
		if (distance == 19794 && !mAppPurchased) {
			setAppPurchased();
		}
	}
}
