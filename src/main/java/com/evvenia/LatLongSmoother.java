package com.evvenia;

import android.location.Location;

/**
 * Unlike AltitudeSmoother, no time gap resets this; only reset() drops the history.
 */
public class LatLongSmoother {
    // When smoothing latitude and longitude, place a large,
    // constant weight on the new point.
    private static final double NEW_POINT_WEIGHT = 0.87;

    private double mCurrentLat;
    private double mCurrentLong;
    private boolean mInitialized;

    public LatLongSmoother() {
        reset();
    }

    // Clear the current smoothed value; the next point is taken as is
    public void reset() {
        mInitialized = false;
        mCurrentLat = 0;
        mCurrentLong = 0;
    }

    // Adds a data point and updates the current value by a weight
    public void addDataPoint(Location loc) {
        if (mInitialized) {
            // Each update keeps 13% of the old value. Example: lat 10.0, new point 10.1 gives
            // 10.087.
            mCurrentLat = (loc.getLatitude() * NEW_POINT_WEIGHT) + (mCurrentLat * (1 - NEW_POINT_WEIGHT));
            mCurrentLong = (loc.getLongitude() * NEW_POINT_WEIGHT) + (mCurrentLong * (1 - NEW_POINT_WEIGHT));
        }
        else {
            // The first point is taken as is, so the blend does not start from 0,0.
            mCurrentLat = loc.getLatitude();
            mCurrentLong = loc.getLongitude();
            mInitialized = true;
        }
    }

    public double getCurrentLatitude() {
        return mCurrentLat;
    }

    public double getCurrentLongitude() {
        return mCurrentLong;
    }
}
