/*
 * Tracks in a static flag whether this service is running. It closes the ShellUtils shell when the
 * service is destroyed or its task is removed.
 */
package com.jalbelio.hebfpro.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalbelio.hebfpro.util.ShellUtils;

public class RootShellService extends Service {
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // running becomes true only after ShellUtils.awaitShellClose returns. START_NOT_STICKY
        // means the system does not recreate the service if it kills it.
        ShellUtils.awaitShellClose();
        running = true;

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ShellUtils.closeShell();
        running = false;
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // This runs when the app's task is removed. stopSelf then leads to onDestroy, which calls
        // closeShell a second time.
        running = false;
        ShellUtils.closeShell();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
