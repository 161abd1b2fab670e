/*
 * Runs the battery actions that need no root by opening system settings screens; only freeMemory
 * goes through the shell. toggleBatterySaver and forceStopPackages set state on
 * MyAccessibilityService before any screen opens, with the counter set to the number of screens
 * about to appear. forceStopApps only turns AppInfo objects into package names for
 * forceStopPackages. setImproveBattery posts or cancels an ongoing notification through
 * Notifications.
 */
package com.jalbelio.hebfpro.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.AppInfo;
import com.jalbelio.hebfpro.service.OverlayWindowService;
import com.jalbelio.hebfpro.service.vip.MyAccessibilityService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The rootless battery optimizations. System screens that need a tap are opened for
 * MyAccessibilityService, which presses their buttons while OverlayWindowService shows progress.
 */
public final class BatteryOptimizer {
    private BatteryOptimizer() {
    }

    /**
     * Posts the ongoing "improve battery" notification (id 7) or cancels it.
     */
    public static void setImproveBattery(boolean on, Context context) {
        if (on) {
            // The button id is 7, the same as the notification id, so the button's broadcast
            // carries 7 to NotificationButtonReceiver.
            Notifications.post(context, 7, R.drawable.ic_shortcut_battery, "Improve battery",
                    context.getString(R.string.running), true, context.getString(R.string.disable), 7);
        } else {
            Notifications.cancel(context, 7);
        }
    }

    /**
     * Opens the system battery saver screen, where the accessibility service presses the switch.
     */
    public static void toggleBatterySaver(Context context) {
        // Running and the counter are set before the screen opens, so the service already has them
        // when the battery saver screen appears. The counter is 1 for this single screen.
        MyAccessibilityService.setRunning(true);
        MyAccessibilityService.setCounter(1);
        // The overlay service starts before the settings screen, so its progress view is up while
        // the switch is pressed.
        context.startService(new Intent(context, OverlayWindowService.class));
        // FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an Activity.
        context.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A Set has no fixed order, so the details screens open in whatever order it iterates.
     */
    public static void forceStopApps(Activity activity, Set<AppInfo> apps) {
        List<String> packages = new ArrayList<>();
        for (AppInfo app : apps) packages.add(app.getPackageName());
        forceStopPackages(activity, packages);
    }

    /**
     * Opens each app's details screen, where the accessibility service presses Force stop and
     * confirms.
     */
    public static void forceStopPackages(Activity activity, List<String> packages) {
        // The counter equals the number of screens about to open. Three packages give a counter of
        // 3 and three details screens. An empty list sets 0 and opens nothing.
        MyAccessibilityService.setCounter(packages.size());
        for (String packageName : packages) {
            // Each call stacks another details screen on the activity's task, so no task flag is
            // needed.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName)));
        }
    }

    public static void killBackgroundApps(Context context, String[] packages) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When the service is unavailable, the method returns without doing anything.
        if (manager == null) return;
        for (String packageName : packages) manager.killBackgroundProcesses(packageName);
    }

    /**
     * Writes out dirty pages, then drops the page, dentry and inode caches.
     */
    public static void freeMemory() {
        // The && skips the cache drop if sync fails. The call is asynchronous, so this returns
        // before any memory is freed.
        ShellUtils.runAsync("sync && busybox sysctl -w vm.drop_caches=3");
    }
}
