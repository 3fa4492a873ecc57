/*
 * Tests the link between the app and a Pebble watch by playing the watch. Commands go in as
 * PebbleKit receive broadcasts that carry a JSON dictionary, and the app's outgoing messages, acks
 * and watch-app start or stop requests are read back from the broadcasts Robolectric records.
 * mBroadcastsRead is a cursor into that record, so each nextSent call consumes broadcasts and
 * later calls see only newer ones; a broadcast of another action passed over on the way is lost to
 * later searches. Most tests first connect: they send INIT, start the service and ack everything
 * the app has queued.
 */
package com.evvenia.pebble;

import static com.evvenia.TestSupport.advance;
import static com.evvenia.TestSupport.app;
import static com.evvenia.TestSupport.fix;
import static com.evvenia.TestSupport.idle;
import static com.evvenia.TestSupport.launch;
import static com.evvenia.TestSupport.reset;
import static com.evvenia.TestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.evvenia.ProfileDatabaseHelper;
import com.evvenia.RunManager;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The tests play the watch: they send what PebbleKit's receivers read and read what the app sends. */
@RunWith(RobolectricTestRunner.class)
public class PebbleTest {
    /**
     * Command codes the watch app sends under key 0 of its dictionary, as command() builds them.
     */
    private static final int INIT = 0;
    private static final int EXIT = 1;
    private static final int START = 2;
    private static final int PAUSE = 3;
    private static final int RESET = 4;
    private static final int LAP = 5;
    private static final int NEXT_SCREEN = 6;
    private static final int TOGGLE_PAUSE = 7;

    /**
     * Last transaction id used by command(). Ids start at 1 and go up by one per command within a
     * test.
     */
    private int mTransactionId;
    /**
     * How many of the recorded broadcasts nextSent has already examined.
     */
    private int mBroadcastsRead;

    @Before
    public void setUp() throws Exception {
        // Only reset runs here. Most tests send commands without launching the activity; the
        // launch test launches it itself.
        reset();
    }

    /** Sends a command from the watch app; returns its transaction id. */
    private int command(int cmd) {
        PebbleDictionary data = new PebbleDictionary();
        // Key 0 holds the command. The UUID picks this app's watch app, and the dictionary travels
        // as JSON, the form PebbleKit uses.
        data.addInt32(0, cmd);
        Intent intent = new Intent(Constants.INTENT_APP_RECEIVE);
        intent.putExtra(Constants.APP_UUID, PebbleManager.PEBBLE_APP_UUID);
        intent.putExtra(Constants.TRANSACTION_ID, ++mTransactionId);
        intent.putExtra(Constants.MSG_DATA, data.toJsonString());
        app().sendBroadcast(intent);
        // Idling lets the receiver run on the main looper before the caller checks the result.
        idle();
        return mTransactionId;
    }

    /** Answers a message from the app with an ack or a nack. */
    private void answer(String action, int transactionId) {
        // An ack or nack carries no data or UUID; it is matched by its transaction id alone.
        Intent intent = new Intent(action);
        intent.putExtra(Constants.TRANSACTION_ID, transactionId);
        app().sendBroadcast(intent);
        idle();
    }

    /** The next broadcast of this action that the app sent, or null. */
    private Intent nextSent(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Consumes broadcasts of other actions as it goes. Returns null once every recorded
        // broadcast has been read, yet a later call can still find broadcasts sent after this one.
        while (mBroadcastsRead < sent.size()) {
            Intent intent = sent.get(mBroadcastsRead++);
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The message that the app sent to the watch next, or null. */
    private Intent nextMessage() {
        return nextSent(Constants.INTENT_APP_SEND);
    }

    private static PebbleDictionary data(Intent message) throws Exception {
        return PebbleDictionary.fromJson(message.getStringExtra(Constants.MSG_DATA));
    }

    private static int transactionId(Intent message) {
        return message.getIntExtra(Constants.TRANSACTION_ID, -1);
    }

    /** Acks each message the app sends, until it sends no more; returns them in order. */
    private List<PebbleDictionary> receiveAll() throws Exception {
        List<PebbleDictionary> received = new ArrayList<PebbleDictionary>();
        // Each ack lets the app's queue send its next message, which the loop reads next. The loop
        // ends when a call finds no new message.
        for (Intent message = nextMessage(); message != null; message = nextMessage()) {
            received.add(data(message));
            answer(Constants.INTENT_APP_RECEIVE_ACK, transactionId(message));
        }
        return received;
    }

    /** The watch app starts and the host starts the PebbleService that the init asks for. */
    private List<PebbleDictionary> connect() throws Exception {
        // INIT asks for PebbleService to be started, but Robolectric only records the request, so
        // the service is built and started here before the queued messages are acked.
        command(INIT);
        startService(PebbleService.class);
        return receiveAll();
    }

    private static String titles(PebbleDictionary page) {
        // Keys 0, 2 and 4 hold a page's three titles, which the tests compare as one comma-joined
        // string.
        return page.getString(0) + ", " + page.getString(2) + ", " + page.getString(4);
    }

    /**
     * Returns the first message that holds the key, since a command's confirmation arrives among
     * other messages.
     */
    private static PebbleDictionary withKey(List<PebbleDictionary> received, int key) {
        for (PebbleDictionary d : received) {
            if (d.contains(key)) {
                return d;
            }
        }
        throw new AssertionError("no message with key " + key);
    }

    @Test
    public void launchStartsTheWatchApp() {
        launch();
        Intent start = nextSent(Constants.INTENT_APP_START);
        // Launching the screen asks PebbleKit to start the watch app with the app's UUID.
        assertEquals(PebbleManager.PEBBLE_APP_UUID, start.getSerializableExtra(Constants.APP_UUID));
    }

    @Test
    public void initIsAckedAndSendsTheFirstPage() throws Exception {
        int transactionId = command(INIT);
        // The app acks the command with the command's own transaction id.
        Intent ack = nextSent(Constants.INTENT_APP_ACK);
        assertEquals(transactionId, ack.getIntExtra(Constants.TRANSACTION_ID, -1));

        PebbleDictionary page = data(nextMessage());
        assertEquals("Time, Avg Pace (/mi), Distance (mi)", titles(page));
        // With no run yet, the values in keys 1, 3 and 5 are all zero.
        assertEquals("00:00", page.getString(1));
        assertEquals("0:00", page.getString(3));
        assertEquals("0.00", page.getString(5));
        assertEquals(0L, (long)page.getInteger(23));
    }

    @Test
    public void watchCommandsDriveTheRunAndTheWatchHearsOfIt() throws Exception {
        connect();
        RunManager run = RunManager.get(app());

        // Each command changes RunManager's state at once, and the watch is told by a message
        // holding a key of its own: 18 after start, 19 after pause, 20 after the toggle resumes,
        // 22 for the lap and 21 after reset.
        command(START);
        assertTrue(run.isTrackingRun());
        withKey(receiveAll(), 18);

        command(PAUSE);
        assertFalse(run.isTrackingRun());
        withKey(receiveAll(), 19);

        command(TOGGLE_PAUSE);
        assertTrue(run.isTrackingRun());
        withKey(receiveAll(), 20);

        command(LAP);
        // The lap message is three lines: lap number, distance and time. Nothing has moved yet, so
        // distance and time are zero.
        assertEquals("Lap 1\n0.00 mi\n0:00", withKey(receiveAll(), 22).getString(22));

        command(RESET);
        assertNull(run.getRun());
        PebbleDictionary reset = withKey(receiveAll(), 21);
        // After reset, the page values are back at zero.
        assertEquals("00:00", reset.getString(1));
        assertEquals("0.00", reset.getString(5));
    }

    @Test
    public void nextScreenShowsTheNextPageAndWrapsAfterTheLast() throws Exception {
        connect();
        // NEXT_SCREEN steps through the pages in this order and returns to the first after the
        // third. Each time, the last message received holds the page now shown.
        String[] pages = {
            "Lap Pace (/mi), Lap Time, Lap Distance (mi)",
            "Altitude (ft), Ascent (ft), Descent (ft)",
            "Time, Avg Pace (/mi), Distance (mi)",
        };
        for (String page : pages) {
            command(NEXT_SCREEN);
            List<PebbleDictionary> received = receiveAll();
            assertEquals(page, titles(received.get(received.size() - 1)));
        }
    }

    @Test
    public void nextScreenWithNoPagesSendsAnEmptyPage() throws Exception {
        // Deleting every stored page and reloading the manager leaves no page to show. The page
        // then sent has empty titles, so titles() gives ", , ".
        new ProfileDatabaseHelper(app()).getWritableDatabase().delete("page", null, null);
        PebbleManager.get(app()).loadData();
        connect();
        command(NEXT_SCREEN);
        List<PebbleDictionary> received = receiveAll();
        assertEquals(", , ", titles(received.get(received.size() - 1)));
    }

    @Test
    public void newTrackpointSendsTheValuesWithNoScreenOpen() throws Exception {
        connect();
        command(START);
        // Start, then two locations 0.001 degree of latitude and 2 s apart. That is about 111 m,
        // or 0.069 mi, which the values show as 0.06 and 00:02.
        fix(45.000, 7.0, 100);
        advance(2000);
        fix(45.001, 7.0, 100);

        List<PebbleDictionary> received = receiveAll();
        PebbleDictionary values = received.get(received.size() - 1);
        assertEquals("00:02", values.getString(1));
        assertEquals("0.06", values.getString(5));
    }

    @Test
    public void exitClosesTheWatchAppAndStopsGpsWhenNotTracking() {
        // INIT alone, without Start, registers GPS updates. EXIT then stops the watch app and
        // removes them, since no run is being tracked.
        command(INIT);
        LocationManager lm = (LocationManager)app().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());

        command(EXIT);

        Intent stop = nextSent(Constants.INTENT_APP_STOP);
        assertEquals(PebbleManager.PEBBLE_APP_UUID, stop.getSerializableExtra(Constants.APP_UUID));
        assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
    }

    private static PebbleDictionary message(int value) {
        PebbleDictionary data = new PebbleDictionary();
        // Key 30 carries the tests' own marker value, so value() can tell which message was sent.
        data.addInt32(30, value);
        return data;
    }

    private static long value(Intent message) throws Exception {
        return data(message).getInteger(30);
    }

    @Test
    public void queueSendsOneMessageAtATimeResendingOnNack() throws Exception {
        connect();
        PebbleManager manager = PebbleManager.get(app());
        // Two messages are queued, and only the first goes out until the watch answers it.
        manager.sendDataToPebble(message(1));
        manager.sendDataToPebble(message(2));
        Intent first = nextMessage();
        assertEquals(1, value(first));
        assertNull(nextMessage());

        // A nack resends the head under the same transaction id and still holds back the second
        // message.
        answer(Constants.INTENT_APP_RECEIVE_NACK, transactionId(first));
        Intent resent = nextMessage();
        assertEquals(transactionId(first), transactionId(resent));
        assertEquals(1, value(resent));
        assertNull(nextMessage());

        // Only an ack of the head lets the next message go.
        answer(Constants.INTENT_APP_RECEIVE_ACK, transactionId(first));
        assertEquals(2, value(nextMessage()));
    }

    @Test
    public void newerDataFieldsReplaceAnUnsentOne() throws Exception {
        connect();
        PebbleManager manager = PebbleManager.get(app());
        manager.sendDataToPebble(message(1));
        // The first message is already out. The second, a data-fields message still waiting, is
        // replaced by the third, so the watch receives 1 and then 3 but never 2.
        manager.sendDataToPebble(message(2), PebbleManager.MESSAGE_TYPE_DATA_FIELDS);
        manager.sendDataToPebble(message(3), PebbleManager.MESSAGE_TYPE_DATA_FIELDS);

        List<PebbleDictionary> received = receiveAll();
        assertEquals(2, received.size());
        assertEquals(1L, (long)received.get(0).getInteger(30));
        assertEquals(3L, (long)received.get(1).getInteger(30));
    }

    @Test
    public void twentyNacksDisconnectAndTheNextCommandReconnects() throws Exception {
        connect();
        PebbleManager manager = PebbleManager.get(app());
        manager.sendDataToPebble(message(1));
        manager.sendDataToPebble(message(2));
        int head = transactionId(nextMessage());
        // Nineteen nacks of the head keep the link up; the twentieth marks it disconnected.
        for (int i = 0; i < 19; i++) {
            answer(Constants.INTENT_APP_RECEIVE_NACK, head);
        }
        assertTrue(manager.isConnected());
        answer(Constants.INTENT_APP_RECEIVE_NACK, head);
        assertFalse(manager.isConnected());

        while (nextMessage() != null) {
            // the resends of the head
        }
        // Once disconnected, neither the late ack of the head nor a newly queued message sends
        // anything.
        answer(Constants.INTENT_APP_RECEIVE_ACK, head);
        assertNull(nextMessage());
        manager.sendDataToPebble(message(3));
        assertNull(nextMessage());

        // Any command from the watch reconnects, and the app sends the first page again.
        command(PAUSE);
        assertTrue(manager.isConnected());
        assertEquals("Time, Avg Pace (/mi), Distance (mi)", titles(data(nextMessage())));
    }
}
