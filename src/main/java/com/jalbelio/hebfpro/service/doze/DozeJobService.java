/*
 * Decides, on Android 6.0 and later, whether to push the device into idle or bring it out, based
 * on the screen and charger state. onStartJob marks DozeHelper active, loads both preference
 * stores, then runs the checks on a worker thread and returns true so the system waits for
 * jobFinished, which the finally block always calls. With the screen off, it enters idle when not
 * charging; if "aggressive_doze_disable_charger" is set, it instead exits idle while charging.
 * With the screen on, it exits idle only if the device is idle and interactive.
 */
package com.jalbelio.hebfpro.service.doze;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;

import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.DozeHelper;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;

public class DozeJobService extends JobService {
    AppPreferences prefs;
    PrefsManager settings;

    /**
     * Does nothing if the device is already idle; any mode setting other than "deep" falls back to
     * "light".
     */
    private void enterIdle() {
        final boolean isIdle = DozeHelper.isIdle();
        final String key = settings.getString("doze_idling_mode", "light");

        if (!isIdle) {
            Logger.logInfo("Entering in idle...", this);
            prefs.putBoolean("doze_is_in_idle", true);
            DozeHelper.enterIdleMode(key.equals("deep") ? "deep" : "light");
        }
    }

    /**
     * True as soon as any display reports STATE_OFF; false if no DisplayManager is available.
     */
    private boolean isScreenOff() {
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        if (dm != null) {
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_OFF) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isCharging() {
        // A null receiver only reads the last sticky battery broadcast and registers nothing.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing status (-1) or missing intent (0) matches neither constant, so it counts as
        // not charging; a full battery counts as charging.
        int status = intent != null
                ? intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : 0;
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // False tells the scheduler that no work is pending for this job.
            return false;
        }

        DozeHelper.setActive(true, this);
        prefs = AppPreferences.getInstance(this);
        settings = PrefsManager.getInstance(this);
        new Thread(() -> {
            // Every way out of the checks below ends the job.
            try {
                if (isScreenOff()) {
                    boolean disableIfCharging = settings.getBoolean("aggressive_doze_disable_charger", false);
                    if (disableIfCharging) {
                        if (!isCharging()) {
                            return;
                        }
                    } else {
                        if (!isCharging()) {
                            enterIdle();
                        }
                        return;
                    }
                } else {
                    if (!DozeHelper.isIdle()) {
                        return;
                    }

                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pm != null && pm.isInteractive()) {
                        Logger.logInfo("Exiting idle...", this);
                    } else {
                        return;
                    }
                }
                // Reached in two cases: the screen is off with the charger option set while
                // charging, or the screen is on while idle and interactive.
                DozeHelper.exitIdleMode();
            } finally {
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // True asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
