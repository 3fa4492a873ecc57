/*
 * Tests the run history, deletion, TCX export and run map under Robolectric, recording runs
 * through the run screen's buttons with simulated fixes and clock advances. recordRun builds each
 * run from fixed positions and times, so distances and durations are known in advance; openHistory
 * reaches RunListActivity through the run screen's menu, and chooseFromContextMenu picks a
 * context-menu item by id. The export tests find the written .tcx file by walking external
 * storage, and the map tests read back the polylines, markers and camera moves from the detail
 * screen's GoogleMap.
 */
package com.evvenia;

import static com.evvenia.TestSupport.advance;
import static com.evvenia.TestSupport.app;
import static com.evvenia.TestSupport.click;
import static com.evvenia.TestSupport.fix;
import static com.evvenia.TestSupport.idle;
import static com.evvenia.TestSupport.launch;
import static com.evvenia.TestSupport.reset;
import static com.evvenia.TestSupport.startedService;
import static com.evvenia.TestSupport.trackPoints;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private RunActivity mRunActivity;

    @Before
    public void setUp() throws Exception {
        reset();
        // Each test starts from the shared reset and a newly launched run screen.
        mRunActivity = launch().get();
    }

    /**
     * Records a run of the given laps, each ending with a fix about 111 m north after 65 s, and
     * completes it; returns its id.
     */
    private long recordRun(int laps) {
        // The run id is read from RunManager after the start and the first fix, at latitude
        // 45.000.
        click(mRunActivity, R.id.run_startButton);
        fix(45.000, 7.0, 100);
        long runId = RunManager.get(mRunActivity).getRun().getId();
        // Lap n ends with a fix at 45.000 + 0.001n after another 65 s, and the lap button is
        // pressed before each lap but the first; for two laps the fixes are 45.000, 45.001 and
        // 45.002 over 130 s.
        for (int lap = 1; lap <= laps; lap++) {
            if (lap > 1) {
                click(mRunActivity, R.id.run_lapButton);
            }
            advance(65000);
            fix(45.000 + 0.001 * lap, 7.0, 100);
        }
        click(mRunActivity, R.id.run_resetButton);
        return runId;
    }


    /** Opens the history from the run screen's menu. */
    private RunListActivity openHistory() {
        shadowOf(mRunActivity).clickMenuItem(R.id.menu_item_activity_history);
        Intent intent = shadowOf(mRunActivity).getNextStartedActivity();
        // Fails if the menu item opened anything but the history screen.
        assertEquals(RunListActivity.class.getName(), intent.getComponent().getClassName());
        RunListActivity history = Robolectric.buildActivity(RunListActivity.class, intent).setup().get();
        // Idling lets the loader's background query finish and the list fill before rows are read.
        idle();
        return history;
    }

    private static ListView list(RunListActivity history) {
        return (ListView)history.findViewById(android.R.id.list);
    }

    /** Long-presses a row and chooses an item of the context menu that appears. */
    private static void chooseFromContextMenu(ListView list, int position, int itemId) {
        // The context menu appears as the latest AlertDialog, whose list items are MenuItems;
        // items are matched by id, so their order does not matter.
        list.getChildAt(position).performLongClick();
        idle();
        ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem)items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no item of the menu has the requested id.
        throw new AssertionError("no such item in the context menu");
    }

    @Test
    public void historyListsCompletedRunsNewestFirstAndOpensOnesMap() {
        // The history has no rows before any run is recorded.
        assertEquals(0, list(openHistory()).getCount());

        long first = recordRun(1);
        long second = recordRun(1);
        RunListActivity history = openHistory();
        ListView list = list(history);

        assertEquals(2, list.getCount());
        // Newest first: the run recorded second is at position 0, and item ids are run ids.
        assertEquals(second, list.getItemIdAtPosition(0));
        assertEquals(first, list.getItemIdAtPosition(1));
        View row = list.getChildAt(0);
        assertTrue(LaunchTest.text(row, R.id.run_list_item_dateTextView).length() > 0);
        // 0.001 degree of latitude is about 111 m, 0.07 mi; 65 s of running
        assertEquals("0.07 mi", LaunchTest.text(row, R.id.run_list_item_distanceTextView));
        // The 65000 ms advance of one lap shows as 01:05.
        assertEquals("01:05", LaunchTest.text(row, R.id.run_list_item_durationTextView));

        // The id passed as the third argument becomes the run id extra of the detail intent.
        list.performItemClick(row, 0, second);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(RunDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(second, detail.getLongExtra(RunDetailActivity.EXTRA_RUN_ID, -1));
    }

    @Test
    public void deletingARunRemovesItAndItsTrackpoints() {
        long kept = recordRun(1);
        long deleted = recordRun(1);
        ListView list = list(openHistory());

        // Deletes the newest run at position 0; list is the same view, so its count reflects the
        // restarted loader.
        chooseFromContextMenu(list, 0, R.id.menu_item_delete_run);

        assertEquals(1, list.getCount());
        assertEquals(kept, list.getItemIdAtPosition(0));
        RunManager runManager = RunManager.get(mRunActivity);
        // Both the run and its trackpoints are gone from the database, not just the row from the
        // list.
        assertEquals(null, runManager.getRun(deleted));
        RunDatabaseHelper.TrackPointCursor points =
            runManager.getDatabaseHelper().queryAllTrackPointsForRun(deleted);
        assertEquals(0, points.getCount());
        // The cursor is closed by the test since no loader owns it.
        points.close();
    }

    /** Exports the newest run from the history's context menu; returns the written file. */
    private String exportNewestRun(long runId) throws Exception {
        // The shadow reports external storage as mounted so the export can write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseFromContextMenu(list(openHistory()), 0, R.id.menu_item_export_tcx);

        // The history only starts the service; the test then builds it and runs the intent itself.
        Intent export = startedService(TCXExportService.class);
        assertEquals(runId, export.getLongExtra(TCXExportService.PARAM_RUN_ID, -1));
        // handleIntent runs the export synchronously on the test thread, so the file exists once
        // it returns.
        Robolectric.buildIntentService(TCXExportService.class, export).create().handleIntent();

        List<Path> files;
        // Walks the whole public external storage tree; exactly one .tcx file must be found, so
        // each test exports once.
        try (Stream<Path> all = Files.walk(
                Environment.getExternalStoragePublicDirectory("").toPath())) {
            files = all.filter(f -> f.toString().endsWith(".tcx")).collect(Collectors.toList());
        }
        assertEquals(1, files.size());
        return new String(Files.readAllBytes(files.get(0)), StandardCharsets.UTF_8);
    }

    @Test
    public void exportWritesTheRunsLapsAndTrackpointsAsTcx() throws Exception {
        long runId = recordRun(2);
        String tcx = exportNewestRun(runId);
        assertTrue(tcx.startsWith("<?xml"));
        assertTrue(tcx.trim().endsWith("</TrainingCenterDatabase>"));
        // Splitting gives one more piece than there are matches, hence the minus one; two recorded
        // laps give two Lap elements.
        assertEquals(2, tcx.split("<Lap ").length - 1);
        List<TrackPoint> points = trackPoints(runId);
        // Every stored trackpoint appears as one Trackpoint element.
        assertEquals(points.size(), tcx.split("<Trackpoint>").length - 1);
        TrackPoint last = points.get(points.size() - 1);
        // The last trackpoint's total distance divided by 1000, formatted with %f in the US locale
        // to six decimals, must appear directly before the Extensions block with this newline and
        // indentation.
        assertTrue(tcx.contains(String.format(Locale.US, "<DistanceMeters>%f</DistanceMeters>\n          <Extensions>",
            last.getTotalDistance() / 1000.0)));
    }

    @Test
    public void exportWritesDecimalPointsWhereTheLocaleUsesCommas() throws Exception {
        long runId = recordRun(1);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so the default is switched and restored
        // in finally to keep other tests unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            String tcx = exportNewestRun(runId);
            // The first fix's latitude 45.000, written with a point and six decimals.
            assertTrue(tcx.contains("<LatitudeDegrees>45.000000</LatitudeDegrees>"));
            // No element text may be a comma-decimal number such as >45,000000<.
            assertFalse(tcx.matches("(?s).*>-?[0-9]+,[0-9]+<.*"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static GoogleMap map(Intent intent) {
        // Setting up the detail screen with the given intent and idling lets the map be drawn
        // before it is read.
        RunDetailActivity detail = Robolectric.buildActivity(RunDetailActivity.class, intent).setup().get();
        idle();
        return ((MapFragment)detail.getFragmentManager()
            .findFragmentById(R.id.fragmentContainer)).getMap();
    }

    @Test
    public void runMapDrawsTheRouteWithStartLapAndEndMarkers() {
        long runId = recordRun(2);
        RunListActivity history = openHistory();
        // Opens the newest run, the two-lap run just recorded.
        list(history).performItemClick(list(history).getChildAt(0), 0, runId);
        GoogleMap map = map(shadowOf(history).getNextStartedActivity());

        List<TrackPoint> points = trackPoints(runId);
        assertEquals(1, map.getPolylines().size());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // One polyline with a point per trackpoint, in the order they were recorded.
        assertEquals(points.size(), line.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(points.get(i).getLocation().getLatitude(), line.get(i).latitude, 0);
        }

        List<MarkerOptions> markers = map.getMarkers();
        // Two laps give three markers: start, one lap marker and end.
        assertEquals(3, markers.size());
        MarkerOptions start = markers.get(0);
        assertEquals("Start", start.getTitle());
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, start.getIcon().hue, 0);
        assertEquals(line.get(0).latitude, start.getPosition().latitude, 0);
        // On the first point of lap 2, with the figures of lap 1
        MarkerOptions lapEnd = markers.get(1);
        // Lap 1 covered one 0.001-degree step, 0.07 mi, in 65 s.
        assertEquals("Lap 1: 0.07 mi / 01:05", lapEnd.getTitle());
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, lapEnd.getIcon().hue, 0);
        // The marker's point belongs to lap 2 and the point before it to lap 1, so it sits on the
        // lap boundary.
        assertEquals(2, points.get(line.indexOf(lapEnd.getPosition())).getLapNumber());
        assertEquals(1, points.get(line.indexOf(lapEnd.getPosition()) - 1).getLapNumber());
        MarkerOptions end = markers.get(2);
        assertEquals("End", end.getTitle());
        // The whole run is two steps, 0.14 mi, and 130 s, shown as 02:10.
        assertEquals("0.14 mi / 02:10", end.getSnippet());
        assertEquals(BitmapDescriptorFactory.HUE_RED, end.getIcon().hue, 0);
        assertEquals(line.get(line.size() - 1), end.getPosition());

        // The camera moves once, to bounds from the start latitude 45.0 to the end's latitude;
        // every fix used longitude 7.0, so only a tiny tolerance is allowed there.
        assertEquals(1, map.getCameraMoves().size());
        LatLngBounds bounds = map.getCameraMoves().get(0).bounds;
        assertEquals(45.0, bounds.southwest.latitude, 0);
        assertEquals(end.getPosition().latitude, bounds.northeast.latitude, 0);
        assertEquals(7.0, bounds.northeast.longitude, 1e-9);
    }

    @Test
    public void runMapWithoutARunIdDrawsNothing() {
        // An intent without the run id extra leaves the map empty and the camera unmoved.
        GoogleMap map = map(new Intent(app(), RunDetailActivity.class));
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolylines().isEmpty());
        assertTrue(map.getCameraMoves().isEmpty());
    }
}
