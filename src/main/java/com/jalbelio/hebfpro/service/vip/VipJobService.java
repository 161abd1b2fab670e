/*
 * Scheduled job that compares the battery level with a stored threshold and switches a
 * battery-saving mode on or off. onStartJob reads the hebf.vip_enabled property and the battery
 * state on a new thread. It enables the mode when the battery is low and discharging, and disables
 * it on charge when that option is set, then reports that it has finished. Settings come from the
 * VIP preferences file, and both destruction and stopping clear its activated_by_job_service flag.
 */
package com.jalbelio.hebfpro.service.vip;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.jalbelio.hebfpro.util.ShellUtils;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BatterySaverToggle;
import com.jalbelio.hebfpro.util.Logger;

public class VipJobService extends JobService {
    SharedPreferences prefs;
    boolean charging;
    private static boolean vipEnabled;

    /**
     * Also sets charging as a side effect, so it must run before charging is read; the && in
     * onStartJob keeps that order. Level 30 of scale 100 gives 30.0, and missing extras give -1 /
     * -1 * 100 = 100.
     */
    private float getBatteryLevel() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return level / (float) scale * 100.0f;
    }

    @Override
    public void onDestroy() {
        prefs = getSharedPreferences("VIP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("activated_by_job_service", false);
        editor.apply();
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // This service toggle runs on the calling thread before any check, on every job start.
        BatterySaverToggle.toggleService(true, VipJobService.this);
        prefs = getSharedPreferences("VIP", Context.MODE_PRIVATE);
        new Thread(() -> {
            vipEnabled = ShellUtils.execForOutput("getprop hebf.vip_enabled", "0").equals("1");

            // The threshold defaults to 40. At 35% and discharging the first branch applies; at
            // 35% while charging the charging branch applies.
            if (getBatteryLevel() <= prefs.getInt("percentage", 40) && !charging) {
                if (prefs.getBoolean("auto_turn_on_enabled", false) && !vipEnabled) {
                    BatterySaverToggle.toggle(true, getApplicationContext());
                    Logger.logInfo("Automatically enabling VIP Battery Saver, battery level is less than "
                            + prefs.getInt("percentage", 40) + ", as you commanded", getApplicationContext());
                    vipEnabled = true;
                }
            } else if (charging) {
                // On charge, the mode is disabled only when the option is set and the property
                // showed it as on.
                if (prefs.getBoolean("disable_when_connecting", false) && vipEnabled) {
                    vipEnabled = false;
                    BatterySaverToggle.toggle(false, VipJobService.this);
                    Logger.logWarning("Automatically disabling VIP Battery Saver, charger is connected, as you commanded",
                            getApplicationContext());
                }
            }
            // Passing false means the job is not rescheduled because of this run.
            jobFinished(params, false);
        }).start();
        // true tells the scheduler the work continues on the thread, which reports when it is done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        prefs = getSharedPreferences("VIP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("activated_by_job_service", false);
        editor.apply();
        // Returning true asks the scheduler to retry the job after it was stopped early.
        return true;
    }
}
