package com.evvenia;

import java.util.Date;

/**
 * One recorded run: its database id, when it started and, once complete, its final trackpoint.
 */
public class Run {
    private long mId;
    private Date mStartDate;
    private TrackPoint mFinalTrackPoint;

    // A new run has no database row id yet and starts now.
    public Run() {
        mId = -1;
        mStartDate = new Date();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public TrackPoint getFinalTrackPoint() {
        return mFinalTrackPoint;
    }

    public void setFinalTrackPoint(TrackPoint finalTrackPoint) {
        mFinalTrackPoint = finalTrackPoint;
    }
}
