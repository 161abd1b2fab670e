/*
 * Keeps a background loop that, every few seconds, writes a stored value into a target process's
 * /proc/<pid>/oom_score_adj through a busybox shell command. onStartCommand copies value, pid and
 * delay from the intent extras into preferences, unless the service is coming back after its task
 * was removed, and then starts a single loop. onTaskRemoved sets an alarm to restart the service
 * and sets a flag so that the restarted run reads the pid from preferences. The static fields
 * running, restarted, extras and prefs are shared by the service and the loop thread, and the loop
 * ends once onDestroy or onCancelled clears running.
 */
package com.jalbelio.hebfpro.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.ShellUtils;

@Deprecated
public class TendencyService extends Service {
    TendencyTask tendencyTask;
    /**
     * Extras of the most recent start intent; the loop reads its "pid" on each pass when the
     * service was not restarted.
     */
    static Bundle extras;
    /**
     * Volatile so that the loop thread sees changes made by onStartCommand, onDestroy or
     * onCancelled on its next check.
     */
    static volatile boolean restarted, running;
    static AppPreferences prefs;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Keeps the path a plain number: " 1234\n" trims to "1234", while "12a", "" or null give "0".
     */
    private static String pidOf(String pid) {
        String p = pid == null ? "" : pid.trim();
        return p.matches("\\d+") ? p : "0";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        Logger.logInfo("Tendency service destroyed", getApplicationContext());
        prefs.putBoolean("tendencia_reiniciado", false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = AppPreferences.getInstance(getApplicationContext());
        extras = intent.getExtras();

        ShellUtils.awaitShellClose();

        // Set true by onTaskRemoved and cleared by onDestroy, so it is true only for a start that
        // follows the restart alarm.
        restarted = prefs.getBoolean("tendencia_reiniciado", false);

        if (!restarted && extras != null) {
            // A "valor" that is not an integer makes parseInt throw here, before the loop starts.
            prefs.putInt("tendency_value",
                    Integer.parseInt(extras.getString("valor", "0"))
            );
            prefs.putString("tendency_pid", extras.getString("pid", "0"));
            // Defaults to 18 seconds when the intent has no "segundos"; the loop's own default of
            // 15 applies only if this key was never written.
            prefs.putInt("tendency_delay", extras.getInt("segundos", 18));
        }

        // A loop that is already running picks up the new value and pid on its next pass.
        if (running) return START_REDELIVER_INTENT;
        tendencyTask = new TendencyTask();
        // Set before execute so that the thread's while (running) check passes on its first pass.
        running = true;
        tendencyTask.execute(5);

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartTendency = new Intent(getApplicationContext(), this.getClass());
        PendingIntent restartService = PendingIntent
                .getService(getApplicationContext(), 1, restartTendency, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager)
                getSystemService(Context.ALARM_SERVICE);

        // A trigger time of 1000 ms after boot has already passed, so the restart fires as soon as
        // the alarm manager allows, without waking the device.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, 1000, restartService);
        // Tells the restarted start not to overwrite the stored value, pid and delay, and makes
        // the loop use the stored pid.
        prefs.putBoolean("tendencia_reiniciado", true);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Its background step only starts a long-lived thread and returns, so onPostExecute runs while
     * the loop keeps going.
     */
    private static class TendencyTask extends AsyncTask<Integer, String, String> {
        protected void onTaskResult(String result) {}

        protected void onTaskProgress(String... result) {}

        protected String executeLoop(Integer... params) {
            // Read once, so a new delay takes effect only after the loop stops and a new one
            // starts.
            int delay = prefs.getInt("tendency_delay", 15);

            // Periodically re-applies the OOM score adjustment to the target process
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            // Sleeps before writing, so the first write happens one delay after
                            // the start; an interrupt is printed and the write goes ahead early.
                            Thread.sleep(delay * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        String command;

                        // The value always comes from preferences; only the source of the pid
                        // differs, and the first and last branches use the same stored pid.
                        if (restarted) {
                            command = "busybox echo "
                                    + "\"" + prefs.getInt("tendency_value", 0)
                                    + "\" > /proc/" + pidOf(prefs.getString("tendency_pid", "0"))
                                    + "/oom_score_adj";
                        } else if (extras != null) {
                            command = "busybox echo "
                                    + "\"" + prefs.getInt("tendency_value", 0)
                                    + "\" > /proc/" + pidOf(extras.getString("pid", "0"))
                                    + "/oom_score_adj";
                        } else {
                            command = "busybox echo "
                                    + "\"" + prefs.getInt("tendency_value", 0)
                                    + "\" > /proc/" + pidOf(prefs.getString("tendency_pid", "0"))
                                    + "/oom_score_adj";
                        }

                        ShellUtils.runAsync(command);
                    }
                }
            });

            thread.start();

            return "Task Completed.";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            return executeLoop(params);
        }

        @Override
        protected void onProgressUpdate(String... text) {
            onTaskProgress(text);
        }

        @Override
        protected void onPostExecute(String result) {
            onTaskResult(result);
        }

        @Override
        protected void onCancelled() {
            // The thread sees this after its current sleep and exits, sending no further command.
            running = false;
        }
    }

}
