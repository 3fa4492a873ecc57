/*
 * Shows one stored run on a map. onCreate starts a loader for the run id in the arguments, and
 * onLoadFinished keeps the track-point cursor and calls updateUI. updateUI walks the cursor once
 * to build a polyline and a bounding box. On the way it drops a green start marker, an orange
 * marker where each lap ends and a red end marker, then fits the camera to the route. updateUI
 * draws only when both the map, taken in onCreateView, and the cursor are present.
 */
package com.evvenia;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class RunMapFragment extends MapFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "RunMapFragment";
	
	private static final int LOAD_TRACKPOINTS = 0;
	private static final String ARG_RUN_ID = "RUN_ID";
	/**
	 * Read from settings at the start of updateUI; getLapTitleSuffix and getSnippet format with
	 * it, so it must be set before they run.
	 */
	private boolean mMetric;
	
	private GoogleMap mGoogleMap;
	private RunDatabaseHelper.TrackPointCursor mTrackPointCursor;

	/**
	 * The run id travels in the argument bundle, which onCreate also hands to the loader, so
	 * onCreateLoader reads the same key.
	 */
	public static RunMapFragment newInstance(long runId) {
		Bundle args = new Bundle();
		args.putLong(ARG_RUN_ID, runId);
		RunMapFragment rf = new RunMapFragment();
		rf.setArguments(args);
		return rf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			// A missing id reads as -1, and then no loader starts and the map stays empty.
			long runId = args.getLong(ARG_RUN_ID, -1);
			if (runId != -1) {
				LoaderManager lm = getLoaderManager();
				lm.initLoader(LOAD_TRACKPOINTS, args, this);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, parent, savedInstanceState);
		
		// If this is null, updateUI returns early and nothing is drawn.
		mGoogleMap = getMap();
		
		return v;
	}
	
	private void updateUI() {
		if (mGoogleMap == null || mTrackPointCursor == null) {
			return;
		}
		
		SharedPreferences prefs = SettingsActivity.getSharedPreferences(getActivity());
		mMetric = prefs.getBoolean(SettingsActivity.PREF_METRIC, false);
				
		Resources r = getResources();
		
		PolylineOptions line = new PolylineOptions();

		LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
		TrackPoint lapFirstTp = null;
		TrackPoint prevTp = null;

		// The cursor is moved forward right after each point is read, so the isAfterLast check
		// below tells whether the current point was the final one.
		mTrackPointCursor.moveToFirst();
		while (!mTrackPointCursor.isAfterLast()) {
			TrackPoint tp = mTrackPointCursor.getTrackPoint();
			Location loc = tp.getLocation();
			
			LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
			line.add(latLng);
			latLngBuilder.include(latLng);

			mTrackPointCursor.moveToNext();

			// With a single point only this branch runs, so no end marker appears; the last-point
			// test comes before the lap test, so a lap change on the final point gets only the end
			// marker.
			if (prevTp == null) { // First location
				lapFirstTp = tp;
				// Draw the beginning of the route
				MarkerOptions startMarkerOptions = new MarkerOptions()
					.position(latLng)
					.title(r.getString(R.string.start))
					.icon(BitmapDescriptorFactory.defaultMarker(
							BitmapDescriptorFactory.HUE_GREEN));
				mGoogleMap.addMarker(startMarkerOptions);
			} else if (mTrackPointCursor.isAfterLast()) { // Last Location
				// Draw the end of the route
				MarkerOptions endMarkerOptions = new MarkerOptions()
					.position(latLng)
					.title(r.getString(R.string.end))
					.snippet(getSnippet(lapFirstTp, tp))
					.icon(BitmapDescriptorFactory.defaultMarker(
							BitmapDescriptorFactory.HUE_RED));	
				// The end snippet spans from the first point of the current lap to the final
				// point, so with several laps it covers only the last lap.
				mGoogleMap.addMarker(endMarkerOptions);
			} else if (tp.getLapNumber() != prevTp.getLapNumber()) { // end of a lap
				// Draw the end of a lap
				MarkerOptions lapEndMarkerOptions = new MarkerOptions()
					.position(latLng)
					.title(r.getString(R.string.lap) + " " + getLapTitleSuffix(lapFirstTp, prevTp))
					.snippet(getSnippet(lapFirstTp, prevTp))
					.icon(BitmapDescriptorFactory.defaultMarker(
								BitmapDescriptorFactory.HUE_ORANGE));
				// The lap marker sits on the first point of the new lap, but its title and snippet
				// describe the finished lap from lapFirstTp to prevTp; for lap numbers 1,1,2,2 the
				// marker goes on the third point and is labelled with lap 1.
				mGoogleMap.addMarker(lapEndMarkerOptions);
				// Stats for the new lap are measured from this point.
				lapFirstTp = tp;
			}
			
			prevTp = tp;
		}
		
		// prevTp is null only when the cursor had no rows; skipping then matters because
		// LatLngBounds.Builder.build needs at least one included point.
		if (prevTp != null) {
			mGoogleMap.addPolyline(line);
		
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			LatLngBounds latLngBounds = latLngBuilder.build();
			Point point = new Point();
			display.getSize(point);
			// Fits the bounds to the full display size, not the map view size, with 180 pixels of
			// padding; passing an explicit size lets this work before the map view has been laid
			// out.
			CameraUpdate movement = CameraUpdateFactory.newLatLngBounds(latLngBounds, point.x, point.y, 180);
			mGoogleMap.moveCamera(movement);
		}
	}
	
	
	/**
	 * Builds a RunInfo over the lap's first and last points and formats the lap number, the lap
	 * distance with its units, a slash and the lap duration; lap 3 gives "3: " followed by those
	 * values as DataField renders them.
	 */
	private String getLapTitleSuffix(TrackPoint lapFirstTp, TrackPoint lapLastTp) {
		RunInfo ri = new RunInfo(lapFirstTp, lapLastTp);
		DataField lapDistance = new DataField(DataField.FIELD_LAP_DISTANCE, mMetric);
		DataField lapDuration = new DataField(DataField.FIELD_LAP_DURATION, mMetric);
		
		return String.format("%d: %s %s / %s", lapLastTp.getLapNumber(), 
				lapDistance.getDisplayValue(ri), lapDistance.getUnits(), lapDuration.getDisplayValue(ri));
	}
	
	/**
	 * Same pattern for marker snippets, but with the run-level distance and duration fields over
	 * the given span.
	 */
	private String getSnippet(TrackPoint lapFirstTp, TrackPoint lapLastTp) {
		RunInfo ri = new RunInfo(lapFirstTp, lapLastTp);
		DataField duration = new DataField(DataField.FIELD_DURATION, mMetric);
		DataField distance = new DataField(DataField.FIELD_DISTANCE, mMetric);
		
		return String.format("%s %s / %s",
				distance.getDisplayValue(ri),
				distance.getUnits(), 
				duration.getDisplayValue(ri));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Same -1 default as onCreate, which starts the loader only when an id is present.
		long runId = args.getLong(ARG_RUN_ID, -1);
		return new TrackPointListCursorLoader(getActivity(), runId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cast requires the loader to deliver a TrackPointCursor, since updateUI needs
		// getTrackPoint; any other cursor type throws ClassCastException here.
		mTrackPointCursor = (RunDatabaseHelper.TrackPointCursor) cursor;
		updateUI();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing the field makes updateUI return early until a new cursor arrives.
		mTrackPointCursor.close();
		mTrackPointCursor = null;
	}
}
