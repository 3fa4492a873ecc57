/*
 * Exports one run, given by the run id extra, to a TCX XML file under a public external storage
 * directory. onHandleIntent checks that storage is mounted, loads the run through RunManager and
 * names the file after the run's start time. writeTCXFile then writes the activity header, then
 * for each lap from 1 to the lap count a lap header, that lap's track points and closing tags,
 * then the closing activity tags. Distances and durations are divided by 1000 to give the metres
 * and seconds the format uses.
 */
package com.evvenia;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TCXExportService extends IntentService {

	public static final String PARAM_RUN_ID = "TCXExportService.runId";
	private static final String TAG = "TCXExportService";

	/**
	 * Writes a literal ".000Z", so milliseconds are dropped and the Z is correct only because the
	 * constructor sets UTC on this shared instance.
	 */
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
	/**
	 * Uses the device's default time zone, so file names show the local start time.
	 */
	private static final SimpleDateFormat sFilenameDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	public TCXExportService() {
		super(TAG);
		sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		long runId = intent.getLongExtra(PARAM_RUN_ID, -1);
		if (runId == -1) {
			Log.e(TAG, "Received intent with no runId extra");
		}
		
		// Only a mounted state counts as writable; in any other state nothing is exported.
		if (!isExternalStorageWritable()) {
			Log.e(TAG, "External storage is not writable");
			return;
		}

		RunManager runManager = RunManager.get(this);
		Run run = runManager.getRun(runId);
		if (run == null) {
			Log.e(TAG, "Run is null");
			return;
		}

		File file = getTCXStorageFile(run);
		try {
			writeTCXFile(file, run);
		} catch (IOException e) {
			// The writer has already been closed by writeTCXFile's finally block; the error is
			// only logged.
			Log.e(TAG, "IOException writting TCX");
			return;
		}
		
		Log.d(TAG, "Completed TCX export for runId " + String.valueOf(runId));
	}

	private void writeTCXFile(File file, Run run) throws IOException {
		RunManager runManager = RunManager.get(this);
		
		BufferedWriter bw = null;
		try {
			// Open or create the file, overwrite any existing contents
			bw = new BufferedWriter(new FileWriter(file));
		
			writeTCXActivityHeader(bw, run);

			long lapCount = 
					runManager.getLapCount(run.getId());
			// Lap numbers are 1-based and inclusive: a lap count of 3 writes laps 1, 2 and 3, each
			// from its own queried cursor.
			for (int i = 1; i < lapCount + 1; i++) {
				RunInfo  runInfo = runManager.getLapInfo(run.getId(), i);
			
				writeTCXLapHeader(bw, runInfo);
				writeTCXTrackPoints(bw, runManager.getDatabaseHelper()
						.queryAllTrackPointsForLap(run.getId(), i));
				closeTCXLapHeader(bw, runInfo);
			}
			
			Log.i(TAG, "laps count: " + String.valueOf(lapCount));
			
			
			closeTCXActivityHeader(bw, run);
		} finally {			
			// Close the file
			if (bw != null) {
				// Runs even when a write fails, so the file handle is released before the
				// IOException reaches onHandleIntent.
				bw.close();
			}
		}
	}

	private void writeTCXActivityHeader(BufferedWriter bw, Run run) throws IOException {
		String header = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<TrainingCenterDatabase " +
				"xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" " +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 " +
				"http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">\n" +
				"<Activities>\n" + 
				"  <Activity Sport=\"Running\">\n" +
				"    <Id>%s</Id>\n",
				sDateFormat.format(run.getStartDate()));
		
		bw.write(header);
	}

	private void closeTCXActivityHeader(BufferedWriter bw, Run run) throws IOException {
		String header = "  </Activity>\n" +
				"</Activities>\n" +
				"</TrainingCenterDatabase>\n";
		
		bw.write(header);
	}
	
	private void writeTCXLapHeader(BufferedWriter bw, RunInfo lap) throws IOException {
		// Locale.US keeps a dot as the decimal separator whatever the device locale; %f prints six
		// decimals, so a lap duration of 95,500 gives 95.500000.
		String header = String.format(Locale.US, "    <Lap StartTime=\"%s\">\n" +
				"      <TotalTimeSeconds>%f</TotalTimeSeconds>\n" + 
				"      <DistanceMeters>%f</DistanceMeters>\n" + 
				"      <MaximumSpeed>%f</MaximumSpeed>\n" + 
				"      <Intensity>Active</Intensity>\n" +  
				"      <TriggerMethod>Manual</TriggerMethod>\n" +
				"      <Track>\n",
				sDateFormat.format(lap.getStartDate()),
				(float)lap.getLapDuration() / 1000.0,
				(float)lap.getLapDistance() / 1000.0,
				0.0);
				
		bw.write(header);
	}

	private void closeTCXLapHeader(BufferedWriter bw, RunInfo lap) throws IOException {
		bw.write("      </Track>\n    </Lap>\n");
	}

	private void writeTCXTrackPoints(BufferedWriter bw, RunDatabaseHelper.TrackPointCursor cursor) throws IOException {
		String trackPointFormatString = 
				"        <Trackpoint>\n" +
				"          <Time>%s</Time>\n" +
				"          <Position>\n" +
				"              <LatitudeDegrees>%f</LatitudeDegrees>\n" +
				"              <LongitudeDegrees>%f</LongitudeDegrees>\n" +
				"          </Position>\n" +
				"          <AltitudeMeters>%f</AltitudeMeters>\n" +
				"          <DistanceMeters>%f</DistanceMeters>\n" +
				"          <Extensions>\n" +
				"              <TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">\n" +
				"                  <Speed>%f</Speed>\n" +
				"              </TPX>\n" +
				"          </Extensions>\n" +
				"        </Trackpoint>\n";

		// The finally block closes each per-lap cursor even when a write fails.
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TrackPoint tp = cursor.getTrackPoint();
				Location loc = tp.getLocation();

				String trackPointString = 
						String.format(Locale.US, trackPointFormatString,
								(sDateFormat.format(loc.getTime())),
								loc.getLatitude(),
								loc.getLongitude(),
								loc.getAltitude(), 
								(float) tp.getTotalDistance() / 1000.0,
								loc.getSpeed());
				bw.write(trackPointString);

				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
	}

	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		
		return false;
	}
	
	private File getTCXStorageFile(Run run) {
		File dir = new File(
				Environment.getExternalStoragePublicDirectory("Pebble Runner"),
				"TCX Exports");
		if (!dir.mkdirs()) {
			// mkdirs also fails when the directory already exists
		}
		
		if (dir != null) {
			// The name is the start time in the filename pattern followed by ".tcx".
			return new File(dir, sFilenameDateFormat.format(run.getStartDate()) + ".tcx");
		} else {
			return null;
		}
	}
}
