package com.evvenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// An alarm receiver that tells RunManager that we have lost GPS,
// without actually stopping location updates.
public class AlarmReceiverLostGPS extends BroadcastReceiver {

    /**
     * Only reports the loss to RunManager; location updates are left running.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        RunManager.get(context).onLostGPS();
    }
}
