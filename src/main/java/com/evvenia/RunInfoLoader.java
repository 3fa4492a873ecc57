/*
 * Loader that fetches the RunInfo for the run id given at construction from RunManager.
 */
package com.evvenia;

import android.content.Context;

public class RunInfoLoader extends DataLoader<RunInfo> {

  private long mRunId;
  
  public RunInfoLoader(Context context, long runId) {
    super(context);
    mRunId = runId;
  }
  
  @Override
  public RunInfo loadInBackground() {
    return RunManager.get(getContext()).getRunInfo(mRunId);
  }

}
