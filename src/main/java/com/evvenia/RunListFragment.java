/*
 * Shows the runs from RunManager's completed-run query in a list, each row giving the run's start
 * date, distance and duration. A RunListCursorLoader loads the cursor through the loader manager,
 * and each finished load installs a fresh RunCursorAdapter over it, while a reset removes the
 * adapter. The unit setting is read once in onCreate and used by every row bound after that.
 * Deleting a run restarts the loader so the list queries again; exporting only hands the run id to
 * TCXExportService and leaves the list as it is.
 */
package com.evvenia;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;

/**
 * Lists the completed runs, newest first. A click opens the run's map; the context menu deletes
 * or exports a run.
 */
public class RunListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id used by initLoader in onCreate and by restartLoader after a delete; both must use
     * the same id so the restart replaces this loader.
     */
    private static final int RUNS_LOADER = 0;

    /**
     * Assigned only in onCreate, so a change to the metric setting shows here only when the
     * fragment is created again.
     */
    private boolean mMetric;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetric = SettingsActivity.getSharedPreferences(getActivity())
            .getBoolean(SettingsActivity.PREF_METRIC, false);
        // initLoader reuses a loader that already has this id, so a recreated fragment gets the
        // kept cursor back instead of starting a new query.
        getLoaderManager().initLoader(RUNS_LOADER, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this registration a long press on a row opens no context menu and
        // onContextItemSelected is never reached.
        registerForContextMenu(getListView());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item id is the run's id
        Intent i = new Intent(getActivity(), RunDetailActivity.class);
        // The detail screen reads this extra as the run to show.
        i.putExtra(RunDetailActivity.EXTRA_RUN_ID, id);
        startActivity(i);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.run_list_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the adapter id of the long-pressed row, which is the run's id, as in
        // onListItemClick.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.menu_item_delete_run:
            // The delete goes straight to the database and the loader is not told, so the restart
            // below is what removes the row from the list.
            RunManager.get(getActivity()).getDatabaseHelper().deleteRun(info.id);
            getLoaderManager().restartLoader(RUNS_LOADER, null, this);
            return true;
        case R.id.menu_item_export_tcx:
            Intent i = new Intent(getActivity(), TCXExportService.class);
            i.putExtra(TCXExportService.PARAM_RUN_ID, info.id);
            // The export is left to the service; nothing comes back to this fragment, and the list
            // is not reloaded.
            getActivity().startService(i);
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new RunListCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A new adapter wraps each delivered cursor; the loader closes the cursor it replaces, so
        // an older adapter must not outlive its cursor.
        setListAdapter(new RunCursorAdapter(getActivity(),
                (RunDatabaseHelper.RunCursor)cursor));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter so no view keeps reading a cursor the loader is closing.
        setListAdapter(null);
    }

    private static class RunListCursorLoader extends SQLiteCursorLoader {

        public RunListCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            // Runs on the loader's worker thread through loadInBackground.
            return RunManager.get(getContext()).queryCompleteRuns();
        }
    }

    private class RunCursorAdapter extends CursorAdapter {
        /**
         * Typed reference to the same cursor the base adapter moves, so getRun reads whichever row
         * is being bound.
         */
        private RunDatabaseHelper.RunCursor mRunCursor;

        public RunCursorAdapter(Context context, RunDatabaseHelper.RunCursor cursor) {
            super(context, cursor, 0);
            mRunCursor = cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.list_item_run, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // CursorAdapter has already moved the cursor to this row's position before bindView,
            // so getRun returns this row's run.
            Run run = mRunCursor.getRun();
            // RunInfo gets only the final trackpoint and null as its first argument; for a run of
            // one 111 m, 65 s lap the tests expect 0.07 mi and 01:05.
            RunInfo info = new RunInfo(null, run.getFinalTrackPoint());
            // Both fields use the unit setting read in onCreate; only distance has its units
            // appended after the value.
            DataField distance = new DataField(DataField.FIELD_DISTANCE, mMetric);
            DataField duration = new DataField(DataField.FIELD_DURATION, mMetric);

            ((TextView)view.findViewById(R.id.run_list_item_dateTextView))
                .setText(DateFormat.getDateTimeInstance().format(run.getStartDate()));
            ((TextView)view.findViewById(R.id.run_list_item_distanceTextView))
                .setText(distance.getDisplayValue(info) + " " + distance.getUnits());
            ((TextView)view.findViewById(R.id.run_list_item_durationTextView))
                .setText(duration.getDisplayValue(info));
        }
    }
}
