/*
 * One recorded position of a run, with run id, lap number, timing values and running totals of
 * distance, ascent and descent in millimetres. withPreviousTrackpoint derives a point's totals
 * from its predecessor. It adds the straight-line distance and the altitude change unless the
 * point follows a pause, in which case the totals carry over unchanged. For example, a previous
 * distance of 5,000,000 mm, a new fix 12.5 m away and a 2.3 m climb give 5,012,500 mm distance and
 * 2,300 mm more ascent.
 */
package com.evvenia;

import android.location.Location;

public class TrackPoint {
	
	private long mRunId;
	
	/**
	 * The map compares this value between consecutive points to find lap ends.
	 */
	private long mLapNumber;
	
	private Location mLocation;
	
	private long mElapsedTime;
	
	private long mTotalDuration;
	
	/**
	 * Cumulative distance in millimetres from the start of the run.
	 */
	private long mTotalDistance;
	
	// Total ascent in millimeters.
	private long mTotalAscent;
	
	// Total descent in millimeters.
	private long mTotalDescent;


	public TrackPoint(Location loc) {
		mLocation = loc;
	}

	
	/*
	 * Creates a trackpoint associated with the location loc and distance 
	 * covered since the given trackpoint prev
	 */
	public static TrackPoint withPreviousTrackpoint(
			Location loc, 
			TrackPoint prev,
			boolean wasPaused) {	
		TrackPoint trackpoint = new TrackPoint(loc);
		// With no previous point all totals stay 0, as for the first point of a run.
		if (prev != null) {
			Location prevLocation = prev.getLocation();
			long additionalDistance = 0;
			long additionalAscent = 0;
			long additionalDescent = 0;
			if (!wasPaused) {
				// location.distanceTo returns meters. We want trackpoint
				// distance to be logged in millimeters for accuracy as well as
				// to rely on integer math.
				additionalDistance = (long)(prevLocation.distanceTo(loc) * 1000.0f);
				// The cast truncates toward zero, so a change under 1 mm becomes 0 and adds
				// nothing to either total.
				long altitudeChange = (long)
						(1000.0 * (loc.getAltitude() - prevLocation.getAltitude()));
				if (altitudeChange >= 0) {
					additionalAscent = altitudeChange;
				} else {
					additionalDescent = -altitudeChange;
				}
			}
			trackpoint.setTotalDistance(prev.getTotalDistance() + additionalDistance);
			trackpoint.setTotalAscent(prev.getTotalAscent() + additionalAscent);
			trackpoint.setTotalDescent(prev.getTotalDescent() + additionalDescent);
		}
		return trackpoint;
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


	public Location getLocation() {
		return mLocation;
	}

	public long getElapsedTime() {
		return mElapsedTime;
	}


	public void setElapsedTime(long elapsedTime) {
		mElapsedTime = elapsedTime;
	}


	public long getTotalDuration() {
		return mTotalDuration;
	}


	public void setTotalDuration(long totalDuration) {
		mTotalDuration = totalDuration;
	}


	public long getTotalDistance() {
		return mTotalDistance;
	}

	
	public void setTotalDistance(long totalDistance) {
		mTotalDistance = totalDistance;
	}


	public long getTotalAscent() {
		return mTotalAscent;
	}

	public void setTotalAscent(long totalAscent) {
		mTotalAscent = totalAscent;
	}
	
	public long getTotalDescent() {
		return mTotalDescent;
	}

	public void setTotalDescent(long totalDescent) {
		mTotalDescent = totalDescent;
	}

}
