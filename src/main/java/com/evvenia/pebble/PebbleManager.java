/*
 * Process-wide singleton that holds the link state to the watch app: the current data page, which
 * is kept in default shared preferences, and a connected flag that gates every outgoing dictionary
 * before it reaches a PebbleMessageQueue. onInit marks the link connected, which makes
 * PebbleUpdater send the initial run state, and starts PebbleService. Acks and nacks from the
 * watch are forwarded to the queue. Twenty consecutive nacks without an ack drop the connection
 * and empty the queue, and sends are then ignored until onInit runs again.
 */
package com.evvenia.pebble;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.evvenia.DataPage;
import com.evvenia.RunInfo;
import com.evvenia.RunManager;
import com.evvenia.SettingsActivity;

import java.util.UUID;

public class PebbleManager {
    private static final String TAG = "PebbleManager";
    public static final int MESSAGE_TYPE_DATA_FIELDS = 1;
    /**
     * The queue drops messages older than this from its head before it enqueues or sends.
     */
    private static final long MESSAGE_MAX_AGE_MILLIS = 5000L; // ms
    private static final int MAX_SEND_RETRIES = 3;
    private static final String PREF_CURRENT_PAGE = "PebbleManager.currentPage";
    public static final UUID PEBBLE_APP_UUID = UUID.fromString("8f16c497-adad-4e88-995b-0ac16801a2cc");

    // Number of nacks to receive before disconnecting
    private static final long NACK_DISCONNECT_COUNT = 20L;

    /**
     * Created lazily by get. Later calls return the same instance whatever context they pass.
     */
    private static PebbleManager sPebbleManager;
    private Context mAppContext;
    /**
     * Counts consecutive nacks since the last ack; onAck resets it to zero.
     */
    private long mNackCount;

    private DataPage[] mPages;
    /**
     * Index into mPages, restored from preferences. It can point past the end after the page list
     * shrinks, and getCurrentPage corrects that.
     */
    private int mCurrentPage;
    private PebbleMessageQueue mMessageQueue;
    private SharedPreferences mPrefs;
    /**
     * Starts false, so every send is dropped until onInit or setConnected(true) runs.
     */
    private boolean mConnected;

    private PebbleManager(Context appContext) {
        mAppContext = appContext.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        mCurrentPage = mPrefs.getInt(PREF_CURRENT_PAGE, 0);
        mMessageQueue = new PebbleMessageQueue(mAppContext, MESSAGE_MAX_AGE_MILLIS);

        loadData();
    }

    public static PebbleManager get(Context c) {
        if( sPebbleManager == null ) {
            sPebbleManager = new PebbleManager(c.getApplicationContext());
            Log.i(TAG, "PebbleManager instantiated");
        }

        return sPebbleManager;
    }

    /**
     * Replaces the pages with RunManager's list and applies the metric preference, which defaults
     * to false, to each page. A changed preference reaches the pages only when this runs again.
     */
    public void loadData() {
        mPages = RunManager.get(mAppContext).getDataPages();
        boolean metric = mPrefs.getBoolean(SettingsActivity.PREF_METRIC, false);
        for( DataPage dp: mPages ) {
            dp.setMetric(metric);
        }
    }

    public void onInit() {
        setConnected(true);
        Intent i = new Intent(mAppContext, PebbleService.class);
        mAppContext.startService(i);
    }

    /**
     * The flag is assigned before initPebble runs, because initPebble sends through
     * sendDataToPebble, which would drop the message while mConnected is still false.
     */
    public void setConnected(boolean connected) {
        mConnected = connected;

        if( mConnected ) {
            // Send initial state
            RunManager rm = RunManager.get(mAppContext);
            RunInfo ri = rm.getRunInfo();
            new PebbleUpdater().initPebble(mAppContext, ri);
        } else {
            // Clear the message queue
            mMessageQueue.clear();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * An empty page list yields a fresh blank DataPage that is not stored.
     */
    public DataPage getCurrentPage() {
        DataPage dp;
        if( mPages.length == 0 ) {
            dp = new DataPage();
        } else {
            // Example: with 2 pages and a stored index of 2, the test 2 < 3 holds, so the index
            // resets to 0. The reset is not written back to preferences.
            if( mPages.length < (mCurrentPage + 1) ) {
                mCurrentPage = 0;
            }
            dp = mPages[ mCurrentPage ];
        }
        return dp;
    }

    public void advancePage() {
        // Wraps around: with 3 pages, index 2 becomes 0; with none it stays 0. onInit then resends
        // all fields for the new page.
        mCurrentPage = mPages.length == 0 ? 0 : ( mCurrentPage + 1 ) % mPages.length;
        // commit writes the preference synchronously, so the chosen page survives a restart.
        mPrefs.edit().putInt( PREF_CURRENT_PAGE, mCurrentPage ).commit();
        onInit();
    }

    public void sendDataToPebble(PebbleDictionary data) {
        // Type -1 means this message never replaces queued messages.
        sendDataToPebble(data, -1);
    }

    public void sendDataToPebble(PebbleDictionary data, int msgType) {
        // While disconnected, data is silently discarded rather than queued.
        if( mConnected )
            mMessageQueue.enqueue(data, msgType);
    }

    public void onAck(Context context, int transactionId) {
        // Reset nacks if we have received an ack
        mNackCount = 0;
        mMessageQueue.onAck(transactionId);
    }

    public void onNack(Context context, int transactionId) {
        mMessageQueue.onNack(transactionId);

        mNackCount++;
        // Example: on the 20th nack with no ack in between, the count goes back to 0 and the link
        // is dropped, which also clears the queue.
        if( mNackCount >= NACK_DISCONNECT_COUNT ) {
            Log.d(TAG, String.format("Received %d nacks, discontinuing pebble communication", mNackCount));
            mNackCount = 0;
            setConnected(false);
        }
    }
}
