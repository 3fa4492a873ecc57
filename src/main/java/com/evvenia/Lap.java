package com.evvenia;

import java.util.Date;

public class Lap {
    private long mId;

    // Run ID
    private long mRunId;

    // Lap number in the run
    private long mLapNumber;

    // Date and time of starting the lap
    private Date mStartDate;

    // Cumulative time at which the lap begins
    private long mStartDuration;

    // Cumulative distance at which the lap begins
    private long mStartDistance;

    // Cumulative ascent at which the lap begins
    private long mStartAscent;

    // Cumulative descent at which the lap begins;
    private long mStartDescent;

    // A new lap has no database row id yet and starts now.
    public Lap() {
        // -1 marks a lap with no database row yet.
        mId = -1;
        // The start date is construction time unless setStartDate replaces it.
        mStartDate = new Date();
    }

    // Create a lap starting at the given trackpoint.
    // Return the created lap.
    public static Lap followingTrackPoint(TrackPoint tp) {
        Lap lap = new Lap();
        // With no track point, all start offsets stay 0, so lap totals equal the run totals.
        if (tp != null) {
            lap.setStartDuration(tp.getTotalDuration());
            lap.setStartDistance(tp.getTotalDistance());
            lap.setStartAscent(tp.getTotalAscent());
            lap.setStartDescent(tp.getTotalDescent());
        }
        return lap;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getRunId() {
        return mRunId;
    }

    public void setRunId(long runId) {
        mRunId = runId;
    }

    public long getLapNumber() {
        return mLapNumber;
    }

    public void setLapNumber(long lapNumber) {
        mLapNumber = lapNumber;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public long getStartDuration() {
        return mStartDuration;
    }

    public void setStartDuration(long startDuration) {
        mStartDuration = startDuration;
    }

    public long getStartDistance() {
        return mStartDistance;
    }

    public void setStartDistance(long startDistance) {
        mStartDistance = startDistance;
    }

    public long getStartAscent() {
        return mStartAscent;
    }

    public void setStartAscent(long startAscent) {
        mStartAscent = startAscent;
    }

    public long getStartDescent() {
        return mStartDescent;
    }

    public void setStartDescent(long startDescent) {
        mStartDescent = startDescent;
    }

    // Calculate duration of the lap in milliseconds.
    // Using most recent track point.
    // Return current duration, which might be 0.
    public long getTotalDuration(TrackPoint trackPoint) {
        // No duration if no track point
        if (trackPoint == null) {
            // Null gives 0. Otherwise the point's total minus the lap start, e.g. 900,000 -
            // 600,000 = 300,000 ms.
            return 0;
        }

        // Calculate difference
        return trackPoint.getTotalDuration() - mStartDuration;
    }

    // Calculate the distance of the lap.
    // Return current lap distance in mm
    public long getTotalDistance(TrackPoint trackPoint) {
        // No distance if no track point
        if (trackPoint == null) {
            // Null gives 0. Otherwise distance in millimeters since the lap began, e.g. 8,000,000
            // - 5,000,000 = 3,000,000 mm.
            return 0;
        }

        // Calculate difference
        return trackPoint.getTotalDistance() - mStartDistance;
    }

    // Calculate the lap total ascent based on most recent trackpoint
    public long getTotalAscent(TrackPoint trackPoint) {
        // No ascent if no track point
        if (trackPoint == null) {
            return 0;
        }

        // Ascent is cumulative, so the difference is what was climbed within this lap.
        return trackPoint.getTotalAscent() - mStartAscent;
    }

    // Calculate the lap total descent based on most recent trackpoint
    public long getTotalDescent(TrackPoint trackPoint) {
        // No descent if no track point
        if (trackPoint == null) {
            return 0;
        }

        // Descent is cumulative, so the difference is what was descended within this lap.
        return trackPoint.getTotalDescent() - mStartDescent;
    }


}
