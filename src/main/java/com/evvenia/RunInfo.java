/*
 * Sums up a run from two track points. Start date and running totals come from the points, and lap
 * figures are the last point's totals minus the first's. If a needed point is missing, the result
 * is 0. SensorData wraps the last point's Location, and all its readings are zero when there is
 * none.
 */
package com.evvenia;

import android.location.Location;

public class RunInfo {

  /**
   * Gives the start date and the baseline that lap figures subtract.
   */
  private TrackPoint mFirst;
  private TrackPoint mLast;
  
  public RunInfo(TrackPoint first, TrackPoint last) {
    mFirst = first;
    mLast = last;
  }
  
  public static RunInfo empty() {
    return new RunInfo(null, null);
  }
  
  public long getStartDate() {
    // Start date is the first point's location time.
    return (mFirst == null) ? 0 : mFirst.getLocation().getTime();
  }
  
  public long getTotalDuration() {
    return (mLast == null) ? 0 : mLast.getTotalDuration();
  }
  
  public long getTotalDistance() {
    return (mLast == null) ? 0 : mLast.getTotalDistance();
  }
  
  public long getTotalAscent() {
    return (mLast == null) ? 0 : mLast.getTotalAscent();
  }
  
  public long getTotalDescent() {
    return (mLast == null) ? 0 : mLast.getTotalDescent();
  }
  
  /**
   * For example, totals of 60000 on the first point and 95000 on the last give a lap duration of
   * 35000.
   */
  public long getLapDuration() {
    return (mFirst == null || mLast == null)
      ? 0 : mLast.getTotalDuration() - mFirst.getTotalDuration();
  }
  
  public long getLapDistance() {
    return (mFirst == null || mLast == null)
      ? 0 : mLast.getTotalDistance() - mFirst.getTotalDistance();
  }
  
  public long getLapAscent() {
    return (mFirst == null || mLast == null)
      ? 0 : mLast.getTotalAscent() - mFirst.getTotalAscent();
  }
  
  public long getLapDescent() {
    return (mFirst == null || mLast == null)
      ? 0 : mLast.getTotalDescent() - mFirst.getTotalDescent();
  }
  
  /**
   * Returns the last point's lap number as a float, but 0 unless both points exist.
   */
  public float getLapCount() { 
    return (mFirst == null || mLast == null)
      ? 0 : mLast.getLapNumber();
  }
  
  public SensorData getSensorData() {
    // Builds a new wrapper on each call; with no last point, every reading is 0.
    return mLast == null ? new SensorData(null) : new SensorData(mLast.getLocation());
  }
  
  public static class SensorData {
    private Location mLoc;
    public SensorData(Location loc) {
      mLoc = loc;
    }
    
    public float getSpeed() {
      return (mLoc == null) ? 0 : mLoc.getSpeed();
    }
    
    public float getAccuracy() {
      return (mLoc == null) ? 0 : mLoc.getAccuracy();
    }
    
    public double getAltitude() {
      return (mLoc == null) ? 0 : mLoc.getAltitude();
    }
  }
  
}
