/*
 * Runs the same battery threshold check as the job service and also writes the hebf.vip_enabled
 * property whenever it changes the mode. Each onStartCommand sets the static flags, loads the VIP
 * preferences and runs the check on a new thread. START_STICKY and the delayed alarm set in
 * onTaskRemoved bring the service back after it is killed or its task is removed.
 */
package com.jalbelio.hebfpro.service.vip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.jalbelio.hebfpro.util.BatterySaverToggle;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.ShellUtils;

/**
 * Started service that runs the same threshold check once per start. It also sets the
 * hebf.vip_enabled property to match the new state.
 */
public class VipService extends Service {
    /**
     * restarted is cleared on each start; serviceAlive and running are set on start and cleared in
     * onDestroy, and isRunning exposes running.
     */
    static boolean restarted;
    static boolean serviceAlive;
    static boolean running;
    private static boolean vipActive;
    SharedPreferences prefs;
    boolean charging;

    public static boolean isRunning() {
        return running;
    }

    private float getBatteryLevel() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Returns a percentage as a float, so level 50 of scale 200 gives 25.0; charging is set as
        // a side effect and read right after by the caller.
        return level / (float) scale * 100.0f;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface, so the service is used only by starting it.
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        serviceAlive = false;
        Logger.logWarning("VIP Battery Saver service destroyed", getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        serviceAlive = true;
        prefs = getSharedPreferences("VIP", Context.MODE_PRIVATE);
        restarted = false;
        new Thread(() -> {
            vipActive = ShellUtils.execForOutput("getprop hebf.vip_enabled", "0").equals("1");

            // The rules match the job service: at or below the threshold (default 40) while
            // discharging enables the mode, and charging disables it only when
            // disable_when_connecting is set.
            if (getBatteryLevel() <= prefs.getInt("percentage", 40) && !charging) {
                if (prefs.getBoolean("auto_turn_on_enabled", false) && !vipActive) {
                    // Writing the property keeps the tile's root path and later checks in step
                    // with this change.
                    ShellUtils.runAsync("setprop hebf.vip_enabled 1");
                    BatterySaverToggle.toggle(true, getApplicationContext());
                    Logger.logInfo("Automatically enabling VIP Battery Saver, battery level is less than "
                            + prefs.getInt("percentage", 40) + ", as you commanded", getApplicationContext());

                    vipActive = true;
                }
            } else if (charging) {
                if (prefs.getBoolean("disable_when_connecting", false) && vipActive) {
                    ShellUtils.runAsync("setprop hebf.vip_enabled 0");
                    vipActive = false;
                    BatterySaverToggle.toggle(false, VipService.this);
                    Logger.logWarning("Automatically disabling VIP Battery Saver, charger is connected, as you commanded",
                            getApplicationContext());
                }
            }
        }).start();
        // START_STICKY asks the system to recreate the service after killing it; the recreated
        // start may pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task schedules a restart of this same service one second later.
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // FLAG_ONE_SHOT lets the pending intent be used only once, and FLAG_IMMUTABLE stops its
        // contents from being changed by the sender's receiver.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so on a sleeping phone the restart waits
        // until the device wakes.
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
}
