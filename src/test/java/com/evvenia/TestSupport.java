package com.evvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evvenia.pebble.PebbleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the tests: the app's start from its launcher intent, GPS fixes, the clock, and
 * the host's part in starting services, which Robolectric only records.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the singletons of an earlier test, whose context and databases are gone, runs
     * loaders' background work inline so that a settled looper has their results, and lets
     * alarms fire as the clock passes them.
     */
    public static void reset() throws Exception {
        setStatic(RunManager.class, "sRunManager");
        setStatic(PebbleManager.class, "sPebbleManager");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAlarmManager.setAutoSchedule(true);
    }

    private static void setStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the app as its launcher does. */
    public static ActivityController<RunActivity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(RunActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<RunActivity> controller =
            Robolectric.buildActivity(RunActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on, firing the alarms and posts that fall due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Gives the GPS provider a fix, as the device would. */
    public static void fix(double latitude, double longitude, double altitude) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setAltitude(altitude);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager)app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        idle();
    }

    /** The run's trackpoints in the order they were stored. */
    public static List<TrackPoint> trackPoints(long runId) {
        List<TrackPoint> points = new ArrayList<TrackPoint>();
        RunDatabaseHelper.TrackPointCursor c =
            RunManager.get(app()).getDatabaseHelper().queryAllTrackPointsForRun(runId);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            points.add(c.getTrackPoint());
        }
        c.close();
        return points;
    }

    /** The intent by which the app asked to start a service of this class; fails if it did not. */
    public static Intent startedService(Class<? extends Service> cls) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
            assertNotNull(cls.getSimpleName() + " was not started", intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Plays the host for a service that the app asked to start: creates and starts it. */
    public static <T extends Service> ServiceController<T> startService(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls, startedService(cls)).create();
        controller.startCommand(0, 1);
        return controller;
    }
}
