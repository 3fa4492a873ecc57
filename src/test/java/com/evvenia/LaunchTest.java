/*
 * Checks what a newly launched run screen shows before any run: the start button's label and the
 * three fields of the default profile's first data page, with imperial units and zero values. text
 * is shared with the other tests to read the text of a TextView inside a row.
 */
package com.evvenia;

import static com.evvenia.TestSupport.launch;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Runs the same shared reset as the other tests before the screen is launched.
        TestSupport.reset();
    }

    @Test
    public void launchShowsStartButtonAndDefaultProfilesFirstPage() {
        RunActivity activity = launch().get();

        Button start = (Button)activity.findViewById(R.id.run_startButton);
        assertEquals(activity.getString(R.string.start), start.getText().toString());

        ListView pages = (ListView)activity.findViewById(android.R.id.list);
        View page = pages.getChildAt(0);
        assertEquals("Time", text(page, R.id.fieldTitle1));
        assertEquals("00:00", text(page, R.id.fieldValue1));
        assertEquals("Avg Pace (/mi)", text(page, R.id.fieldTitle2));
        // Pace and time use different zero forms, 0:00 and 00:00, and distance shows two decimals.
        assertEquals("0:00", text(page, R.id.fieldValue2));
        assertEquals("Distance (mi)", text(page, R.id.fieldTitle3));
        assertEquals("0.00", text(page, R.id.fieldValue3));
    }

    static String text(View parent, int id) {
        return ((TextView)parent.findViewById(id)).getText().toString();
    }
}
