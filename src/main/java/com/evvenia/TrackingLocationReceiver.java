/*
 * Forwards each location this receiver gets to the RunManager for the given context.
 */
package com.evvenia;

import android.content.Context;
import android.location.Location;

public class TrackingLocationReceiver extends LocationReceiver {

	@Override
	protected void onLocationReceived(Context c, Location loc) {
		RunManager.get(c).onLocationReceived(loc);
	}
}
