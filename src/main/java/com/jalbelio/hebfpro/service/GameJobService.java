/*
 * Runs a scheduled job that, on a worker thread, passes a fixed list of package names to
 * BatteryOptimizer.killBackgroundApps, then calls BatteryOptimizer.freeMemory, then reports the
 * job finished. QSTGame schedules this service with JobScheduler.
 */
package com.jalbelio.hebfpro.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.jalbelio.hebfpro.util.BatteryOptimizer;

public class GameJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // The array is final so the lambda below can capture it, and it is passed to
        // killBackgroundApps as is.
        final String[] appsToKill = {
                "com.gbwhatsapp", "com.facebook.orca", "com.facebook.katana", "com.android.stk",
                "com.zhiliaoapp.musically", "com.UCMobile.intl", "com.gbinsta.android", "com.instagram.android",
                "net.zedge.android", "br.com.muambator.android", "com.whatsapp", "com.samsung.svoice.sync",
                "com.samsung.android.svoice", "com.sec.android.widgetapp.samsungapps", "com.samsung.android.app.memo",
                "com.sec.android.service.health", "com.vlingo.midas", "com.android.email", "tv.peel.samsung.app",
                "com.sec.android.app.gamehub", "com.google.android.music", "com.google.android.apps.photos",
                "com.google.android.googlequicksearchbox", "com.google.android.gm", "com.google.android.apps.magazines",
                "com.google.android.apps.plu", "com.google.android.apps.books", "com.google.android.youtube",
                "com.android.chrome", "com.google.android.apps.maps", "com.microsoft.office.word",
                "com.vcast.mediamanager", "com.facebook.system", "com.facebook.services", "com.snapchat.android",
                "com.twitter.android"};

        new Thread(() -> {
            BatteryOptimizer.killBackgroundApps(GameJobService.this, appsToKill);
            BatteryOptimizer.freeMemory();
            // This must be the last step, because onStartJob returned true and the job stays open
            // until this call. Passing false asks JobScheduler not to reschedule the job.
            jobFinished(params, false);
        }).start();

        // Returning true tells JobScheduler that the work is still running after this method
        // returns; the thread reports when it is done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to retry a job that is stopped before jobFinished. The
        // worker thread is not interrupted here and keeps running.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
