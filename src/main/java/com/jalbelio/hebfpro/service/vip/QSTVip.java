/*
 * Quick Settings tile that switches a battery-saving mode on or off, following one of two paths
 * depending on root. With root, a worker thread flips the tile state and hands the work to
 * BatterySaverToggle. On opening the shade, the tile shows the hebf.vip_enabled system property.
 * Without root, onClick changes sync, brightness, screen timeout, a scheduled game job and the
 * improve_battery_less preference itself, and the tile is restored from that preference. onClick
 * uses the tile field, which the listening callbacks assign.
 */
package com.jalbelio.hebfpro.service.vip;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.jalbelio.hebfpro.util.ShellUtils;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.SettingsWriter;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BatterySaverToggle;
import com.jalbelio.hebfpro.util.BatteryOptimizer;
import com.jalbelio.hebfpro.util.GameBoosterNotification;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.service.GameJobService;
import com.stericson.RootTools.RootTools;

@TargetApi(Build.VERSION_CODES.N)
public class QSTVip extends TileService {
    /**
     * rootPrefs and settings are rebuilt on every click and every shade opening; tile is assigned
     * only in the listening callbacks.
     */
    AppPreferences rootPrefs;
    SettingsWriter settings;
    /**
     * Holds the last read of the property and is written from a worker thread in onStartListening.
     */
    private static boolean vipEnabled;
    Tile tile;

    private void scheduleGameJob(boolean shouldSchedule, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrefsManager prefs = PrefsManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, GameJobService.class);
            // The job id is fixed at 65, so scheduling again replaces the pending job with that id
            // rather than adding another.
            JobInfo.Builder builder = new JobInfo.Builder(65, componentName);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

            // The job runs no sooner than 15 minutes (900000 ms) and no later than 20 minutes
            // (1200000 ms) after scheduling.
            builder.setMinimumLatency((15 * 60) * 1000);
            builder.setOverrideDeadline((20 * 60) * 1000);
            builder.setRequiresCharging(false);

            if (jobScheduler != null) {
                if (shouldSchedule) {
                    jobScheduler.schedule(builder.build());
                    // The preference records whether the job is pending and is updated only when a
                    // scheduler was obtained.
                    prefs.putBoolean("is_game_job_scheduled", true);
                } else {
                    // cancelAll cancels every job this app has scheduled, not only id 65.
                    jobScheduler.cancelAll();
                    prefs.putBoolean("is_game_job_scheduled", false);
                }
            } else {
                Logger.logError("Could not schedule job game service", context);
            }
        }

    }

    private void switchBatterySaverIfDischarging() {
        // A null receiver returns the last sticky battery broadcast without registering anything;
        // a null result makes the method do nothing.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return;
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a phone at 100% on the charger leaves the saver as
        // it is.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        if (!isCharging) {
            BatteryOptimizer.toggleBatterySaver(QSTVip.this);
        }
    }

    // Called when the user taps on our tile in the Quick Settings.
    @Override
    public void onClick() {
        rootPrefs = AppPreferences.getInstance(this);
        PrefsManager prefs = PrefsManager.getInstance(this);
        settings = new SettingsWriter(this);
        // The root path returns early, so none of the non-root settings below run when root is
        // available.
        if (RootTools.isRootAvailable()) {
            final Context context = QSTVip.this;
            // Toasts must be shown from the main thread
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // The tile's current state sets the direction: inactive turns the mode on, and any
                // other state turns it off.
                if (tile.getState() == Tile.STATE_INACTIVE) {
                    mainHandler.post(() -> Toast.makeText(context, getString(R.string.ultra_snack_on),
                            Toast.LENGTH_LONG).show());
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.updateTile();

                    BatterySaverToggle.toggle(true, context);
                    // Once this is stored, onStartListening reads the system property instead of
                    // the preference; it is written only when turning on.
                    rootPrefs.putBoolean("user_has_root", true);
                } else {
                    mainHandler.post(() -> Toast.makeText(context, getString(R.string.ultra_snack_off),
                            Toast.LENGTH_LONG).show());
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                    BatterySaverToggle.toggle(false, context);
                }
            }).start();
            return;
        }

        if (tile.getState() == Tile.STATE_INACTIVE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                try {
                    // The saver is toggled only when power-save mode is off, and, through the
                    // helper, only while discharging.
                    if (!powerManager.isPowerSaveMode()) {
                        switchBatterySaverIfDischarging();
                    }
                } catch (Exception e) {
                    // A failure while checking or toggling also clears the accessibility service's
                    // running flag, which halts its Settings clicks.
                    MyAccessibilityService.setRunning(false);
                    Logger.logException(e, QSTVip.this);
                }
            }
            rootPrefs.putBoolean("user_has_root", false);
            prefs.putBoolean("improve_battery_less", true);

            // Turns off automatic sync for all accounts; the off branch turns it back on.
            ContentResolver.setMasterSyncAutomatically(false);

            scheduleGameJob(true, QSTVip.this);
            BatteryOptimizer.setImproveBattery(true, QSTVip.this);

            // Brightness 0 and a 6000 ms screen timeout; the off branch sets the fixed values 150
            // and 100000 ms.
            settings.setBrightness(0);
            settings.putInt("screen_off_timeout", 6000);

            // Turning this mode on also turns off game booster and refreshes its notification.
            if (prefs.getBoolean("game_booster_less", false)) {
                prefs.putBoolean("game_booster_less", false);
                GameBoosterNotification.refreshNotification(false, QSTVip.this);
            }

            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        } else {
            prefs.putBoolean("improve_battery_less", false);
            ContentResolver.setMasterSyncAutomatically(true);
            settings.setBrightness(150);
            settings.putInt("screen_off_timeout", 100000);
            BatteryOptimizer.setImproveBattery(false, QSTVip.this);
            scheduleGameJob(false, QSTVip.this);

            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                try {
                    // When turning off, the saver is toggled only if power-save mode is on, and
                    // again only while discharging.
                    if (powerManager.isPowerSaveMode()) {
                        switchBatterySaverIfDischarging();
                    }
                } catch (Exception e) {
                    MyAccessibilityService.setRunning(false);
                    Logger.logException(e, QSTVip.this);
                }
            }
        }
    }

    // Called when the user opens the Quick Settings shade.
    @Override
    public void onStartListening() {
        tile = getQsTile();
        rootPrefs = AppPreferences.getInstance(this);
        settings = new SettingsWriter(this);
        PrefsManager prefs = PrefsManager.getInstance(QSTVip.this);

        // Devices marked as rooted take the property path on a worker thread and return, so the
        // preference below is not read.
        if (rootPrefs.getBoolean("user_has_root", false)) {
            new Thread(() -> {
                // Only an output of exactly "1" shows the tile as active.
                vipEnabled = ShellUtils.execForOutput("getprop hebf.vip_enabled", "0").equals("1");
                if (vipEnabled)
                    tile.setState(Tile.STATE_ACTIVE);
                else
                    tile.setState(Tile.STATE_INACTIVE);

                tile.updateTile();
            }).start();
            return;
        }

        if (prefs.getBoolean("improve_battery_less", false))
            tile.setState(Tile.STATE_ACTIVE);
        else
            tile.setState(Tile.STATE_INACTIVE);

        tile.updateTile();
    }

    // Called when the user closes the Quick Settings shade.
    @Override
    public void onStopListening() {
        // Closing the shade always sets the tile inactive, whatever the mode; the next opening
        // restores the stored state.
        tile = getQsTile();
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
