/*
 * Hosts a RunListFragment as the activity's only fragment.
 */
package com.evvenia;

import android.app.Fragment;

public class RunListActivity extends SingleFragmentActivity {
  
  @Override
  protected Fragment createFragment() {
    return new RunListFragment();
  }
  
}
