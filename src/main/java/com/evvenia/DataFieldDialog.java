package com.evvenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

// This dialog allows the runner to select which field to display for
// a particular profile page.
public class DataFieldDialog extends DialogFragment {
    private static final String TAG = DataFieldDialog.class.getSimpleName();

    // Call this method to display the dialog
    public static DataFieldDialog newInstance(long pageId, int fieldNum) {
        // Values travel in the arguments Bundle so they survive the fragment being recreated.
        // onCreateDialog reads them back by the same keys.
        DataFieldDialog frag = new DataFieldDialog();
        Bundle args = new Bundle();
        args.putLong("pageId", pageId);
        args.putInt("fieldNumber", fieldNum);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Positions must match R.array.field_names. The clicked position "which" indexes this array,
     * so entry i is the field id for list item i.
     */
    private static final int[] FIELD_IDS = {
        DataField.FIELD_EMPTY,
        DataField.FIELD_ALTITUDE,
        DataField.FIELD_ASCENT,
        DataField.FIELD_AVG_PACE,
        DataField.FIELD_DESCENT,
        DataField.FIELD_DISTANCE,
        DataField.FIELD_LAP_DISTANCE,
        DataField.FIELD_LAP_PACE,
        DataField.FIELD_LAP_DURATION,
        DataField.FIELD_DURATION,
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long pageId = getArguments().getLong("pageId");
        final int fieldNumber = getArguments().getInt("fieldNumber");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the dialog title
        builder.setTitle(R.string.select_field)
               // Specify the list array and the listener through which
               // to receive callbacks when items are selected
               .setItems(R.array.field_names, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                              Log.d(TAG, String.format("PageId: %d, FieldNum: %d, Which: %d",
                                      pageId, fieldNumber, which));
                              // If the resource lists more items than this array, the extra items
                              // are logged and ignored, with no callback.
                              if (which < FIELD_IDS.length) {
                                  // mListener is the host activity, set in onAttach.
                                  mListener.onDataFieldSelected(pageId, fieldNumber, FIELD_IDS[which]);
                              }
                              else {
                                  Log.e(TAG, "Received field index that doesn't exist: " + String.valueOf(which));
                              }
                           }
                       });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    // Used for communicating back to dialog owner

    // Use this instance of the interface to deliver action events
    DataFieldDialogListener mListener;

    // The activity that creates an instance of this dialog fragment
    // must implement this interface in order to receive event callbacks.
    public interface DataFieldDialogListener {
        public void onDataFieldSelected(long pageId, int fieldIndex, int fieldId);
    }

    // Override the Fragment.onAttach() method to instantiate the DataFieldDialogListener
    @Override
    public void onAttach(Activity activity) {
        // Casting on attach makes a host without the interface fail as soon as the dialog
        // attaches, not at the first selection.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DataFieldDialogListener so we can send events to the host
            mListener = (DataFieldDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DataFieldDialogListener");
        }
    }
}
