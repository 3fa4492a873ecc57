package com.evvenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// An alarm receiver that stops location updates.
public class AlarmReceiverStopGPS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Goes through the same RunManager instance that the lost-GPS alarm only notifies.
        RunManager.get(context).stopLocationUpdates();
    }
}
