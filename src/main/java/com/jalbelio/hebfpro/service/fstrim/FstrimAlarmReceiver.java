/*
 * Runs fstrim when its repeating alarm fires, and sets or clears that alarm. schedule and
 * cancelSchedule build the same explicit broadcast PendingIntent, with request code 0 for this
 * class, so cancel matches the alarm that schedule set. onReceive hands the trim to a new thread
 * so the receiver returns at once.
 */
package com.jalbelio.hebfpro.service.fstrim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbelio.hebfpro.util.AppConstants;
import com.jalbelio.hebfpro.util.FstrimScheduler;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;

public class FstrimAlarmReceiver extends BroadcastReceiver {

    private void runFstrim(final Context ctx) {
        new Thread(() -> {
            Logger.logInfo("Executing scheduled fstrim…", ctx);
            FstrimScheduler.runFstrim(AppConstants.AppPaths.getFstrimLogFile(ctx), "scheduled", ctx);
        }).start();
    }

    public void schedule(Context ctx) {
        PrefsManager prefs = PrefsManager.getInstance(ctx);
        // Minutes; the default of 300 gives 60000L * 300 = 18,000,000 ms, that is every five
        // hours, and the long factor keeps the product in long.
        long interval = prefs.getInt("schedule_fstrim_interval", 300);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent fstrimIntent = new Intent(ctx, FstrimAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, fstrimIntent, PendingIntent.FLAG_IMMUTABLE);
        // The first trigger is the current time, so a trim runs right away and then once per
        // interval, waking the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000L * interval, pi);
        Logger.logInfo("Fstrim scheduled to run every " + interval + " minutes", ctx);
    }

    public void cancelSchedule(Context ctx) {
        Intent intent = new Intent(ctx, FstrimAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a failure to start the thread reaches this catch; errors inside the trim happen on
        // that thread.
        try {
            runFstrim(context);
        } catch (Exception e) {
            Logger.logError("Failed to run scheduled fstrim: " + e.getMessage(), context);
        }
    }
}
