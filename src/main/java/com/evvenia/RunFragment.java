/*
 * Runs the live timer screen. The Start/Pause, Lap and Reset buttons call the shared RunManager,
 * and a loader fills a list of data pages from the database, each page showing three title and
 * value rows. RunDataReceiver callbacks update the cached mRunInfo and redraw the button, the
 * action bar and the visible page rows. The receiver is registered in onStart and unregistered in
 * onStop. onResume rereads the unit preference and the current run info, because broadcasts sent
 * while the fragment was stopped were never received. Location updates start on create and on
 * resume, and onStop asks for a delayed stop only when no run is being tracked.
 */
package com.evvenia;

import android.app.ActionBar;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class RunFragment extends ListFragment 
  implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = "RunFragment";
  /**
   * The same loader id is used by initLoader and restartLoader, so refresh replaces this loader
   * instead of adding a second one.
   */
  private static final int PAGES_LOADER = 0;
  
  private SharedPreferences mPrefs;
  private RunManager mRunManager;
  /**
   * Unit choice read in onResume and passed to every page in updatePageView.
   */
  private boolean mMetric;
  private Button mStartButton, mLapButton, mResetButton;
  
  /**
   * Every callback calls updateUI so the button and action-bar colours follow RunManager. Only new
   * track points and reset also replace mRunInfo and redraw the page rows.
   */
  private RunDataReceiver mDataReceiver = new RunDataReceiver() {
    @Override
    protected void onNewTrackPoint(Context context, RunInfo runInfo) {
      mRunInfo = runInfo;
      updateUI();
      updateDisplayFields();
    }
    
    @Override
    protected void onLapComplete(Context context, long runId, long lapNumber) {
      updateUI();
      Toast.makeText(context, "Lap Complete", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onRunStarted(Context context, long runId, long lapNumber) {
      updateUI();
      // The toast depends on whether RunManager already has a fix when the run starts; the waiting
      // message is shown longer.
      if (mRunManager.hasGPSFix()) {
        Toast.makeText(context, "Timer Started", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(context, "Timer Started - Waiting for GPS Signal", 
          Toast.LENGTH_LONG).show();
      }
    }
    
    @Override
    protected void onRunPaused(Context context, long runId, long lapNumber) {
      updateUI();
      Toast.makeText(context, "Timer Paused", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onRunResumed(Context context, long runId, long lapNumber) {
      updateUI();
      Toast.makeText(context, "Timer Resumed", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onRunReset(Context context) {
      // Reset swaps in an empty RunInfo, so every getter returns 0 before the rows are redrawn.
      mRunInfo = RunInfo.empty();
      updateUI();
      updateDisplayFields();
      Toast.makeText(context, "Timer Reset", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onAcquiredGPSFix(Context context) {
      updateUI();
      Toast.makeText(context, "GPS Signal Acquired", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onLostGPSFix(Context context) {
      updateUI();
      Toast.makeText(context, "GPS Signal Lost", Toast.LENGTH_SHORT).show();
    }
  };
  
  /**
   * Latest run snapshot, shared by the receiver callbacks, onResume and updatePageView. It starts
   * empty so the pages show zeros.
   */
  private RunInfo mRunInfo = RunInfo.empty();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The retained instance keeps mRunInfo and the loader across configuration changes.
    setRetainInstance(true);
    
    mPrefs = SettingsActivity.getSharedPreferences(getActivity());
    mRunManager = RunManager.get(getActivity());
    mRunManager.startLocationUpdates();
    
    // When loading ends, onLoadFinished installs the adapter that creates the page rows.
    getLoaderManager().initLoader(PAGES_LOADER, null, this);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_run, container, false);

    mStartButton = (Button)v.findViewById(R.id.run_startButton);
    mStartButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // updateUI is called at once, so the label follows isTrackingRun without waiting for a
        // broadcast.
        mRunManager.togglePauseRun();
        updateUI();
      }
    });
    
    mLapButton = (Button)v.findViewById(R.id.run_lapButton);
    mLapButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mRunManager.nextLap();
        updateUI();
      }
    });
    
    mResetButton = (Button)v.findViewById(R.id.run_resetButton);
    mResetButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // No redraw here; onRunReset clears the info and updates the screen.
        mRunManager.resetRun();
      }
    });
    
    // Must come after the buttons are assigned, since updateUI sets their text and colour.
    updateUI();
    return v;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    mDataReceiver.register(getActivity());
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Defaults to false, so non-metric units unless the setting has been saved.
    mMetric = mPrefs.getBoolean(SettingsActivity.PREF_METRIC, false);
    mRunManager.startLocationUpdates();
    mRunInfo = mRunManager.getRunInfo();
    updateUI();
    updateDisplayFields();
  }
  
  @Override
  public void onStop() {
    // Paired with register in onStart; it unregisters through the same activity.
    getActivity().unregisterReceiver(mDataReceiver);
    // While a run is tracked, location updates keep running after the screen stops.
    if (!mRunManager.isTrackingRun()) {
      mRunManager.delayedStopLocationUpdates();
    }
    super.onStop();
  }
  
  public void refresh() {
    // The loader runs the page query again, and the rows are filled again from the current info.
    getLoaderManager().restartLoader(PAGES_LOADER, null, this);
    updateDisplayFields();
    updateUI();
  }
  
  /**
   * Only list rows currently attached are updated; other rows get their values when bindView runs.
   */
  private void updateDisplayFields() {
    ListView lv = getListView();
    int count = lv.getChildCount();
    for (int i = 0; i < count; i++) {
      View v = lv.getChildAt(i);
      updatePageView(v);
    }
  }
  
  /**
   * Tracking shows a red Pause button, otherwise a green Start; the action bar is black with a GPS
   * fix and red without.
   */
  private void updateUI() {
    boolean started = mRunManager.isTrackingRun();
    if (started) {
      mStartButton.setText(R.string.pause);
      mStartButton.setBackgroundColor(getResources().getColor(R.color.red));
    } else {
      mStartButton.setText(R.string.start);
      mStartButton.setBackgroundColor(getResources().getColor(R.color.green));
    }
    
    ActionBar bar = getActivity().getActionBar();
    if (mRunManager.hasGPSFix()) {
      bar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    } else {
      bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red)));
    }
  }
  
  /**
   * Copies the units and the run info into the row's DataPage, then fills rows 0 to 2 from it.
   */
  public void updatePageView(View v) {
    // the data page is stored as the view's tag
    DataPage page = (DataPage)v.getTag();
    // An untagged view has not been bound to a page yet, so it is logged and skipped.
    if (page == null) {
      Log.e(TAG, "updatePageView: page == null");
      return;
    }
    
    // set whether the display should show english or metric units
    page.setMetric(mMetric);
    page.setRunInfo(mRunInfo);
    
    // update the values in the table
    setUpField(v, page, R.id.fieldTitle1, R.id.fieldValue1, 0);
    setUpField(v, page, R.id.fieldTitle2, R.id.fieldValue2, 1);
    setUpField(v, page, R.id.fieldTitle3, R.id.fieldValue3, 2);
  }

  /**
   * Rows whose title or value view is not in the layout are skipped, not dereferenced.
   */
  private void setUpField(View v, DataPage page, int title, int value, int index) {
    // find the views for this row
    TextView titleView = (TextView)v.findViewById(title);
    TextView valueView = (TextView)v.findViewById(value);
    
    if (titleView != null) {
      titleView.setText(page.getTitleWithUnits(index));
    }
    
    if (valueView != null) {
      valueView.setText(page.getDisplayValue(index));
    }
    
  }
  
  /**
   * Fetches the page cursor through RunManager's queryDataPages. Being static, it holds no
   * reference to the fragment.
   */
  private static class DataPageCursorLoader extends SQLiteCursorLoader {
    
    public DataPageCursorLoader(Context context) {
      super(context);
    }
    
    @Override
    protected Cursor loadCursor() {
      return RunManager.get(getContext()).queryDataPages();
    }
    
  }
  
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new DataPageCursorLoader(getActivity());
  }

  /**
   * The cast requires the loader's cursor to be a DataPageCursor; each finished load installs a
   * new adapter.
   */
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    DataPageCursorAdapter adapter = new DataPageCursorAdapter(getActivity(), 
        (ProfileDatabaseHelper.DataPageCursor)cursor);
    setListAdapter(adapter);
  }

  /**
   * Dropping the adapter releases the cursor the loader is about to discard.
   */
  public void onLoaderReset(Loader<Cursor> loader) {
    setListAdapter(null);
  }
  
  private class DataPageCursorAdapter extends CursorAdapter {
    
    private ProfileDatabaseHelper.DataPageCursor mDataPageCursor;
    
    public DataPageCursorAdapter(Context context, 
        ProfileDatabaseHelper.DataPageCursor cursor) {
      // 0 = no auto-requery and no observer
      super(context, cursor, 0);
      mDataPageCursor = cursor;
    }
    
    @Override
    public boolean isEnabled(int position) {
      // Page rows only display data, so they cannot be selected or clicked.
      return false;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = 
        (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      return inflater.inflate(R.layout.layout_page, parent, false);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // CursorAdapter moves this same cursor to the row's position before bindView, so getDataPage
      // reads that row.
      DataPage page = mDataPageCursor.getDataPage();
      // The tag lets later broadcast refreshes find the page again in updatePageView.
      view.setTag(page);
      updatePageView(view);
    }
    
  }
  
}
