/*
 * Shows a RunMapFragment for the run whose id comes in EXTRA_RUN_ID. Without that extra, a
 * RunMapFragment is created with no run id.
 */
package com.evvenia;

import android.app.Fragment;
import android.content.Intent;

public class RunDetailActivity extends SingleFragmentActivity {
    public static final String EXTRA_RUN_ID =
            "com.evvenia.run_id";

    @Override
    protected Fragment createFragment() {
        Intent i = getIntent();
        long runId = i.getLongExtra(EXTRA_RUN_ID, -1);
        if (runId != -1) {
            return RunMapFragment.newInstance(runId);
        }
        else {
            return new RunMapFragment();
        }
    }
}
