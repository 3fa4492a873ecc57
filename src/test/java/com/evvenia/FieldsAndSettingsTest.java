/*
 * Drives the run screen's menu under Robolectric to check that choices made on the field-editing
 * and settings screens reach the run screen once it is back in front. Each test launches a new run
 * screen after TestSupport.reset. open pauses the run screen, sets up the started screen and then
 * stops the run screen; returnFrom destroys that screen, delivers a cancelled result and restarts
 * and resumes the run screen, as Android would. The field titles shown, RunManager's data pages,
 * PebbleManager's current page and RunManager's stored preferences are then compared with what was
 * picked.
 */
package com.evvenia;

import static com.evvenia.TestSupport.app;
import static com.evvenia.TestSupport.click;
import static com.evvenia.TestSupport.idle;
import static com.evvenia.TestSupport.launch;
import static com.evvenia.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evvenia.pebble.PebbleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FieldsAndSettingsTest {
    private ActivityController<RunActivity> mRunController;
    private RunActivity mRunActivity;

    @Before
    public void setUp() throws Exception {
        reset();
        mRunController = launch();
        mRunActivity = mRunController.get();
    }

    /** Opens the screen of a menu item of the run screen, which waits for its result. */
    private <T extends Activity> ActivityController<T> open(int menuItem, Class<T> cls) {
        // Pausing before the menu click follows the device's order, where the screen being left
        // pauses before the next one starts.
        mRunController.pause();
        shadowOf(mRunActivity).clickMenuItem(menuItem);
        ShadowActivity.IntentForResult started = shadowOf(mRunActivity).getNextStartedActivityForResult();
        // Fails the test if the menu item started any screen other than the one expected.
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, started.intent).setup();
        // The run screen stops only after the new screen is set up, again in the device's order.
        mRunController.stop();
        idle();
        return screen;
    }

    /** Closes the screen and returns to the run screen as Android does. */
    private void returnFrom(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        // The result goes to the intent that started the screen, so the run screen gets its result
        // before it restarts.
        shadowOf(mRunActivity).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
        mRunController.restart().resume();
        idle();
    }

    private String firstTitleOnRunScreen() {
        ListView pages = (ListView)mRunActivity.findViewById(android.R.id.list);
        // Title of the first field on the run screen's first data page.
        return LaunchTest.text(pages.getChildAt(0), R.id.fieldTitle1);
    }

    @Test
    public void chosenFieldIsStoredAndShownOnTheRunScreen() {
        ActivityController<EditProfileFieldsActivity> edit =
            open(R.id.menu_item_edit_fields, EditProfileFieldsActivity.class);
        EditProfileFieldsActivity activity = edit.get();
        ListView pages = (ListView)activity.findViewById(android.R.id.list);
        Button field = (Button)pages.getChildAt(0).findViewById(R.id.fieldButton1);
        // The default profile's first field is Time; the choice dialog opened below lists Altitude
        // at position 1.
        assertEquals("Time", field.getText().toString());

        field.performClick();
        idle();
        ListView choices = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Altitude", choices.getItemAtPosition(1));
        // Picks Altitude at position 1, passing the same value as the row id.
        choices.performItemClick(null, 1, 1);
        idle();

        field = (Button)pages.getChildAt(0).findViewById(R.id.fieldButton1);
        assertEquals("Altitude", field.getText().toString());
        // The choice is already stored in RunManager's data pages before Done is clicked.
        assertEquals("Altitude", RunManager.get(activity).getDataPages()[0].getTitle(0));

        click(activity, R.id.editProfileFieldsDoneButton);
        assertTrue(activity.isFinishing());
        returnFrom(edit);
        // The run screen appends units, feet with the default imperial setting, while
        // PebbleManager's page holds the bare title.
        assertEquals("Altitude (ft)", firstTitleOnRunScreen());
        assertEquals("Altitude", PebbleManager.get(app()).getCurrentPage().getTitle(0));
    }

    @Test
    public void settingsApplyOnReturnToTheRunScreen() {
        ActivityController<SettingsActivity> settings =
            open(R.id.menu_item_settings, SettingsActivity.class);
        ListView prefs = (ListView)settings.get().findViewById(android.R.id.list);
        // Metric, auto lap, auto lap distance
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        prefs.performItemClick(prefs.getChildAt(1), 1, 1);
        prefs.performItemClick(prefs.getChildAt(2), 2, 2);
        idle();
        // The third click opens the auto lap distance dialog, where 0.5 is entered and confirmed.
        Dialog distance = ShadowDialog.getLatestDialog();
        ((EditText)distance.findViewById(android.R.id.edit)).setText("0.5");
        ((AlertDialog)distance).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        returnFrom(settings);

        ListView pages = (ListView)mRunActivity.findViewById(android.R.id.list);
        // With metric now on, pace and distance titles use per-kilometre units instead of the
        // default /mi and mi.
        assertEquals("Avg Pace (/km)", LaunchTest.text(pages.getChildAt(0), R.id.fieldTitle2));
        assertEquals("Distance (km)", LaunchTest.text(pages.getChildAt(0), R.id.fieldTitle3));
        // The entered 0.5 is stored as 500000 in RunManager's preferences, 1,000,000 times the
        // entered value.
        assertEquals(500000, app().getSharedPreferences("RunManager", Context.MODE_PRIVATE)
            .getLong("RunManager.autoLapDistance", 0));
    }
}
