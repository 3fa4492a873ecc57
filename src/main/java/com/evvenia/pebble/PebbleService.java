/*
 * Ties the watch link to this service's lifetime: onCreate registers the PebbleUpdater and two
 * PebbleKit handlers, one for acks and one for nacks, each filtered to PebbleManager's app UUID,
 * and onDestroy unregisters all three.
 */
package com.evvenia.pebble;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.getpebble.android.kit.PebbleKit;

/**
 * While it runs, run events go to the watch through a PebbleUpdater, and the watch's acks and
 * nacks reach PebbleManager's queue.
 */
public class PebbleService extends Service {
    private PebbleUpdater mUpdater = new PebbleUpdater();
    private BroadcastReceiver mAckReceiver;
    private BroadcastReceiver mNackReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The updater hears run broadcasts only from here until onDestroy unregisters it.
        mUpdater.register(this);
        mAckReceiver = PebbleKit.registerReceivedAckHandler(this,
            new PebbleKit.PebbleAckReceiver(PebbleManager.PEBBLE_APP_UUID) {
                @Override
                public void receiveAck(Context context, int transactionId) {
                    // Passes the acknowledged transaction id to the PebbleManager singleton; the
                    // nack handler below does the same for failures.
                    PebbleManager.get(context).onAck(context, transactionId);
                }
            });
        mNackReceiver = PebbleKit.registerReceivedNackHandler(this,
            new PebbleKit.PebbleNackReceiver(PebbleManager.PEBBLE_APP_UUID) {
                @Override
                public void receiveNack(Context context, int transactionId) {
                    PebbleManager.get(context).onNack(context, transactionId);
                }
            });
    }

    @Override
    public void onDestroy() {
        // Each receiver registered in onCreate is removed here through the handle kept in its
        // field.
        unregisterReceiver(mUpdater);
        unregisterReceiver(mAckReceiver);
        unregisterReceiver(mNackReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
