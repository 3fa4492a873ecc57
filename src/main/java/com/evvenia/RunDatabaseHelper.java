/*
 * Stores runs and their GPS trackpoints in SQLite and hands them back through cursor wrappers that
 * build Run and TrackPoint objects from the current row. A run row holds its start date and the
 * _id of its final trackpoint. Each trackpoint row holds one Location, its run and lap, and
 * running totals, and is removed along with its run by a cascading foreign key. Trackpoint _id
 * order is treated as time order, so "first" means the lowest id and "last" means the highest id
 * for a run or lap. A run appears in queryCompleteRuns only after makeRunComplete has pointed it
 * at an existing trackpoint.
 */
package com.evvenia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.util.Date;

public class RunDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "RunDatabaseHelper";

    private static final String DB_NAME = "runs.sqlite";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number; only the path from 1
     * is handled.
     */
    private static final int VERSION = 2;

    private static final String TABLE_RUN = "run";
    private static final String COLUMN_RUN_ID = "_id";
    private static final String COLUMN_RUN_START_DATE = "start_date";
    private static final String COLUMN_RUN_FINAL_TRACKPOINT = "final_trackpoint";

    private static final String TABLE_TRACKPOINT = "trackpoint";
    private static final String COLUMN_TRACKPOINT_ID = "_id";
    private static final String COLUMN_TRACKPOINT_RUN_ID = "run_id";
    private static final String COLUMN_TRACKPOINT_LAP_NUMBER = "lap_number";
    private static final String COLUMN_TRACKPOINT_TIMESTAMP = "timestamp";
    private static final String COLUMN_TRACKPOINT_LATITUDE = "latitude";
    private static final String COLUMN_TRACKPOINT_LONGITUDE = "longitude";
    private static final String COLUMN_TRACKPOINT_ALTITUDE = "altitude";
    private static final String COLUMN_TRACKPOINT_SPEED = "speed";
    private static final String COLUMN_TRACKPOINT_ACCURACY = "accuracy";
    private static final String COLUMN_TRACKPOINT_PROVIDER = "provider";

    private static final String COLUMN_TRACKPOINT_ELAPSED_TIME = "elapsed_time";
    private static final String COLUMN_TRACKPOINT_TOTAL_DURATION = "total_duration";
    private static final String COLUMN_TRACKPOINT_TOTAL_DISTANCE = "total_distance";
    private static final String COLUMN_TRACKPOINT_TOTAL_ASCENT = "total_ascent";
    private static final String COLUMN_TRACKPOINT_TOTAL_DESCENT = "total_descent";

    /**
     * Kept only so that upgradeV1toV2 can reach RunManager.
     */
    private Context mAppContext;

    public RunDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        mAppContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // final_trackpoint is nullable: insertRun leaves it NULL, and makeRunComplete or the
        // upgrade later sets it to a trackpoint _id, or to 0 when the run has none.
        db.execSQL("CREATE TABLE " + TABLE_RUN + " (" +
            COLUMN_RUN_ID + " integer PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_RUN_START_DATE + " integer NOT NULL, " +
            COLUMN_RUN_FINAL_TRACKPOINT + " integer" +
        ");");

        // The cascade on run_id only takes effect while foreign keys are switched on, which onOpen
        // does on every open.
        db.execSQL("CREATE TABLE " + TABLE_TRACKPOINT + " (" +
            COLUMN_TRACKPOINT_ID + " integer PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_TRACKPOINT_RUN_ID + " integer NOT NULL, " +
            COLUMN_TRACKPOINT_LAP_NUMBER + " integer NOT NULL, " +
            COLUMN_TRACKPOINT_TIMESTAMP + " integer NOT NULL, " +
            COLUMN_TRACKPOINT_LATITUDE + " real NOT NULL, " +
            COLUMN_TRACKPOINT_LONGITUDE + " real NOT NULL, " +
            COLUMN_TRACKPOINT_ALTITUDE + " real NOT NULL, " +
            COLUMN_TRACKPOINT_SPEED + " real NOT NULL, " +
            COLUMN_TRACKPOINT_ACCURACY + " real NOT NULL, " +
            COLUMN_TRACKPOINT_PROVIDER + " varchar(100) NOT NULL, " +
            COLUMN_TRACKPOINT_ELAPSED_TIME + " integer NOT NULL, " +
            COLUMN_TRACKPOINT_TOTAL_DURATION + " integer NOT NULL, " +
            COLUMN_TRACKPOINT_TOTAL_DISTANCE + " integer NOT NULL, " +
            COLUMN_TRACKPOINT_TOTAL_ASCENT + " integer NOT NULL, " +
            COLUMN_TRACKPOINT_TOTAL_DESCENT + " integer NOT NULL, " +
            "FOREIGN KEY(" + COLUMN_TRACKPOINT_RUN_ID + ") REFERENCES " + TABLE_RUN + "(" + COLUMN_RUN_ID + ") " +
                "ON DELETE CASCADE" +
        ");");
        // These indexes serve the run_id and lap_number filters that every trackpoint query below
        // uses.
        db.execSQL("CREATE INDEX run_id_index on trackpoint ("+COLUMN_TRACKPOINT_RUN_ID+");");
        db.execSQL("CREATE INDEX lap_number_index on trackpoint ("+COLUMN_TRACKPOINT_LAP_NUMBER+");");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database already at version 2 or later passes through unchanged.
        if (oldVersion == 1) {
            upgradeV1toV2(db);
        }
    }

    /**
     * Adds the final_trackpoint column and then backfills it for every existing run.
     */
    private void upgradeV1toV2(SQLiteDatabase db) {
        // add a final trackpoint column
        db.execSQL("alter table run add " + COLUMN_RUN_FINAL_TRACKPOINT + " integer;");

        // RunManager.clearRun is called before any run rows are rewritten.
        RunManager runManager = RunManager.get(mAppContext);
        runManager.clearRun();

        // fill in the final trackpoint
        Cursor runCursor = db.query(TABLE_RUN, new String[]{COLUMN_RUN_ID}, COLUMN_RUN_FINAL_TRACKPOINT + " IS NULL",
                null, null, null, null, null);
        runCursor.moveToFirst();
        while (!runCursor.isAfterLast()) {
            long runId = runCursor.getLong(runCursor.getColumnIndex(COLUMN_RUN_ID));
            // Stays 0 when the run has no trackpoints. For example, run 5 with trackpoints 10, 11
            // and 12 gets 12, and a run with no points gets 0.
            long trackpointId = 0;

            Cursor trackpointCursor = db.query(TABLE_TRACKPOINT, new String[]{COLUMN_TRACKPOINT_ID},
                    COLUMN_TRACKPOINT_RUN_ID + " = ?", new String[]{String.valueOf(runId)},
                    null, null, COLUMN_TRACKPOINT_ID + " desc", "1");
            trackpointCursor.moveToFirst();
            if (!trackpointCursor.isAfterLast()) {
                trackpointId = trackpointCursor.getLong(trackpointCursor.getColumnIndex(COLUMN_TRACKPOINT_ID));
            }

            // write the runs trackpoint id
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_RUN_FINAL_TRACKPOINT, trackpointId);
            db.update(TABLE_RUN, cv, COLUMN_RUN_ID + " = ?", new String[]{String.valueOf(runId)});

            // Each per-run cursor is closed inside the loop, so only one stays open at a time.
            trackpointCursor.close();
            runCursor.moveToNext();
        }
        runCursor.close();
    }

    /**
     * Only the start date is written, in milliseconds. The returned id is the new row id, or -1 if
     * the insert failed, and the run stays out of queryCompleteRuns until makeRunComplete runs.
     */
    public long insertRun(Run run) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_RUN_START_DATE, run.getStartDate().getTime());

        return getWritableDatabase().insert(TABLE_RUN, null, cv);
    }

    /**
     * Copies the Location fields and the trackpoint's running totals into one row. Every column is
     * NOT NULL, so a null provider makes the insert fail and return -1.
     */
    public long insertTrackPoint(TrackPoint trackpoint) {
        ContentValues cv = new ContentValues();
        Location location = trackpoint.getLocation();
        cv.put(COLUMN_TRACKPOINT_RUN_ID, trackpoint.getRunId());
        cv.put(COLUMN_TRACKPOINT_LAP_NUMBER, trackpoint.getLapNumber());

        cv.put(COLUMN_TRACKPOINT_LATITUDE, location.getLatitude());
        cv.put(COLUMN_TRACKPOINT_LONGITUDE, location.getLongitude());
        cv.put(COLUMN_TRACKPOINT_ALTITUDE, location.getAltitude());
        cv.put(COLUMN_TRACKPOINT_SPEED, location.getSpeed());
        cv.put(COLUMN_TRACKPOINT_ACCURACY, location.getAccuracy());
        // The fix time from the Location becomes the stored timestamp, and
        // readTrackPointFromCursor restores it with setTime.
        cv.put(COLUMN_TRACKPOINT_TIMESTAMP, location.getTime());
        cv.put(COLUMN_TRACKPOINT_PROVIDER, location.getProvider());

        cv.put(COLUMN_TRACKPOINT_ELAPSED_TIME, trackpoint.getElapsedTime());
        cv.put(COLUMN_TRACKPOINT_TOTAL_DURATION, trackpoint.getTotalDuration());
        cv.put(COLUMN_TRACKPOINT_TOTAL_DISTANCE, trackpoint.getTotalDistance());
        cv.put(COLUMN_TRACKPOINT_TOTAL_ASCENT, trackpoint.getTotalAscent());
        cv.put(COLUMN_TRACKPOINT_TOTAL_DESCENT, trackpoint.getTotalDescent());

        return getWritableDatabase().insert(TABLE_TRACKPOINT, null, cv);
    }

    /**
     * Returns true only if a run row was removed; its trackpoints go with it through the cascade.
     */
    public boolean deleteRun(long runId) {
        return getWritableDatabase().delete(TABLE_RUN,
                COLUMN_RUN_ID + " = ?", new String[]{String.valueOf(runId)}) > 0;
    }

    /**
     * The inner join drops runs whose final_trackpoint is NULL or matches no trackpoint (such as
     * 0). Each returned row carries both the run columns and its final trackpoint's columns, with
     * the newest run first.
     */
    public RunCursor queryCompleteRuns() {
        String query = "SELECT trackpoint.*, run.* ";
        query += " FROM run INNER JOIN trackpoint ON run.final_trackpoint=trackpoint._id";
        query += " ORDER BY run._id desc;";
        Cursor wrapped = getReadableDatabase().rawQuery(query, null);
        // true tells getRun that trackpoint columns are present in this cursor.
        return new RunCursor(wrapped, true);
    }

    public RunCursor queryRun(long runId) {
        Cursor wrapped = getReadableDatabase().query(TABLE_RUN,
                null, // All columns
                COLUMN_RUN_ID + " = ?", // Look for a run ID
                new String[] { String.valueOf(runId) }, // with this value
                null, // group by
                null, // having
                null, // order by
                "1"); // limit to 1 row to be safe
        // Only run columns are selected here, so getRun must not read trackpoint fields.
        return new RunCursor(wrapped, false);
    }

    /**
     * Finds the highest-id trackpoint for the run and stores its _id on the run. With no
     * trackpoints it logs an error and stores 0. AUTOINCREMENT ids start at 1, so 0 matches no
     * trackpoint and the run stays out of queryCompleteRuns.
     */
    public void makeRunComplete(long runId) {
        long finalTrackpointId = 0;
        TrackPointCursor finalTrackpointCursor = queryLastTrackPointForRun(runId);
        finalTrackpointCursor.moveToFirst();
        if (!finalTrackpointCursor.isAfterLast()) {
            finalTrackpointId = finalTrackpointCursor.getLong(finalTrackpointCursor.getColumnIndex(COLUMN_TRACKPOINT_ID));
        }
        finalTrackpointCursor.close();

        if (finalTrackpointId == 0) {
            Log.e(TAG, "Failed to get a final trackpoint for runId " + String.valueOf(runId));
        }

        // Update run in database to point at the final trackpoint
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_RUN_FINAL_TRACKPOINT, finalTrackpointId);
        getWritableDatabase().update(TABLE_RUN, cv, COLUMN_RUN_ID + " = ?",
                new String[]{String.valueOf(runId)});
    }

    /**
     * Returns the lap number on the run's highest-id trackpoint, not a count of distinct laps. For
     * example, points in laps 1, 1, 2 and 3 give 3, and a run with no points gives 0.
     */
    public long lapCount(long runId) {
        Cursor trackpointCursor = getReadableDatabase().query(TABLE_TRACKPOINT,
                new String[]{COLUMN_TRACKPOINT_LAP_NUMBER},
                COLUMN_TRACKPOINT_RUN_ID + " = ?", new String[]{String.valueOf(runId)}, // where run ID is runId
                null, // group by
                null, // having
                COLUMN_TRACKPOINT_ID + " desc", // order by
                "1"); // limit 1

        long lapCount = 0; // Start with a base number
        trackpointCursor.moveToFirst();
        if (!trackpointCursor.isAfterLast()) {
            lapCount = trackpointCursor.getLong(trackpointCursor.getColumnIndex(COLUMN_TRACKPOINT_LAP_NUMBER));
        }
        trackpointCursor.close();

        return lapCount;
    }

    /**
     * Returns at most one row. The caller must move to it before reading and close the cursor
     * afterwards.
     */
    public TrackPointCursor queryLastTrackPointForRun(long runId) {
        Cursor wrapped = getReadableDatabase().query(TABLE_TRACKPOINT,
                null, // all columns
                COLUMN_TRACKPOINT_RUN_ID + " = ?", new String[] { String.valueOf(runId) }, // where run ID is runId
                null, // group by
                null, // having
                COLUMN_TRACKPOINT_ID + " desc", // order by
                "1"); // limit 1

        return new TrackPointCursor(wrapped);
    }

    /**
     * Ascending id with limit 1 gives the earliest stored point of that lap.
     */
    public TrackPointCursor queryFirstTrackPointForLap(long runId, long lapNumber) {
        Cursor wrapped = getReadableDatabase().query(TABLE_TRACKPOINT,
                null, // all columns
                COLUMN_TRACKPOINT_RUN_ID + " = ? AND " + COLUMN_TRACKPOINT_LAP_NUMBER + " = ?",
                new String[]{String.valueOf(runId), String.valueOf(lapNumber)}, // where run ID is runId and the lap is lapNumber
                null, // group by
                null, // having
                COLUMN_TRACKPOINT_ID + " asc", // order by
                "1"); // limit 1

        return new TrackPointCursor(wrapped);
    }

    /**
     * Descending id with limit 1 gives the latest stored point of that lap.
     */
    public TrackPointCursor queryLastTrackPointForLap(long runId, long lapNumber) {
        Cursor wrapped = getReadableDatabase().query(TABLE_TRACKPOINT,
                null, // all columns
                COLUMN_TRACKPOINT_RUN_ID + " = ? AND " + COLUMN_TRACKPOINT_LAP_NUMBER + " = ?",
                new String[]{String.valueOf(runId), String.valueOf(lapNumber)}, // where run ID is runId and the lap is lapNumber
                null, // group by
                null, // having
                COLUMN_TRACKPOINT_ID + " desc", // order by
                "1"); // limit 1

        return new TrackPointCursor(wrapped);
    }

    /**
     * Returns every point of the run in insertion order.
     */
    public TrackPointCursor queryAllTrackPointsForRun(long runId) {
        Log.d(TAG, "queryAllTracksPointsForRun");
        Cursor wrapped = getReadableDatabase().query(TABLE_TRACKPOINT,
                null, // all columns
                COLUMN_TRACKPOINT_RUN_ID + " = ?", new String[] { String.valueOf(runId) }, // where run ID is runId
                null, // group by
                null, // having
                COLUMN_TRACKPOINT_ID + " asc", // order by
                null); // no limit

        return new TrackPointCursor(wrapped);
    }

    /**
     * Like queryAllTrackPointsForRun, but narrowed to one lap.
     */
    public TrackPointCursor queryAllTrackPointsForLap(long runId, long lapNumber) {
        Cursor wrapped = getReadableDatabase().query(TABLE_TRACKPOINT,
                null, // all columns
                COLUMN_TRACKPOINT_RUN_ID + " = ? AND " + COLUMN_TRACKPOINT_LAP_NUMBER + " = ?",
                new String[]{String.valueOf(runId), String.valueOf(lapNumber)}, // where run ID is runId and the lap is lapNumber
                null, // group by
                null, // having
                COLUMN_TRACKPOINT_ID + " asc", // order by
                null); // no limit

        return new TrackPointCursor(wrapped);
    }

    /**
     * A convenience class to wrap a cursor that returns trackpoint rows.
     * {@link #getTrackPoint()} returns a TrackPoint object configured for
     * the current row.
     */
    public static class TrackPointCursor extends CursorWrapper {

        public TrackPointCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns a TrackPoint object configured for the current row, or null if the
         * current row is invalid.
         * @return TrackPoint
         */
        public TrackPoint getTrackPoint() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            else {
                return readTrackPointFromCursor(this);
            }
        }

        /**
         * Static so that RunCursor can build a trackpoint from a joined run row. Columns are found
         * by name, so any cursor that has the trackpoint columns works. Location fields that are
         * not stored keep their Location defaults.
         */
        public static TrackPoint readTrackPointFromCursor(Cursor c) {
            String provider = c.getString(c.getColumnIndex(COLUMN_TRACKPOINT_PROVIDER));
            Location location  = new Location(provider);
            location.setLongitude(c.getDouble(c.getColumnIndex(COLUMN_TRACKPOINT_LONGITUDE)));
            location.setLatitude(c.getDouble(c.getColumnIndex(COLUMN_TRACKPOINT_LATITUDE)));
            location.setAltitude(c.getDouble(c.getColumnIndex(COLUMN_TRACKPOINT_ALTITUDE)));
            location.setSpeed(c.getFloat(c.getColumnIndex(COLUMN_TRACKPOINT_SPEED)));
            location.setAccuracy(c.getFloat(c.getColumnIndex(COLUMN_TRACKPOINT_ACCURACY)));
            location.setTime(c.getLong(c.getColumnIndex(COLUMN_TRACKPOINT_TIMESTAMP)));

            TrackPoint trackpoint = new TrackPoint(location);
            trackpoint.setRunId(c.getLong(c.getColumnIndex(COLUMN_TRACKPOINT_RUN_ID)));
            trackpoint.setLapNumber(c.getLong(c.getColumnIndex(COLUMN_TRACKPOINT_LAP_NUMBER)));
            trackpoint.setElapsedTime(c.getLong(c.getColumnIndex(COLUMN_TRACKPOINT_ELAPSED_TIME)));
            trackpoint.setTotalDuration(c.getLong(c.getColumnIndex(COLUMN_TRACKPOINT_TOTAL_DURATION)));
            trackpoint.setTotalDistance(c.getLong(c.getColumnIndex(COLUMN_TRACKPOINT_TOTAL_DISTANCE)));
            trackpoint.setTotalAscent(c.getLong(c.getColumnIndex(COLUMN_TRACKPOINT_TOTAL_ASCENT)));
            trackpoint.setTotalDescent(c.getLong(c.getColumnIndex(COLUMN_TRACKPOINT_TOTAL_DESCENT)));

            return trackpoint;
        }
    }

    /**
     * A convenience class to wrap a cursor that returns run rows.
     * {@link #getRun()} returns a Run object configured for the current row.
     */
    public static class RunCursor extends CursorWrapper {

        /**
         * true only when the cursor also carries trackpoint columns, as with queryCompleteRuns.
         */
        private boolean mWithTrackPoint;

        public RunCursor(Cursor c, boolean withTrackPoint) {
            super(c);
            mWithTrackPoint = withTrackPoint;
        }

        /**
         * Returns a Run object configured for the current row, or null if the
         * current row is invalid.
         * @return Run
         */
        public Run getRun() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }

            Run run = new Run();
            long runId = getLong(getColumnIndex(COLUMN_RUN_ID));
            run.setId(runId);

            long startTime = getLong(getColumnIndex(COLUMN_RUN_START_DATE));
            run.setStartDate(new Date(startTime));

            // The trackpoint is built only for a joined cursor whose final_trackpoint is nonzero;
            // otherwise the run's final trackpoint is left unset.
            if (mWithTrackPoint && getLong(getColumnIndex(COLUMN_RUN_FINAL_TRACKPOINT)) != 0) {
                TrackPoint trackpoint = TrackPointCursor.readTrackPointFromCursor(this);
                run.setFinalTrackPoint(trackpoint);
            }

            return run;
        }
    }
}
