/*
 * A started service that reposts one Runnable on a main-thread handler and rereads the interval
 * preference each round. The static flag marks a loop in progress, so repeated start commands
 * never queue a second killer. onDestroy cancels the pending round and clears the flag.
 */
package com.jalbelio.hebfpro.service.mediaserver;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;

/**
 * While running, kills the media server processes through the root shell every
 * "mediaserver_schedule_interval" milliseconds. With no interval set it kills them once and stops.
 */
public class MediaserverService extends Service {
    /**
     * Static, so isRunning answers without binding to the service. The value is held only within
     * this process.
     */
    private static boolean running = false;
    private final Handler handler = new Handler();
    private final Runnable killer = new Runnable() {
        @Override
        public void run() {
            // Runs in the background, so the next round is scheduled without waiting for the
            // shell.
            ShellUtils.runAllAsync(new String[]{
                    "busybox killall -9 android.process.media",
                    "busybox killall -9 mediaserver"
            });
            // Read every round, so a changed interval applies from the next kill. A value of 0 or
            // below ends the service after this round.
            long interval = PrefsManager.getInstance(MediaserverService.this).getLong("mediaserver_schedule_interval", 0);
            if (interval > 0) handler.postDelayed(this, interval);
            else stopSelf();
        }
    };

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            handler.post(killer);
        }
        // If the system kills the process, it restarts the service. running starts out false in
        // the new process, so a fresh loop begins.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(killer);
        running = false;
        super.onDestroy();
    }
}
