package com.evvenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Hands the location that LocationManager puts in the broadcast to onLocationReceived. A broadcast
 * without one is passed over.
 */
public abstract class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location loc = (Location)intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (loc != null) {
            onLocationReceived(context, loc);
        }
    }

    protected abstract void onLocationReceived(Context context, Location loc);
}
