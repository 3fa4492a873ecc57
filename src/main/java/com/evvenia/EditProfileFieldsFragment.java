package com.evvenia;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;

// A fragment that lists all of the pages of a profile and allows
// the user to select the fields shown on them.
public class EditProfileFieldsFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = EditProfileFieldsFragment.class.getSimpleName();

    private static final int PAGES_LOADER = 0;

    private Button mDoneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment and its field values across configuration changes such as rotation.
        setRetainInstance(true);
        // The same loader id is used by reload(), so restarting replaces this loader.
        getLoaderManager().initLoader(PAGES_LOADER, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_profile_fields, parent, false);

        mDoneButton = (Button)v.findViewById(R.id.editProfileFieldsDoneButton);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return v;
    }

    public void reload() {
        // restartLoader drops the current results and queries again. initLoader would reuse the
        // existing data, and the newly chosen field would not show.
        getLoaderManager().restartLoader(PAGES_LOADER, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void updatePageView(View view) {
        // The page comes from bindView's setTag; without it there is nothing to show.
        DataPage page = (DataPage)view.getTag();
        if (page == null) {
            Log.e(TAG, "updatePageView: page == null");
            return;
        }
        // Set up all buttons
        setUpButton(view, page, R.id.fieldButton1, 0);
        setUpButton(view, page, R.id.fieldButton2, 1);
        setUpButton(view, page, R.id.fieldButton3, 2);
    }

    // Set up a single field button by finding it in the view
    // by ID, getting its field name, and registering a click listener
    // to select the field option.
    private void setUpButton(View pageView, final DataPage page,
                             int buttonId, final int fieldNum) {
        // The click listener captures these, so each button keeps its own page and field number.
        Button button = (Button)pageView.findViewById(buttonId);
        // A layout without this button id is skipped.
        if (button != null) {
            // Update button text
            button.setText(page.getTitle(fieldNum));
            // Register click listener
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFieldDialog(page, fieldNum);
                }
            });
        }
    }

    private void showFieldDialog(DataPage page, int fieldNumber) {
        // Show dialog.  Response handled in the host activity's
        // onDataFieldSelected.
        DataFieldDialog.newInstance(page.getId(), fieldNumber)
            .show(getActivity().getFragmentManager(), "dialog");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Pages are queried through RunManager off the UI thread by the loader.
        return new DataPageCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Create an adapter to point at this cursor
        CursorAdapter adapter = new DataPageCursorAdapter(getActivity(),
                (ProfileDatabaseHelper.DataPageCursor)cursor);
        setListAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Stop using the cursor (via the adapter)
        setListAdapter(null);
    }

    private static class DataPageCursorLoader extends SQLiteCursorLoader {

        public DataPageCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            // Query the list of data pages
            return RunManager.get(getContext()).queryDataPages();
        }
    }

    private class DataPageCursorAdapter extends CursorAdapter {
        private ProfileDatabaseHelper.DataPageCursor mDataPageCursor;

        public DataPageCursorAdapter(Context context, ProfileDatabaseHelper.DataPageCursor cursor) {
            super(context, cursor, 0);
            mDataPageCursor = cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Use a layout inflater to get a row view
            LayoutInflater inflater =
                    (LayoutInflater)context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return inflater
                    .inflate(R.layout.layout_page_edit, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // CursorAdapter moves its cursor to the row before bindView, and mDataPageCursor is
            // that same cursor. So this reads the row being bound.
            DataPage page = mDataPageCursor.getDataPage();

            // Set the page as the tag of the view so
            // we don't have to re-get it on click events.
            view.setTag(page);

            updatePageView(view);
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not selectable; only the field buttons inside them respond.
            return false;
        }
    }
}
