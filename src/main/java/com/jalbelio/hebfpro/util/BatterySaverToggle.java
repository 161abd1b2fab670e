/*
 * Turns the root ultra battery saver on or off. It builds one list of shell commands from the
 * "VIP" preferences, runs them as a single batch, then posts or cancels the saver's notification.
 * toggleService starts or stops VipService, and toggleAutoTurnOn schedules or cancels
 * VipJobService. The three methods are independent, so callers choose which ones to call.
 */
package com.jalbelio.hebfpro.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.service.vip.VipJobService;
import com.jalbelio.hebfpro.service.vip.VipService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The root "VIP" ultra battery saver. Its state is the property "hebf.vip_enabled"; what it does
 * comes from the "VIP" preferences.
 */
public final class BatterySaverToggle {
    private static final int NOTIFICATION_ID = 3;
    private static final int AUTO_TURN_ON_JOB_ID = 67;

    private BatterySaverToggle() {
    }

    public static void toggle(boolean on, Context context) {
        SharedPreferences vip = context.getSharedPreferences("VIP", Context.MODE_PRIVATE);
        List<String> commands = new ArrayList<>();
        // The property is the first command in the batch, so it changes before the other commands
        // run.
        commands.add("setprop hebf.vip_enabled " + (on ? 1 : 0));
        // Apps are force-stopped only when turning on, and the package "android" is always
        // skipped. A missing set gives an empty one, which adds nothing.
        if (on && vip.getBoolean("force_stop_enabled", false)) {
            for (String packageName : vip.getStringSet("force_stop_apps_list", new HashSet<>())) {
                if (!packageName.equals("android")) commands.add("am force-stop " + packageName);
            }
        }
        // Data and low power are reversed when turning off only if their preference is still on at
        // that moment. Switching a preference off while the saver runs leaves that change in
        // place.
        if (vip.getBoolean("disable_data_enabled", false)) {
            commands.add("svc data " + (on ? "disable" : "enable"));
        }
        if (vip.getBoolean("default_saver", false)) {
            commands.add("settings put global low_power " + (on ? 1 : 0));
        }
        // All commands go in one asynchronous call, so toggle returns before they finish.
        ShellUtils.runAllAsync(commands);

        if (on) {
            // The button id is 6 while the notification id is 3, so NotificationButtonReceiver
            // gets 6 from this button.
            Notifications.post(context, NOTIFICATION_ID, R.drawable.ic_shortcut_battery,
                    context.getString(R.string.vip_battery_saver), context.getString(R.string.ultra_snack_on),
                    true, context.getString(R.string.disable), 6);
        } else {
            Notifications.cancel(context, NOTIFICATION_ID);
        }
    }

    public static void toggleService(boolean on, Context context) {
        Intent service = new Intent(context, VipService.class);
        if (on) context.startService(service);
        else context.stopService(service);
    }

    /**
     * Schedules VipJobService to check the battery every 15 minutes, or cancels it.
     */
    public static void toggleAutoTurnOn(boolean on, Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        if (on) {
            // Fifteen minutes is the smallest period JobScheduler allows. Reusing job id 67
            // replaces any earlier schedule instead of adding a second one.
            scheduler.schedule(new JobInfo.Builder(AUTO_TURN_ON_JOB_ID, new ComponentName(context, VipJobService.class))
                    .setPeriodic(15 * 60 * 1000)
                    .build());
        } else {
            scheduler.cancel(AUTO_TURN_ON_JOB_ID);
        }
    }
}
