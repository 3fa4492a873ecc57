package com.evvenia;

import android.content.Context;
import android.database.Cursor;

/**
 * Loads all trackpoints of one run, in the order they were recorded.
 */
public class TrackPointListCursorLoader extends SQLiteCursorLoader {
    private long mRunId;

    public TrackPointListCursorLoader(Context context, long runId) {
        super(context);
        mRunId = runId;
    }

    @Override
    protected Cursor loadCursor() {
        return RunManager.get(getContext()).getDatabaseHelper().queryAllTrackPointsForRun(mRunId);
    }
}
