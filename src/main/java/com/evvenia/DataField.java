/*
 * Turns a numeric field id into the three strings a data screen shows for it: a title, a formatted
 * value and a unit label. getDisplayValue reads a RunInfo, where durations are in milliseconds,
 * distances in millimeters and sensor speed is in meters per second. It passes them through the
 * formatting helpers, which convert to kilometers or miles depending on mMetric. The same flag
 * picks the unit label in getUnits, so the value and its label stay consistent. Ids that match no
 * case produce empty strings from all three lookups.
 */
package com.evvenia;

// A data field takes a value from the current RunInfo and displays it as a string,
// along with its title and units.
public class DataField {
    /**
     * These numbers are what DataFieldDialog's FIELD_IDS table maps list positions to, so changing
     * a value changes what that list selects.
     */
    public static final int FIELD_DURATION = 1;
    public static final int FIELD_EMPTY = 0;
    public static final int FIELD_ACCURACY = 13;
    public static final int FIELD_ALTITUDE = 12;
    public static final int FIELD_ASCENT = 14;
    public static final int FIELD_AVG_PACE = 6;
    public static final int FIELD_AVG_SPEED = 9;
    public static final int FIELD_DESCENT = 16;
    public static final int FIELD_DISTANCE = 3;
    public static final int FIELD_LAP = 11;
    public static final int FIELD_LAP_ASCENT = 15;
    public static final int FIELD_LAP_DESCENT = 17;
    public static final int FIELD_LAP_DISTANCE = 4;
    public static final int FIELD_LAP_DURATION = 2;
    public static final int FIELD_LAP_PACE = 7;
    public static final int FIELD_LAP_SPEED = 10;
    public static final int FIELD_PACE = 5;
    public static final int FIELD_SPEED = 8;

    protected int mField;
    protected boolean mMetric;

    public DataField(int field, boolean metric) {
        mField = field;
        mMetric = metric;
    }

    /**
     * Unknown ids fall through to the default case and get an empty title, the same as
     * FIELD_EMPTY.
     */
    public String getTitle() {
        switch (mField) {
            case FIELD_DURATION:
                return "Time";
            case FIELD_ACCURACY:
                return "GPS Accuracy";
            case FIELD_ALTITUDE:
                return "Altitude";
            case FIELD_AVG_PACE:
                return "Avg Pace";
            case FIELD_AVG_SPEED:
                return "Avg Speed";
            case FIELD_DISTANCE:
                return "Distance";
            case FIELD_EMPTY:
                return "";
            case FIELD_PACE:
                return "Pace";
            case FIELD_LAP:
                return "Lap";
            case FIELD_LAP_DISTANCE:
                return "Lap Distance";
            case FIELD_LAP_DURATION:
                return "Lap Time";
            case FIELD_LAP_PACE:
                return "Lap Pace";
            case FIELD_LAP_SPEED:
                return "Lap Speed";
            case FIELD_SPEED:
                return "Speed";
            case FIELD_ASCENT:
                return "Ascent";
            case FIELD_DESCENT:
                return "Descent";
            case FIELD_LAP_ASCENT:
                return "Lap Ascent";
            case FIELD_LAP_DESCENT:
                return "Lap Descent";
            default:
                return "";
        }
    }

    /**
     * runInfo is dereferenced for every field except the empty ones and the lap ascent and descent
     * cases, so it must not be null for those fields.
     */
    public String getDisplayValue(RunInfo runInfo) {
        switch(mField) {
            case FIELD_DURATION:
                return formatDuration(runInfo.getTotalDuration());
            case FIELD_ACCURACY:
                // Accuracy is not unit-converted, which matches the fixed "m" label returned by
                // getUnits.
                return String.format("%.1f", runInfo.getSensorData().getAccuracy());
            case FIELD_ALTITUDE:
                return formatAltitude(runInfo.getSensorData().getAltitude());
            case FIELD_AVG_PACE:
                return formatPace(runInfo.getTotalDuration(), runInfo.getTotalDistance());
            case FIELD_AVG_SPEED:
                return formatSpeed(runInfo.getTotalDuration(), runInfo.getTotalDistance());
            case FIELD_DISTANCE:
                return formatDistance(runInfo.getTotalDistance());
            case FIELD_EMPTY:
                return "";
            case FIELD_PACE:
                return formatPace(runInfo.getSensorData().getSpeed());
            case FIELD_SPEED:
                return formatSpeed(runInfo.getSensorData().getSpeed());
            case FIELD_LAP:
                // The lap count is cast to long so that it fits the %d conversion.
                return String.format("%d", (long) runInfo.getLapCount());
            case FIELD_LAP_DISTANCE:
                return formatDistance(runInfo.getLapDistance());
            case FIELD_LAP_DURATION:
                return formatDuration(runInfo.getLapDuration());
            case FIELD_LAP_PACE:
                return formatPace(runInfo.getLapDuration(), runInfo.getLapDistance());
            case FIELD_LAP_SPEED:
                return formatSpeed(runInfo.getLapDuration(), runInfo.getLapDistance());
            case FIELD_ASCENT:
                // The stored ascent is divided by 1000 before being formatted as meters; for
                // example, 12345 becomes "12" when metric.
                return formatAltitude((float) runInfo.getTotalAscent() / 1000.0);
            case FIELD_DESCENT:
                return formatAltitude((float) runInfo.getTotalDescent() / 1000.0);
            case FIELD_LAP_ASCENT:
                return "0000000";
            case FIELD_LAP_DESCENT:
                return "0000000";
            default:
                return "";
        }
    }

    /**
     * Both duration fields get an empty unit string, which DataPage.getTitleWithUnits treats as
     * "no units suffix".
     */
    public String getUnits() {
        switch (mField) {
            case FIELD_ACCURACY:
                return "m";
            case FIELD_ALTITUDE:
                return (mMetric ? "m" : "ft");
            case FIELD_AVG_PACE:
                return (mMetric ? "/km" : "/mi");
            case FIELD_AVG_SPEED:
                return (mMetric ? "kmh" : "mph");
            case FIELD_DISTANCE:
                return (mMetric ? "km" : "mi");
            case FIELD_EMPTY:
                return "";
            case FIELD_PACE:
                return (mMetric ? "/km" : "/mi");
            case FIELD_LAP:
                return "1";
            case FIELD_LAP_DISTANCE:
                return (mMetric ? "km" : "mi");
            case FIELD_LAP_DURATION:
                return "";
            case FIELD_LAP_PACE:
                return (mMetric ? "/km" : "/mi");
            case FIELD_LAP_SPEED:
                return (mMetric ? "kmh" : "mph");
            case FIELD_DURATION:
                return "";
            case FIELD_SPEED:
                return (mMetric ? "kmh" : "mph");
            case FIELD_ASCENT:
            case FIELD_LAP_ASCENT:
            case FIELD_DESCENT:
            case FIELD_LAP_DESCENT:
                return (mMetric ? "m" : "ft");
            default:
                return "";
        }
    }

    /**
     * There are 1e6 millimeters in a kilometer, so 5,000,000 mm gives 5.0.
     */
    protected static double mm_to_km(long mm) {
        return mm / 1e6;
    }

    /**
     * A mile is 1,609,344 mm, so 5,000,000 mm gives about 3.107 miles.
     */
    protected static double mm_to_miles(long mm) {
        return mm / 1.609344e6;
    }

    /**
     * The result always has two decimals: 5,000,000 mm shows as "5.00" in metric and "3.11"
     * otherwise.
     */
    protected String formatDistance(long distanceMilliMeters) {
        double distance;
        if (mMetric) {
            distance = mm_to_km(distanceMilliMeters);
        } else {
            distance = mm_to_miles(distanceMilliMeters);
        }
        return String.format("%.2f", distance);
    }

    // Format duration as String in MM:SS, H:MM:SS, or (10 hours and more) HH:MM format.
    public static String formatDuration(long durationMilliSeconds) {

        // For example, 3,725,000 ms is 3725 s, which splits into 1 hour, 2 minutes and 5 seconds
        // and prints as "1:02:05".
        long secRemainder = (durationMilliSeconds / 1000) % 60;
        long minRemainder = (durationMilliSeconds / 1000 / 60) % 60;
        long hours = (durationMilliSeconds / 1000 / 3600);

        // From 10 hours on, seconds are dropped to keep the string short; 36,000,000 ms prints as
        // "10:00".
        if (hours > 9)
            // Format with hours and minutes only
            return String.format("%d:%02d", hours, minRemainder);

        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minRemainder, secRemainder);

        // Format as 00:00
        return String.format("%02d:%02d", minRemainder, secRemainder);
    }

    // Convert meters/second to kilometers/hour
    public float speedKPH(float speedMetersPerSecond) {
        // One meter per second equals 3.6 km/h.
        return (float) (speedMetersPerSecond * 3.6);
    }

    // Convert meters/second to miles/hour
    public float speedMPH(float speedMetersPerSecond) {
        return (float) (speedMetersPerSecond * 2.23694);
    }

    // Format speed in km/hour or miles/hour given speed in meters/second
    public String formatSpeed(float speedMetersPerSecond) {
        return mMetric ?
                String.format("%.1f", speedKPH(speedMetersPerSecond))
                : String.format("%.1f", speedMPH(speedMetersPerSecond));
    }

    // Format speed in km or miles per hour given duration in milliseconds
    // and distance in millimeters.
    public String formatSpeed(long durationMilliSeconds, long distanceMilliMeters) {
        // A zero duration would divide by zero, so it is reported as a speed of 0.0 instead.
        if (durationMilliSeconds == 0) {
            return formatSpeed(0);
        }

        // Millimeters per millisecond equals meters per second; 10,000,000 mm over 3,600,000 ms is
        // about 2.78 m/s, shown as "10.0" km/h.
        float speed = ((float) distanceMilliMeters) / durationMilliSeconds;
        return formatSpeed(speed);
    }

    // Format pace (time per km or mile) as String given speed in meters/second.
    // Return format similar to 7:10 meaning 7 minutes and 10 seconds.
    // If no speed, the pace is zero.
    public String formatPace(float speedMetersPerSecond) {
        double paceMilliSeconds = 0;
        // A speed of zero leaves the pace at 0 ms, which prints as "0:00" instead of dividing by
        // zero.
        if (speedMetersPerSecond != 0)
            paceMilliSeconds = ((mMetric ? 1e6 : 1.609344e6) / speedMetersPerSecond);
        String pace = formatDuration((long) paceMilliSeconds);
        // Drops the leading zero of the minutes, so "06:40" becomes "6:40". Strings with hours
        // never start with 0, so they are left unchanged.
        if (pace.length() > 0 && pace.charAt(0) == '0')
            return pace.substring(1);
        return pace;
    }

    // Format pace per km or mile with duration in milliseconds and
    // distance in millimeters.
    // Format: XX:XX
    public String formatPace(long durationMilliSeconds, long distanceMilliMeters) {
        if (durationMilliSeconds == 0) {
            return formatPace(0);
        }

        // The pace is found through the same mm-per-ms speed as formatSpeed, then handed to
        // formatPace(float).
        float speed = ((float) distanceMilliMeters) / durationMilliSeconds;
        return formatPace(speed);
    }

    /**
     * Altitude is rounded to whole units, and 3.28084 converts meters to feet.
     */
    public String formatAltitude(double altitudeMeters) {
        return mMetric ?
            String.format("%.0f", altitudeMeters)
                : String.format("%.0f", altitudeMeters * 3.28084);
    }

    public boolean isMetric() {
        return mMetric;
    }

    /**
     * Only later formatting and labels change, because the stored RunInfo values stay in metric
     * base units.
     */
    public void setMetric(boolean metric) {
        mMetric = metric;
    }
}
