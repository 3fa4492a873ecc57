/*
 * Listens for the run-tracking broadcasts that RunManager sends and routes each one to its own
 * protected hook method. A caller first passes a Context to register, which subscribes this one
 * instance under eight separate action filters. onReceive then reads the run id and lap number
 * extras, matches the action, and calls the matching hook. Every hook here only logs, so a
 * subclass overrides the ones it needs.
 */
package com.evvenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class RunDataReceiver extends BroadcastReceiver {
    private static final String TAG = "RunDataReceiver";

    /**
     * Each call adds eight registrations of this same instance on the given Context, one per
     * action. Unregistering it from that Context is left to the caller.
     */
    public void register(Context activity)
    {
        //Register for tracking actions
        activity.registerReceiver(this,
                new IntentFilter(RunManager.ACTION_LAP_COMPLETE));
        activity.registerReceiver(this,
                new IntentFilter(RunManager.ACTION_NEW_TRACKPOINT));
        activity.registerReceiver(this,
                new IntentFilter(RunManager.ACTION_RUN_STARTED));
        activity.registerReceiver(this,
                new IntentFilter(RunManager.ACTION_RUN_PAUSED));
        activity.registerReceiver(this,
                new IntentFilter(RunManager.ACTION_RUN_RESUMED));
        activity.registerReceiver(this,
                new IntentFilter(RunManager.ACTION_RUN_RESET));
        activity.registerReceiver(this,
                new IntentFilter(RunManager.ACTION_ACQUIRED_GPS_FIX));
        activity.registerReceiver(this,
                new IntentFilter(RunManager.ACTION_LOST_GPS_FIX));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The manager is looked up on every broadcast, but only the trackpoint branch uses it.
        RunManager runManager = RunManager.get(context);

        String action = intent.getAction();
        // -1 stands for an absent extra and is passed to the hooks unchanged.
        long runId = intent.getLongExtra(RunManager.EXTRA_RUN_ID, -1);
        long lapNumber = intent.getLongExtra(RunManager.EXTRA_LAP_NUMBER, -1);

        if (action.equals(RunManager.ACTION_NEW_TRACKPOINT))
        {
            // The trackpoint branch reads the current RunInfo from the manager rather than from
            // the intent's extras.
            RunInfo runInfo = runManager.getRunInfo();
            // A null RunInfo is only logged: onNewTrackPoint is still called with null, so
            // overrides must accept it.
            if (runInfo == null) {
                Log.e(TAG, String.format("onReceive, runInfo=null, runId=%d, lapNumber=%d", runId, lapNumber));
            }

            onNewTrackPoint(context, runInfo);
        }
        else if (action.equals(RunManager.ACTION_LAP_COMPLETE)) {
            onLapComplete(context, runId, lapNumber);
        }
        else if (action.equals(RunManager.ACTION_RUN_STARTED)) {
            onRunStarted(context, runId, lapNumber);
        }
        else if (action.equals(RunManager.ACTION_RUN_PAUSED)) {
            onRunPaused(context, runId, lapNumber);
        }
        else if (action.equals(RunManager.ACTION_RUN_RESUMED)) {
            onRunResumed(context, runId, lapNumber);
        }
        else if (action.equals(RunManager.ACTION_RUN_RESET)) {
            // The reset and GPS hooks get only the context; the ids read above are dropped for
            // these actions.
            onRunReset(context);
        }
        else if (action.equals(RunManager.ACTION_ACQUIRED_GPS_FIX)) {
            onAcquiredGPSFix(context);
        }
        else if (action.equals(RunManager.ACTION_LOST_GPS_FIX)) {
            onLostGPSFix(context);
        }
    }

    /**
     * Called for every new-trackpoint broadcast; runInfo may be null, as onReceive shows.
     */
    protected void onNewTrackPoint(Context context, RunInfo runInfo) {
        Log.d(TAG, "onNewTrackPoint");
    }

    protected void onLapComplete(Context context, long runId, long lapNumber) {
        Log.d(TAG, "onLapComplete");
    }

    protected void onRunStarted(Context context, long runId, long lapNumber) {
        Log.d(TAG, "onRunStarted");
    }

    protected void onRunPaused(Context context, long runId, long lapNumber) {
        Log.d(TAG, "onRunPaused");
    }

    protected void onRunResumed(Context context, long runId, long lapNumber) {
        Log.d(TAG, "onRunResumed");
    }

    protected void onRunReset(Context context) {
        Log.d(TAG, "onRunReset");
    }

    protected void onAcquiredGPSFix(Context context) {
        Log.d(TAG, "onAcquiredGPSFix");
    }

    protected void onLostGPSFix(Context context) {
        Log.d(TAG, "onLostGPSFix");
    }
}
