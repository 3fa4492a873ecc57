/*
 * First-in, first-out queue of outgoing dictionaries in which only the head is ever in flight.
 * enqueue sends at once only when the queue was empty, and each ack or nack sends the next head or
 * resends the current one. Each message carries a transaction id that cycles through 1..255, a
 * type and its creation time. A non-negative type replaces any queued message of the same type,
 * and heads older than the maximum age are purged before each enqueue and send.
 */
package com.evvenia.pebble;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PebbleMessageQueue {
    private static final String TAG = "PebbleMessageQueue";

    private Context mAppContext;

    private static class Message {
        private PebbleDictionary mData;
        private int mTransactionId;
        private int mMessageType;
        /**
         * elapsedRealtime is monotonic and includes deep sleep, so a change to the wall clock does
         * not affect message age.
         */
        private long mElapsedAtCreation;

        public Message(PebbleDictionary data, int txId, int messageType) {
            mData = data;
            mTransactionId = txId;
            mMessageType = messageType;
            mElapsedAtCreation = SystemClock.elapsedRealtime();
        }

        public long ageMillis() {
            return SystemClock.elapsedRealtime() - mElapsedAtCreation;
        }

        public PebbleDictionary getData() {
            return mData;
        }

        public int getTransactionId() {
            return mTransactionId;
        }

        public int getMessageType() {
            return mMessageType;
        }
    }

    private long mMaxAgeMillis;
    private List<Message> mQueue;
    /**
     * The last id handed out. It starts at 0, so the first message gets id 1.
     */
    private int mLastTransactionId;

    public PebbleMessageQueue(Context context, long maxAgeMillis) {
        mAppContext = context.getApplicationContext();
        mMaxAgeMillis = maxAgeMillis;

        mQueue = new LinkedList<Message>();
        mLastTransactionId = 0;
    }

    public void enqueue(PebbleDictionary data) {
        enqueue(data, -1);
    }

    public void enqueue(PebbleDictionary data, int messageType) {
        purgeOldMessages();

        mLastTransactionId++;
        // Keep transaction ids within 1..255
        if( mLastTransactionId > 255 ) {
            // Example: the id after 255 is 1, so 0 is never used.
            mLastTransactionId = 1;
        }

        // This is checked before same-type removal. If the in-flight head is replaced, the new
        // message is not sent here; it goes out from sendData on the next ack or nack.
        boolean queueWasEmpty = mQueue.isEmpty();

        // Remove any existing messages of the same type
        removeUnsentMessages(messageType);

        mQueue.add( new Message(data, mLastTransactionId, messageType) );
        // Sending only when nothing was waiting for an ack keeps a single message in flight. Later
        // messages go out from onAck or onNack.
        if( queueWasEmpty ) {
            sendData();
        }
    }

    public void clear() {
        mQueue.clear();
    }

    public void onAck(int transactionId) {
        // The head is removed only when the ack carries its id. A stale ack still calls sendData,
        // which resends the head.
        if( !mQueue.isEmpty() && transactionId == mQueue.get(0).getTransactionId() ) {
            mQueue.remove(0);
        }

        // Send any pending messages
        sendData();
    }

    public void onNack(int transactionId) {
        // In both branches the head stays queued and is resent unchanged with the same id.
        if( !mQueue.isEmpty() && transactionId == mQueue.get(0).getTransactionId() ) {
            Log.i(TAG, String.format("onNack received nack %d", transactionId));
        } else {
            Log.i(TAG, String.format("onNack received unexpected nack %d", transactionId));
        }

        // Try again
        sendData();
    }

    private void removeUnsentMessages(int messageType) {
        // Negative types, such as the default -1, never replace anything.
        if( messageType >= 0 ) {
            // Remove existing messages of the same type
            Iterator<Message> iter = mQueue.iterator();
            while( iter.hasNext() ) {
                Message msg = iter.next();
                if( msg.getMessageType() == messageType ) {
                    iter.remove();
                }
            }
        }
    }

    private void sendData() {
        purgeOldMessages();

        if( !mQueue.isEmpty() ) {
            Message msg = mQueue.get(0);
            // The head remains queued until an ack with its id arrives, or until it ages out.
            PebbleKit.sendDataToPebbleWithTransactionId(
                    mAppContext,
                    PebbleManager.PEBBLE_APP_UUID,
                    msg.getData(),
                    msg.getTransactionId()
            );
        }
    }

    private void purgeOldMessages() {
        // Only the front is purged. Messages are appended in creation order, so the oldest ones
        // are there. Example: with a maximum age of 5000 ms, a head created 6 s ago is dropped and
        // the check moves to the next message.
        while( !mQueue.isEmpty() && mQueue.get(0).ageMillis() > mMaxAgeMillis ) {
            mQueue.remove(0);
        }
    }
}
