/*
 * Receives command messages from the watch app with the shared UUID, acknowledges each one, and
 * maps its integer command to run-control calls on RunManager or display calls on PebbleManager.
 * An exit command stops location updates when no run is being tracked and then closes the watch
 * app. Any other command first re-initializes the link if PebbleManager reports it as
 * disconnected, and is then dispatched through the switch.
 */
package com.evvenia.pebble;

import android.content.Context;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.evvenia.RunManager;

import java.util.UUID;

public class PebbleControlReceiver extends PebbleKit.PebbleDataReceiver {
	private static final String TAG = "PebbleControlReceiver";
    private static final UUID PEBBLE_APP_UUID = PebbleManager.PEBBLE_APP_UUID;
	private static final int CMD_ACTION_EXIT = 0x01;
	private static final int CMD_ACTION_INIT = 0x00;
	/**
	 * This is the dictionary key that holds the command value. It shares the value 0 with the init
	 * command, but it is a key, not a command.
	 */
	private static final int CMD_ACTION_KEY = 0x00;
	private static final int CMD_ACTION_START = 0x02;
	private static final int CMD_ACTION_PAUSE = 0x03;
	private static final int CMD_ACTION_RESET = 0x04;
	private static final int CMD_ACTION_LAP = 0x05;
    private static final int CMD_ACTION_NEXT_SCREEN = 0x06;
	private static final int CMD_ACTION_TOGGLE_PAUSE = 0x07;

    public PebbleControlReceiver() {
		super(PEBBLE_APP_UUID);
	}
	
	@Override
	public void receiveData (Context context, int transactionId, PebbleDictionary data) {
		// send ack
        PebbleKit.sendAckToPebble(context, transactionId);

        // get command
        int cmd = data.getInteger(CMD_ACTION_KEY).intValue();

        RunManager run = RunManager.get(context);
        // An exit command skips the connection check, so it never re-initializes a dropped link.
        if( cmd == CMD_ACTION_EXIT ) {
            // Stop location updates if we are not in a run
            if( ! run.isTrackingRun() ) {
                run.stopLocationUpdates();
            }
            // Close the custom app on the Pebble
            PebbleKit.closeAppOnPebble(context, PEBBLE_APP_UUID);
        } else {
            PebbleManager manager = PebbleManager.get(context);
            if( !manager.isConnected() ) {
                // If, for some reason, we have lost the connection to the Pebble,
                // initialize it to the current state.
                manager.onInit();
            }

            // Command values not listed here are acknowledged but cause no action. When the link
            // was down, an init or reset runs onInit twice, once above and once in its case.
            switch( cmd ) {
                case CMD_ACTION_INIT:
                    run.startLocationUpdates();
                    // Resends the full initial field state, marks the link connected and starts
                    // PebbleService.
                    PebbleManager.get(context).onInit();
                    break;
                case CMD_ACTION_START:
                    run.startRun();
                    break;
                case CMD_ACTION_PAUSE:
                    run.pauseRun();
                    break;
                case CMD_ACTION_RESET:
                    run.resetRun();
                    // Re-initializing after the reset pushes the field values and tracking status
                    // of the cleared run.
                    PebbleManager.get(context).onInit();
                    break;
                case CMD_ACTION_LAP:
                    RunManager.get(context).nextLap();
                    break;
                case CMD_ACTION_NEXT_SCREEN:
                    // Change data display
                    PebbleManager.get(context).advancePage();
                    break;
			    // Lets the watch use one button for both pause and resume, with RunManager
			    // deciding which applies.
			    case CMD_ACTION_TOGGLE_PAUSE:
                    run.togglePauseRun();
                    break;
            }
        }
	}
}
