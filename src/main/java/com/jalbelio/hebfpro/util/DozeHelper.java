/*
 * Forces and ends doze, reads and edits the doze whitelist, and schedules DozeJobService, all by
 * running "dumpsys deviceidle" in the root shell. enterIdleMode and exitIdleMode append to a
 * static in-memory list. exitIdleMode pairs with the last entry to compute the idle time, so
 * entries and exits are meant to alternate. The "is_doze_service_scheduled" flag is written both
 * by toggleService and, through setActive, by the job. The whitelist is parsed into AppInfo
 * objects, with labels and icons from PackageHelper.
 */
package com.jalbelio.hebfpro.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.jalbelio.hebfpro.model.AppInfo;
import com.jalbelio.hebfpro.model.DozeRecord;
import com.jalbelio.hebfpro.service.doze.DozeJobService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Doze through the root shell's "dumpsys deviceidle". Each idle entry and exit made here is kept
 * as a DozeRecord while the app runs.
 */
public final class DozeHelper {
    private static final int JOB_ID = 66;
    /**
     * Every access locks this list, since records may be added and read from different threads.
     * Nothing in this class removes records, so the list grows for as long as the process lives.
     */
    private static final List<DozeRecord> records = new ArrayList<>();

    private DozeHelper() {
    }

    /**
     * True when the deep or the light state is IDLE.
     */
    public static boolean isIdle() {
        // Each query is a separate shell call, and the light state is asked for only when deep is
        // not IDLE. Output of "" counts as not idle.
        return ShellUtils.execForOutput("dumpsys deviceidle get deep", "").trim().equals("IDLE")
                || ShellUtils.execForOutput("dumpsys deviceidle get light", "").trim().equals("IDLE");
    }

    /**
     * mode is "deep" or "light".
     */
    public static void enterIdleMode(String mode) {
        ShellUtils.exec("dumpsys deviceidle force-idle " + mode);
        synchronized (records) {
            // The entry is recorded once the command has run, whatever its output, and always with
            // duration 0.
            records.add(new DozeRecord(DozeRecord.ENTER, mode, System.currentTimeMillis(), 0));
        }
    }

    /**
     * The exit record holds how long the device was idle since the last entry made here.
     */
    public static void exitIdleMode() {
        ShellUtils.exec("dumpsys deviceidle unforce");
        long now = System.currentTimeMillis();
        synchronized (records) {
            // An empty list, or a last record that is an exit, gives an exit with an empty mode
            // and duration 0. An entry at t=1000 followed by an exit at t=61000 records 60000 ms.
            DozeRecord last = records.isEmpty() ? null : records.get(records.size() - 1);
            boolean afterEntry = last != null && last.getType() == DozeRecord.ENTER;
            records.add(new DozeRecord(DozeRecord.EXIT, afterEntry ? last.getMode() : "",
                    now, afterEntry ? now - last.getTime() : 0));
        }
    }

    public static List<DozeRecord> getDozeRecords() {
        synchronized (records) {
            // Callers get a copy, so they can iterate while new records are added.
            return new ArrayList<>(records);
        }
    }

    /**
     * Schedules DozeJobService every "doze_waiting_interval" minutes (at least 15), or cancels it.
     */
    public static void toggleService(boolean on, Context context) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            if (on) {
                // Values below 15 are raised to 15 minutes. The default of 20 gives a period of
                // 1,200,000 ms.
                long minutes = Math.max(15, prefs.getInt("doze_waiting_interval", 20));
                scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, DozeJobService.class))
                        .setPeriodic(minutes * 60 * 1000)
                        .build());
            } else {
                scheduler.cancel(JOB_ID);
            }
        }
        // The flag is written whether or not a scheduler was found.
        prefs.putBoolean("is_doze_service_scheduled", on);
    }

    /**
     * The job reports that it runs, so the schedule shows as active.
     */
    public static void setActive(boolean active, Context context) {
        PrefsManager.getInstance(context).putBoolean("is_doze_service_scheduled", active);
    }

    /**
     * The apps the system always exempts from doze.
     */
    public static List<AppInfo> getDozeApps(Context context) {
        return readWhitelist(context, true);
    }

    /**
     * Every app on the doze whitelist; the system's own entries are marked doze-protected.
     */
    public static List<AppInfo> getWhitelistedApps(Context context) {
        return readWhitelist(context, false);
    }

    public static void addToWhitelist(List<String> packages) {
        for (String packageName : packages) {
            // Each package gets its own shell call, in list order; "+" adds it to the whitelist.
            ShellUtils.exec("dumpsys deviceidle whitelist +" + packageName);
        }
    }

    public static void removeFromWhitelist(String packageName) {
        ShellUtils.exec("dumpsys deviceidle whitelist -" + packageName);
    }

    /**
     * Whitelist lines read "system,package,uid", "system-excidle,package,uid" or
     * "user,package,uid".
     */
    private static List<AppInfo> readWhitelist(Context context, boolean systemOnly) {
        List<AppInfo> apps = new ArrayList<>();
        PackageHelper helper = new PackageHelper(context);
        // One shell call; its whole output is then read line by line from memory.
        BufferedReader reader = new BufferedReader(new StringReader(ShellUtils.exec("dumpsys deviceidle whitelist")));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split(",");
                // Lines with fewer than two comma fields, such as headers, are skipped. With
                // systemOnly, "user" lines are skipped too, so both system forms remain.
                if (fields.length < 2 || (systemOnly && fields[0].equals("user"))) continue;
                AppInfo app = new AppInfo();
                app.setPackageName(fields[1]);
                app.setLabel(helper.getAppLabel(fields[1]));
                app.setIcon(helper.getAppIcon(fields[1]));
                // Any first field other than "user" counts as a system entry.
                app.setIsSystemApp(!fields[0].equals("user"));
                app.setDozeProtected(!fields[0].equals("user"));
                app.setEnabled(true);
                // An app equal to one already in the list is skipped, so the first line for it
                // wins.
                if (!apps.contains(app)) apps.add(app);
            }
        } catch (IOException ignored) {
        }
        return apps;
    }
}
