/*
 * Runs fstrim through the root shell on the partitions picked in preferences and appends the
 * results to a log file. It also turns the periodic trim on or off. toggleService keeps
 * FstrimAlarmReceiver's alarm, FstrimService and the "fstrim_scheduled" flag in step, and
 * setActive lets the running job set that flag as well.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;
import android.content.Intent;

import com.jalbelio.hebfpro.service.fstrim.FstrimAlarmReceiver;
import com.jalbelio.hebfpro.service.fstrim.FstrimService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Trims the partitions chosen in the "fstrim_*" preferences and keeps the scheduled trim.
 */
public final class FstrimScheduler {
    private FstrimScheduler() {
    }

    /**
     * Schedules the repeating trim alarm and starts FstrimService, or stops both.
     */
    public static void toggleService(boolean on, Context context) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        Intent service = new Intent(context, FstrimService.class);
        if (on) {
            // Turning on schedules the alarm and sets the flag before the service starts. Turning
            // off stops the service first, then cancels the alarm and clears the flag.
            new FstrimAlarmReceiver().schedule(context);
            prefs.putBoolean("fstrim_scheduled", true);
            context.startService(service);
        } else {
            context.stopService(service);
            new FstrimAlarmReceiver().cancelSchedule(context);
            prefs.putBoolean("fstrim_scheduled", false);
        }
    }

    /**
     * The job reports that it runs, so the schedule shows as active.
     */
    public static void setActive(boolean active, Context context) {
        PrefsManager.getInstance(context).putBoolean("fstrim_scheduled", active);
    }

    /**
     * Runs on the calling thread. Each partition is trimmed unless its preference is off; the
     * output goes to the end of the log under a line with the tag and the date.
     */
    public static void runFstrim(File logFile, String tag, Context context) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        List<String> partitions = new ArrayList<>();
        // All three preferences default to true, so with none set the order is /system, /data,
        // /cache. With all three off, only the header line is logged.
        if (prefs.getBoolean("fstrim_system", true)) partitions.add("/system");
        if (prefs.getBoolean("fstrim_data", true)) partitions.add("/data");
        if (prefs.getBoolean("fstrim_cache", true)) partitions.add("/cache");

        // The header uses the device's default date format and locale. Each partition's output
        // then follows in list order, with no separator.
        StringBuilder log = new StringBuilder("[" + tag + "] " + DateFormat.getDateTimeInstance().format(new Date()) + "\n");
        for (String partition : partitions) {
            // Each shell call blocks until fstrim finishes, so the whole method can take a long
            // time.
            log.append(ShellUtils.exec("busybox fstrim -v " + partition));
        }
        // The file is opened in append mode. A write error is logged, not thrown.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(log.toString());
        } catch (IOException e) {
            Logger.logError("Could not write the fstrim log: " + e.getMessage(), context);
        }
    }
}
