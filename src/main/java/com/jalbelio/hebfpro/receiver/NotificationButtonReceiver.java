/*
 * Reacts to broadcasts carrying the int extra "hebf_notif_id" by switching one feature off or
 * dismissing a notification. The id selects a switch case, and most cases cancel a notification,
 * broadcast ACTION_CLOSE_SYSTEM_DIALOGS to collapse the shade and show a toast. Cases that turn a
 * feature off also reset its "..._less" preference flags through PrefsManager. Case 7 also
 * restores brightness and screen timeout through SettingsWriter, may flip the system battery saver
 * through handleBatteryState, and cancels jobs through scheduleGameJob.
 */
package com.jalbelio.hebfpro.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.service.GameJobService;
import com.jalbelio.hebfpro.service.vip.VipService;
import com.jalbelio.hebfpro.util.BatterySaverToggle;
import com.jalbelio.hebfpro.util.BatteryOptimizer;
import com.jalbelio.hebfpro.util.GameBoostEnabler;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.SettingsWriter;

public class NotificationButtonReceiver extends BroadcastReceiver {
    /**
     * Rebuilt on every onReceive and again in case 7, so it carries no state between broadcasts.
     */
    SettingsWriter tweaks;

    @Override
    public void onReceive(Context context, Intent intent) {
        tweaks = new SettingsWriter(context);
        // A missing extra reads as 0, which falls into the plain dismiss case; ids 3 and 8 or
        // above match no case and do nothing.
        int what = intent.getIntExtra("hebf_notif_id", 0);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Closing windows like notifications drawer
        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        PrefsManager prefs = PrefsManager.getInstance(context);

        // In cases 0, 1 and 2 the id doubles as the notification id passed to cancel; case 4
        // cancels notification 6 and case 7 cancels 7, while cases 5 and 6 cancel none.
        switch (what) {
            case 0:
                // Dismiss notification
                notificationManager.cancel(what);
                break;
            case 1:
                // Cancel boot reapplication
                notificationManager.cancel(what);

                int color = ContextCompat.getColor(context, R.color.colorPrimary);
                // Posted under id 77 so it does not collide with the notification just cancelled;
                // this case itself stops nothing, it only swaps in this notice and logs.
                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_settings)
                        .setContentTitle(context.getString(R.string.on_boot_title))
                        .setContentText("Reapplication of changes has been canceled")
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setColor(color)
                        .build();

                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(77, notification);
                Logger.logInfo("Reapplication of changes has been canceled", context);
                break;
            case 2:
                // Cancel and disable current game boost
                GameBoostEnabler.toggle(false, context);
                notificationManager.cancel(what);
                context.sendBroadcast(closeDialogs);
                Toast.makeText(context, context.getString(R.string.game_off), Toast.LENGTH_LONG).show();
                break;
            case 4:
                // Cancel and disable current game boost
                GameBoostEnabler.toggle(false, context);
                // Disable less boot changes
                prefs.putBoolean("game_booster_less", false);
                notificationManager.cancel(6);
                context.sendBroadcast(closeDialogs);
                Toast.makeText(context, context.getString(R.string.game_off), Toast.LENGTH_LONG).show();
                break;
            case 5:
                // Close notifications menu
                context.sendBroadcast(closeDialogs);
                Toast.makeText(context, context.getString(R.string.optimize), Toast.LENGTH_LONG).show();
                break;
            // Turns the battery saver toggle off and stops VipService; no notification is
            // cancelled here.
            case 6:
                // Disable ultraSnack
                BatterySaverToggle.toggle(false, context);
                context.stopService(new Intent(context, VipService.class));
                context.sendBroadcast(closeDialogs);
                Toast.makeText(context, context.getString(R.string.ultra_snack_off), Toast.LENGTH_LONG).show();
                break;
            case 7:
                // Disable Improve Battery
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                    try {
                        if (pm.isPowerSaveMode()) {
                            handleBatteryState(context);
                        }
                    } catch (Exception e) {
                        Logger.logException(e, context);
                        Toast.makeText(context, "Failed to check default battery saver", Toast.LENGTH_LONG).show();
                    }
                }

                tweaks = new SettingsWriter(context);

                // Improve-battery is switched off and "improve_battery_less" reset twice, before
                // and after the settings writes, with the same values both times.
                BatteryOptimizer.setImproveBattery(false, context);
                prefs.putBoolean("improve_battery_less", false);
                prefs.putBoolean("improve_battery_off_less", false);

                notificationManager.cancel(7);
                context.sendBroadcast(closeDialogs);
                tweaks.setBrightness(150);
                tweaks.putInt("screen_off_timeout", 100000);

                BatteryOptimizer.setImproveBattery(false, context);
                prefs.putBoolean("improve_battery_less", false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleGameJob(false, context);
                }
                break;
        }
    }

    /**
     * Switches the battery saver through BatteryOptimizer only when the device is neither charging
     * nor full; case 7 calls it only while power save mode is already on.
     */
    private void handleBatteryState(Context context) {
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything; null means no battery state is known yet, and then nothing
        // changes.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (intent == null) return;

        // A missing status reads as -1, which counts as not charging and so leads to the toggle.
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        if (!isCharging) BatteryOptimizer.toggleBatterySaver(context);
    }

    /**
     * With ok true, schedules job 65 for GameJobService and sets "is_game_job_scheduled"; with ok
     * false, cancels jobs and clears that flag. The builder is set up in both branches but only
     * built when scheduling.
     */
    private void scheduleGameJob(boolean ok, Context context) {
        int GAME_JOB_ID = 65;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrefsManager prefs = PrefsManager.getInstance(context);

            ComponentName componentName = new ComponentName(context, GameJobService.class);
            JobInfo jobInfo;
            JobInfo.Builder builder = new JobInfo.Builder(GAME_JOB_ID, componentName);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // Job stuff
            builder.setMinimumLatency(1000 * 60 * 15);
            builder.setOverrideDeadline(1000 * 60 * 20);
            builder.setRequiresCharging(false);

            if (jobScheduler != null) {
                if (ok) {
                    jobInfo = builder.build();
                    jobScheduler.schedule(jobInfo);
                    prefs.putBoolean("is_game_job_scheduled", true);
                } else {
                    // JobScheduler.cancelAll removes every job this app has scheduled, not only id
                    // 65.
                    jobScheduler.cancelAll();
                    prefs.putBoolean("is_game_job_scheduled", false);
                }
            } else {
                Logger.logError("Could not schedule job game service", context);
            }
        }
    }
}
