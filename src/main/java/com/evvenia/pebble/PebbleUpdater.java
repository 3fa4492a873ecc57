/*
 * Turns run events into PebbleDictionary messages for the watch app and sends them through
 * PebbleManager. Field messages put the current data page's three titles under keys 0, 2 and 4 and
 * its values under keys 1, 3 and 5. Event messages carry a single 16-bit key. Track-point updates
 * use the data-fields message type, so a newer one replaces any that is still unsent. Initial
 * state, reset, lap and event messages use type -1 and are never replaced.
 */
package com.evvenia.pebble;

import android.content.Context;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.evvenia.DataField;
import com.evvenia.DataPage;
import com.evvenia.RunDataReceiver;
import com.evvenia.RunInfo;
import com.evvenia.RunManager;

public class PebbleUpdater extends RunDataReceiver {
    private static final String TAG = "PebbleUpdater";
    private static int EVENT_FIELD1_TITLE = 0;
    private static int EVENT_FIELD1_VALUE = 1;
    private static int EVENT_FIELD2_TITLE = 2;
    private static int EVENT_FIELD2_VALUE = 3;
    private static int EVENT_FIELD3_TITLE = 4;
    private static int EVENT_FIELD3_VALUE = 5;
    private static int EVENT_ACQUIRED_GPS = 16;
    private static int EVENT_LOST_GPS = 17;
    private static int EVENT_RUN_STARTED = 18;
    private static int EVENT_RUN_PAUSED = 19;
    private static int EVENT_RUN_RESUMED = 20;
    private static int EVENT_RUN_RESET = 21;
    private static int EVENT_LAP_COMPLETE = 22;
    /**
     * Holds 1 while a run is being tracked and 0 otherwise. It is sent only with the initial
     * state.
     */
    private static int STATUS_TRACKING_RUN = 23;

    public void initPebble(Context c, RunInfo runInfo) {
        // The initial state is the current page's titles and values plus the tracking status.
        PebbleDictionary data = trackPointDataDictionary(c, runInfo);
        short statusTrackingRun = 0;
        if( RunManager.get(c).isTrackingRun() ) {
            statusTrackingRun = 1;
        }
        data.addInt16(STATUS_TRACKING_RUN, statusTrackingRun);
        PebbleManager.get(c).sendDataToPebble(data);
    }

    @Override
    protected void onNewTrackPoint(Context c, RunInfo runInfo) {
        PebbleDictionary data = trackPointDataDictionary(c, runInfo);
        // The typed send keeps at most one unsent field update queued, so a slow watch gets the
        // latest values instead of a backlog.
        PebbleManager.get(c).sendDataToPebble(data, PebbleManager.MESSAGE_TYPE_DATA_FIELDS);
    }

    protected PebbleDictionary trackPointDataDictionary(Context c, RunInfo runInfo) {
        PebbleDictionary data = new PebbleDictionary();

        // setRunInfo changes the DataPage that PebbleManager holds, so the values read below come
        // from this runInfo.
        DataPage dp = PebbleManager.get(c).getCurrentPage();
        dp.setRunInfo(runInfo);

		data.addString(EVENT_FIELD1_TITLE, dp.getTitleWithUnits(0));
		data.addString(EVENT_FIELD2_TITLE, dp.getTitleWithUnits(1));
		data.addString(EVENT_FIELD3_TITLE, dp.getTitleWithUnits(2));
		
		data.addString(EVENT_FIELD1_VALUE, dp.getDisplayValue(0));
		data.addString(EVENT_FIELD2_VALUE, dp.getDisplayValue(1));
		data.addString(EVENT_FIELD3_VALUE, dp.getDisplayValue(2));

        return data;
    }

    @Override
    protected void onRunStarted(Context c, long runId, long lapNumber) {
        sendKeyToPebble(c, EVENT_RUN_STARTED, 0);
    }

    @Override
    protected void onRunPaused(Context c, long runId, long lapNumber) {
        sendKeyToPebble(c, EVENT_RUN_PAUSED, 0);
    }

    @Override
    protected void onRunResumed(Context c, long runId, long lapNumber) {
        sendKeyToPebble(c, EVENT_RUN_RESUMED, 0);
    }

    @Override
    protected void onAcquiredGPSFix(Context c) {
        sendKeyToPebble(c, EVENT_ACQUIRED_GPS, 0);
    }

    @Override
    protected void onLostGPSFix(Context c) {
        sendKeyToPebble(c, EVENT_LOST_GPS, 0);
    }

    @Override
    protected void onRunReset(Context c) {
        // Sends the field titles and the values computed with a null run info, together with the
        // reset key.
        PebbleDictionary data = trackPointDataDictionary(c, null);
        data.addInt16(EVENT_RUN_RESET, (short)0);
        PebbleManager.get(c).sendDataToPebble(data);
    }

    @Override
    protected void onLapComplete(Context c, long runId, long lapNumber) {
        // The lap summary uses the current page's metric setting, so its units match the field
        // display.
        boolean metric = PebbleManager.get(c).getCurrentPage().isMetric();

        RunInfo ri = RunManager.get(c).getLapInfo(runId, lapNumber);
        String lapTime = new DataField(DataField.FIELD_LAP_DURATION, metric).getDisplayValue(ri);
        DataField distance = new DataField(DataField.FIELD_LAP_DISTANCE, metric);
        String lapDistance = distance.getDisplayValue(ri) + " " + distance.getUnits();
        // Drops a single leading '0', so a display value such as '05:32' would show as '5:32'.
        if( lapTime.startsWith("0") ) {
            lapTime = lapTime.substring(1);
        }
        // The summary has three lines: lap number, distance with units, and lap time.
        String lapSummary = String.format("Lap %d\n%s\n%s", lapNumber, lapDistance, lapTime);

        PebbleDictionary data = new PebbleDictionary();
        data.addString(EVENT_LAP_COMPLETE, lapSummary);
        PebbleManager.get(c).sendDataToPebble(data);
    }

    /**
     * Sends a one-entry message of type -1. It queues behind pending messages and is never
     * replaced. The value written is always 0 whatever is passed, and every shown caller passes 0.
     */
    protected void sendKeyToPebble(Context c, int key, int value) {
        PebbleDictionary data = new PebbleDictionary();
        data.addInt16(key, (short)0);
        PebbleManager.get(c).sendDataToPebble(data);
    }
}
