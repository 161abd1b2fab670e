package com.jalbelio.hebfpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbelio.hebfpro.OptimizeTask;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * On BOOT_COMPLETED, clears two flags and reruns OptimizeTask, cancelling it after 2 minutes.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final String intentAction = intent.getAction();

        // Make sure we are getting the right intent
        if (intentAction != null && intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
            PrefsManager prefs = PrefsManager.getInstance(context);
            // Disable less boot changes
            prefs.putBoolean("auto_optimizer_less", false);
            prefs.putBoolean("game_booster_less", false);

            OptimizeTask optimizeTask = new OptimizeTask(context);
            optimizeTask.execute();
            // The 2 minute limit is waited out on a worker thread, so onReceive returns at once.
            new Thread(() -> {
                try {
                    optimizeTask.get(2, TimeUnit.MINUTES);
                } catch (InterruptedException | ExecutionException e) {
                    Logger.logError("Error in AsyncTask: " + e.getMessage(), context);
                } catch (TimeoutException e) {
                    // Cancels with interruption allowed so the task does not keep reapplying after
                    // the time limit.
                    optimizeTask.cancel(true);
                    Logger.logError("Interrupting reapplication of changes (timeout): " + e.getMessage(), context);
                }
            }).start();
        }
    }
}
