package com.evvenia;

import android.os.SystemClock;

// Smoother for altitude readings:
// - New readings are blended into a running value
// - The reported value only changes once the running value has moved
//   far enough from it, with a larger threshold for switching between
//   ascent and descent
public class AltitudeSmoother {
    private static final String TAG = AltitudeSmoother.class.getSimpleName();

    private static final double NEW_POINT_WEIGHT = 0.15;

    // Direction is used for tracking whether we are the peak or valley of a gradient
    private static int NO_DIRECTION = 0;
    private static int ASCENDING = 1;
    private static int DESCENDING = 2;

    // Track the last time of input
    private long mElapsedLastDataPoint;

    // What this will return
    private double mPrevValue;

    // What will need to be used as the next previous value
    private double mCurrentValue;

    // The direction of change
    private int mPrevDirection;

    // Minimum change in altitude before a new altitude is reported
    private double mMinChange = 3.0;

    // Minimum change in altitude before the reigning
    // direction (ascent or descent) is switched
    private double mMinChangeSwitchDirection = 4.5;

    public AltitudeSmoother() {
        reset();
    }

    public void reset() {
        mElapsedLastDataPoint = 0;
        mCurrentValue = 0.0;
        mPrevValue = 0.0;
        mPrevDirection = NO_DIRECTION;
    }

    /**
     * Returns the reported value, which lags the running value. Example: both at 100, new point
     * 110 with weight 0.15 gives running 101.5; the change of 1.5 is under 3, so 100 is returned.
     */
    public double addDataPoint(double dataPoint) {
        long now = SystemClock.elapsedRealtime();
        double dValue = 0;
        long dTime = now - mElapsedLastDataPoint;

        // A zero last time means no point since reset(). That point, or one after a gap over 10 s,
        // is taken as is.
        if (mElapsedLastDataPoint == 0 || dTime > 10000) {
            // If first point or no points added in 10 seconds, reset and return this point
            mElapsedLastDataPoint = now;
            mCurrentValue = dataPoint;
            mPrevValue = mCurrentValue;
            mPrevDirection = NO_DIRECTION;
            return mPrevValue;
        }

        // Define weighting for smoothing
        double newValueWeight = NEW_POINT_WEIGHT; // Weight of the new point against the running value
        // After a 5 to 10 s gap the new point gets 0.80. Example: running 100, point 110 gives
        // 108.
        if (dTime > 5000) {
            // If no points added in 5 seconds, bias towards whatever comes in
            newValueWeight = 0.80;
        }

        // Set last elapsed time to now
        mElapsedLastDataPoint = now;

        // Add new point as a weighted balance between current and previous current values
        mCurrentValue = dataPoint * newValueWeight + mCurrentValue * (1 - newValueWeight);

        // Change in the altitude between the last reported point and this one
        dValue = mCurrentValue - mPrevValue;
        // A change of exactly 0 counts as ascending.
        double dValueAbs = (dValue >= 0 ? dValue : -dValue);

        // Direction this point is going compared to the last
        int curDirection = (dValue >= 0 ? ASCENDING : DESCENDING);

        // If direction is continuing, see if change is enough to be reported
        if (curDirection == mPrevDirection && dValueAbs >= mMinChange) {
            // Report the new point
            mPrevValue = mCurrentValue;
        } else if (dValueAbs >= mMinChangeSwitchDirection) {
            // Otherwise if it has changed enough to persist a switching of direction, update
            mPrevValue = mCurrentValue;
            // The current direction is never NO_DIRECTION. So the first report after a reset
            // always needs the 4.5 threshold, and so does any reversal.
            mPrevDirection = curDirection;
        }

        return mPrevValue;
    }

    public double currentValue() {
        // Returns the last reported value, not the running blend.
        return mPrevValue;
    }
}
