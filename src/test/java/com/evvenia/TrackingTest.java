/*
 * Drives the run-tracking screen end to end under Robolectric. Each test starts from a freshly
 * reset app launched as its launcher would launch it, then clicks the run buttons, sends GPS
 * locations and moves the main looper's clock. It then checks what RunManager stored in the run
 * database, the toasts shown, the action bar colour, the notification and the location requests
 * still registered. The order in setUp matters: reset must clear the singletons before launch
 * creates the activity, and mRunManager is fetched afterwards so that it is the instance the
 * activity uses. The last test instead builds a version 1 database by hand and reads its runs back
 * through the manager.
 */
package com.evvenia;

import static com.evvenia.TestSupport.advance;
import static com.evvenia.TestSupport.app;
import static com.evvenia.TestSupport.click;
import static com.evvenia.TestSupport.fix;
import static com.evvenia.TestSupport.launch;
import static com.evvenia.TestSupport.reset;
import static com.evvenia.TestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.getpebble.android.kit.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Milliseconds in a minute, used to move the clock past the thirty-minute mark in
     * trackedAfterThirtyOneMinutes.
     */
    private static final long MINUTE = 60 * 1000;

    private ActivityController<RunActivity> mController;
    private RunActivity mActivity;
    private RunManager mRunManager;

    @Before
    public void setUp() throws Exception {
        reset();
        mController = launch();
        mActivity = mController.get();
        mRunManager = RunManager.get(mActivity);
    }

    /**
     * Reads the current run's trackpoints back from the database. getRun() must not be null here,
     * so this only works after Start and before Reset.
     */
    private List<TrackPoint> trackPoints() {
        return TestSupport.trackPoints(mRunManager.getRun().getId());
    }

    /**
     * Cumulative distance of the newest trackpoint, compared before and after a pause.
     */
    private long distance() {
        return mRunManager.getLastTrackPoint().getTotalDistance();
    }

    /** The colour that the action bar was given, read from its container. */
    private int actionBarColor() throws Exception {
        // The container is the platform's own action bar view, so its id is looked up in the
        // android package and not in the app's R class. Its background field is read by reflection
        // to get the exact colour that was set. The cast throws ClassCastException if the
        // background is not a ColorDrawable.
        int id = mActivity.getResources().getIdentifier("action_bar_container", "id", "android");
        View bar = mActivity.getWindow().getDecorView().findViewById(id);
        Field background = bar.getClass().getDeclaredField("mBackground");
        background.setAccessible(true);
        return ((ColorDrawable)background.get(bar)).getColor();
    }

    @Test
    public void startThenFixesRecordTheRunInTrackpoints() throws Exception {
        // Before any location arrives, the bar shows the app's red colour. After the first
        // location it turns opaque black, 0xFF000000.
        int red = mActivity.getResources().getColor(R.color.red);
        assertEquals(red, actionBarColor());

        click(mActivity, R.id.run_startButton);
        assertTrue(ShadowToast.showedToast("Timer Started - Waiting for GPS Signal"));
        // Robolectric only records the start request, so the test plays the host here, and the
        // notification is read after the service's create and start command have run.
        startService(RunNotificationService.class);
        Notification shown = shadowOf((NotificationManager)app()
            .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.app_name),
            shown.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification leads back to RunActivity.
        assertEquals(RunActivity.class.getName(), shadowOf(shown.contentIntent)
            .getSavedIntent().getComponent().getClassName());

        // Three locations, each 0.001 degree of latitude further north and 10 m higher, with 6 s
        // of clock between them.
        fix(45.000, 7.0, 100);
        assertTrue(ShadowToast.showedToast("GPS Signal Acquired"));
        assertEquals(0xFF000000, actionBarColor());
        advance(6000);
        fix(45.001, 7.0, 110);
        advance(6000);
        fix(45.002, 7.0, 120);

        long runId = mRunManager.getRun().getId();
        long previousDistance = -1;
        List<TrackPoint> points = trackPoints();
        // The first fix also answers Start's single update request
        assertEquals(4, points.size());
        for (TrackPoint tp : points) {
            assertEquals(runId, tp.getRunId());
            assertEquals(1, tp.getLapNumber());
            // Total distance is cumulative, so it must not fall from one point to the next.
            // previousDistance starts at -1 so that the first point, at zero or more, passes.
            assertTrue(tp.getTotalDistance() >= previousDistance);
            previousDistance = tp.getTotalDistance();
        }
        // Two steps of 0.001 degree of latitude are about 2 × 111 m = 222 m. That is 222000 in the
        // millimetre units of total distance, so the bound of 150000 leaves a margin.
        assertTrue(previousDistance > 150000);
        // Altitudes rose from 100 to 110 to 120, so ascent is positive and descent stays zero.
        assertTrue(points.get(3).getTotalAscent() > 0);
        assertEquals(0, points.get(3).getTotalDescent());

        ListView pages = (ListView)mActivity.findViewById(android.R.id.list);
        // Once the run has moved, the first page's third field no longer shows zero distance.
        assertNotEquals("0.00", LaunchTest.text(pages.getChildAt(0), R.id.fieldValue3));
    }

    @Test
    public void pausedRunRecordsNothingAndResumeSkipsTheGap() {
        click(mActivity, R.id.run_startButton);
        fix(45.000, 7.0, 100);
        advance(2000);
        fix(45.001, 7.0, 100);
        // A second click on the same button pauses the run. As the toasts show, this button
        // starts, pauses and resumes in turn.
        click(mActivity, R.id.run_startButton);
        assertTrue(ShadowToast.showedToast("Timer Paused"));
        assertFalse(mRunManager.isTrackingRun());
        int stored = trackPoints().size();
        long before = distance();

        advance(2000);
        // This location is 0.009 degree further north, about 1 km, and arrives while paused, so
        // nothing may be stored.
        fix(45.010, 7.0, 100);
        assertEquals(stored, trackPoints().size());

        click(mActivity, R.id.run_startButton);
        assertTrue(ShadowToast.showedToast("Timer Resumed"));
        advance(2000);
        fix(45.020, 7.0, 100);
        assertTrue(trackPoints().size() > stored);
        // After resuming, new points are stored but the total is unchanged. The jump of 0.019
        // degree, about 2.1 km, from the last point before the pause to the first after resume is
        // not counted.
        assertEquals(before, distance());
    }

    @Test
    public void lapStartsLapTwoAndResetCompletesTheRun() {
        click(mActivity, R.id.run_startButton);
        fix(45.000, 7.0, 100);
        long runId = mRunManager.getRun().getId();

        // Lap closes lap 1, so the next stored point carries lap number 2.
        click(mActivity, R.id.run_lapButton);
        assertTrue(ShadowToast.showedToast("Lap Complete"));
        advance(2000);
        fix(45.001, 7.0, 100);
        assertEquals(2, mRunManager.getLastTrackPoint().getLapNumber());

        // Reset clears the current run, which is then the first of the complete runs, matched by
        // its id.
        click(mActivity, R.id.run_resetButton);
        assertTrue(ShadowToast.showedToast("Timer Reset"));
        assertNull(mRunManager.getRun());
        RunDatabaseHelper.RunCursor complete = mRunManager.queryCompleteRuns();
        assertTrue(complete.moveToFirst());
        assertEquals(runId, complete.getRun().getId());
        complete.close();
    }

    @Test
    public void autoLapSplitsLapsByDistance() {
        // Turns auto lap on with a lap distance of 0.1. commit writes synchronously, and
        // loadProfileSettings makes the manager read the new values before Start.
        SettingsActivity.getSharedPreferences(mActivity).edit()
            .putBoolean(SettingsActivity.PREF_AUTO_LAP, true)
            .putString(SettingsActivity.PREF_AUTO_LAP_DISTANCE, "0.1")
            .commit();
        mRunManager.loadProfileSettings();

        click(mActivity, R.id.run_startButton);
        fix(45.000, 7.0, 100);
        advance(2000);
        fix(45.001, 7.0, 100);
        // After one step of about 111 m the run is still on lap 1.
        assertEquals(1, mRunManager.getLastTrackPoint().getLapNumber());
        advance(2000);
        fix(45.002, 7.0, 100);
        // 0.1 mi is 161 m, passed by the third fix
        assertTrue(ShadowToast.showedToast("Lap Complete"));
        advance(2000);
        fix(45.003, 7.0, 100);
        // The point after the automatic lap carries lap number 2.
        assertEquals(2, mRunManager.getLastTrackPoint().getLapNumber());
    }

    @Test
    public void noFixForTenSecondsLosesGpsAndLeavingStopsItTenSecondsLater() {
        // Even without Start, a location gives the manager a GPS fix. After 10001 ms with no new
        // location, just over ten seconds, the fix is lost.
        fix(45.000, 7.0, 100);
        assertTrue(mRunManager.hasGPSFix());
        advance(10001);
        assertFalse(mRunManager.hasGPSFix());
        assertTrue(ShadowToast.showedToast("GPS Signal Lost"));

        // The host starts the service here so that its stop and its notification can be checked
        // later.
        ServiceController<RunNotificationService> service = startService(RunNotificationService.class);
        LocationManager lm = (LocationManager)app().getSystemService(Context.LOCATION_SERVICE);
        // Leaving the screen keeps the GPS requests registered through 9000 ms. Once the tenth
        // second has passed they are removed.
        mController.pause().stop();
        advance(9000);
        assertFalse(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
        advance(1001);
        assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());

        // Because no run is being tracked, leaving also asks to stop the notification service.
        // Destroying it, as the host would, leaves no notification.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(RunNotificationService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        NotificationManager nm = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /**
     * Starts a run and moves the clock past 31 minutes, one minute beyond the thirty-minute mark
     * the two tests below check. The two later locations give the manager a chance to act on the
     * elapsed time. Returns whether tracking is still on.
     */
    private boolean trackedAfterThirtyOneMinutes() {
        click(mActivity, R.id.run_startButton);
        fix(45.000, 7.0, 100);
        advance(31 * MINUTE);
        fix(45.001, 7.0, 100);
        advance(1000);
        fix(45.002, 7.0, 100);
        return mRunManager.isTrackingRun();
    }

    @Test
    public void unpurchasedRunPausesAfterThirtyMinutes() {
        assertFalse(trackedAfterThirtyOneMinutes());
        assertTrue(ShadowToast.showedToast("Timer Paused"));
    }

    @Test
    public void purchasedRunGoesOnAfterThirtyMinutes() {
        mRunManager.setAppPurchased();
        assertTrue(trackedAfterThirtyOneMinutes());
    }

    @Test
    public void backWhenNotTrackingStopsGpsAndClosesTheWatchApp() {
        LocationManager lm = (LocationManager)app().getSystemService(Context.LOCATION_SERVICE);
        // Launching has already registered location updates. This check comes first so that their
        // later removal shows.
        assertFalse(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());

        // Back while not tracking removes the GPS requests and broadcasts PebbleKit's stop action
        // for the watch app.
        mActivity.onBackPressed();

        assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
        boolean closed = false;
        // The stop action may be on any of the recorded broadcasts, so the loop ORs over all of
        // them.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            closed |= Constants.INTENT_APP_STOP.equals(i.getAction());
        }
        assertTrue(closed);
    }

    @Test
    public void versionOneDatabaseGainsFinalTrackpoints() {
        // Builds a version 1 database beside the app's own, with the run and trackpoint tables
        // written out by hand, and then swaps it in as runs.sqlite.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
            app().getDatabasePath("runs-v1.sqlite"), null);
        db.execSQL("CREATE TABLE run (_id integer PRIMARY KEY AUTOINCREMENT, start_date integer NOT NULL)");
        db.execSQL("CREATE TABLE trackpoint (_id integer PRIMARY KEY AUTOINCREMENT, "
            + "run_id integer NOT NULL, lap_number integer NOT NULL, timestamp integer NOT NULL, "
            + "latitude real NOT NULL, longitude real NOT NULL, altitude real NOT NULL, "
            + "speed real NOT NULL, accuracy real NOT NULL, provider varchar(100) NOT NULL, "
            + "elapsed_time integer NOT NULL, total_duration integer NOT NULL, "
            + "total_distance integer NOT NULL, total_ascent integer NOT NULL, "
            + "total_descent integer NOT NULL)");
        // Two runs, whose last trackpoints are at 2000 and 3000 mm
        for (long last = 2000; last <= 3000; last += 1000) {
            ContentValues run = new ContentValues();
            run.put("start_date", 1000L);
            long runId = db.insert("run", null, run);
            // Points at every 1000 up to last: three points (0, 1000, 2000) for the first run and
            // four (0 to 3000) for the second.
            for (long distance = 0; distance <= last; distance += 1000) {
                ContentValues tp = new ContentValues();
                tp.put("run_id", runId);
                tp.put("lap_number", 1);
                tp.put("timestamp", 1000L + distance);
                tp.put("latitude", 45.0);
                tp.put("longitude", 7.0);
                tp.put("altitude", 0.0);
                tp.put("speed", 0.0);
                tp.put("accuracy", 5.0);
                tp.put("provider", "gps");
                tp.put("elapsed_time", distance);
                tp.put("total_duration", distance);
                tp.put("total_distance", distance);
                tp.put("total_ascent", 0L);
                tp.put("total_descent", 0L);
                db.insert("trackpoint", null, tp);
            }
        }
        // With the version set to 1, the helper starts from version 1 when it opens this file.
        db.setVersion(1);
        db.close();
        // The helper's open connection is closed and the current file deleted before the rename,
        // so the next query has to open the renamed file.
        mRunManager.getDatabaseHelper().close();
        app().deleteDatabase("runs.sqlite");
        assertTrue(app().getDatabasePath("runs-v1.sqlite")
            .renameTo(app().getDatabasePath("runs.sqlite")));

        RunDatabaseHelper.RunCursor complete = mRunManager.queryCompleteRuns();
        assertEquals(2, complete.getCount());
        // Complete runs come newest id first. Run 2 ends at 3000 = 1000 × (2 + 1), and run 1 ends
        // at 2000 = 1000 × (1 + 1).
        for (long runId = 2; complete.moveToNext(); runId--) {
            Run upgraded = complete.getRun();
            assertEquals(runId, upgraded.getId());
            assertEquals(1000 * (runId + 1), upgraded.getFinalTrackPoint().getTotalDistance());
        }
        complete.close();
    }
}
