/*
 * Runs a scheduled fstrim as a job: it marks FstrimScheduler active, trims on a worker thread
 * while logging to the fstrim log file, then calls jobFinished without asking for a reschedule.
 * Returning true from onStartJob keeps the job alive until that call, and returning true from
 * onStopJob asks for a retry if the system stops it early.
 */
package com.jalbelio.hebfpro.service.fstrim;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.jalbelio.hebfpro.util.AppConstants;
import com.jalbelio.hebfpro.util.FstrimScheduler;
import com.jalbelio.hebfpro.util.Logger;

public class FstrimJobService extends JobService {

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        FstrimScheduler.setActive(true, this);
        new Thread(() -> {
            Logger.logInfo("Executing scheduled fstrim…", FstrimJobService.this);
            FstrimScheduler.runFstrim(
                    AppConstants.AppPaths.getFstrimLogFile(FstrimJobService.this),
                    "scheduled",
                    FstrimJobService.this);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
