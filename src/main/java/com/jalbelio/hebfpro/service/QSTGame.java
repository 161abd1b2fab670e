/*
 * Keeps a Quick Settings tile in step with the game boost state and flips it on tap.
 * onStartListening reads the state either from the hebf.gb_enabled system property, when the
 * stored "user_has_root" flag is set, or from the "game_booster_less" preference. onClick picks
 * its branch from a live root check and records which branch it took in "user_has_root", so the
 * next read uses the matching source. The non-root branch changes sync, preferences and a
 * JobScheduler job that runs GameJobService.
 */
package com.jalbelio.hebfpro.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.jalbelio.hebfpro.util.ShellUtils;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BatteryOptimizer;
import com.jalbelio.hebfpro.util.GameBoostEnabler;
import com.jalbelio.hebfpro.util.GameBoosterNotification;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.SettingsWriter;
import com.stericson.RootTools.RootTools;

/**
 * Quick Settings tile that toggles game boost. It takes a root path when
 * RootTools.isAccessGiven() is true, and otherwise a preferences and job path.
 */
@TargetApi(Build.VERSION_CODES.N)
public class QSTGame extends TileService {

    Tile tile;
    private static boolean gameBoostOn = false;
    SettingsWriter systemSettings;
    AppPreferences appSettings;

    @Override
    public void onStartListening() {
        tile = getQsTile();
        appSettings = AppPreferences.getInstance(this);
        PrefsManager prefs = PrefsManager.getInstance(this);
        systemSettings = new SettingsWriter(this);

        if (appSettings.getBoolean("user_has_root", false)) {
            new Thread(() -> {
                // The shell call runs off the main thread. Only the output "1" counts as active,
                // so the default "0" and any other output leave the tile inactive.
                gameBoostOn = ShellUtils.execForOutput("getprop hebf.gb_enabled", "0").equals("1");
                tile.setState(gameBoostOn ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                tile.updateTile();
            }).start();
        } else {
            tile.setState(prefs.getBoolean("game_booster_less", false) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public void onStopListening() {
        tile = getQsTile();
        // The tile is shown inactive every time the panel stops listening, whatever the real state
        // is. The next onStartListening restores it.
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        appSettings = AppPreferences.getInstance(this);
        PrefsManager prefs = PrefsManager.getInstance(this);

        if (RootTools.isAccessGiven()) {
            QSTGame game = QSTGame.this;
            // Toasts must be shown from the main thread
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // The action is decided by the tile's current state, which onStartListening last
                // set.
                if (tile.getState() == Tile.STATE_INACTIVE) {
                    appSettings.putBoolean("user_has_root", true);
                    mainHandler.post(() -> Toast.makeText(game, getString(R.string.game_on), Toast.LENGTH_LONG).show());
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.updateTile();
                    // The boost is toggled on this worker thread only after the tile has been
                    // updated.
                    GameBoostEnabler.toggle(true, game);
                } else {
                    mainHandler.post(() -> Toast.makeText(game, getString(R.string.game_off), Toast.LENGTH_LONG).show());
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                    GameBoostEnabler.toggle(false, game);
                }
            }).start();
        } else {
            if (tile.getState() == Tile.STATE_INACTIVE) {
                appSettings.putBoolean("user_has_root", false);
                prefs.putBoolean("game_booster_less", true);
                // Master sync stays off while the boost is on, and the off branch turns it back
                // on.
                ContentResolver.setMasterSyncAutomatically(false);
                setGameBoost(true, this);
                tile.setState(Tile.STATE_ACTIVE);
                tile.updateTile();

                // If the battery-saving mode was on, it is turned off, brightness is set to 150
                // and screen_off_timeout to 100000 ms, which is 100 seconds.
                if (prefs.getBoolean("improve_battery_less", false)) {
                    prefs.putBoolean("improve_battery_less", false);
                    BatteryOptimizer.setImproveBattery(false, QSTGame.this);
                    systemSettings.setBrightness(150);
                    systemSettings.putInt("screen_off_timeout", 100000);
                }
            } else {
                Toast.makeText(this, getString(R.string.game_off), Toast.LENGTH_LONG).show();
                prefs.putBoolean("game_booster_less", false);
                ContentResolver.setMasterSyncAutomatically(true);
                setGameBoost(false, this);
                // The game booster notification is refreshed only in this non-root off path.
                GameBoosterNotification.refreshNotification(false, this);
                tile.setState(Tile.STATE_INACTIVE);
                tile.updateTile();
            }
        }
    }

    /**
     * Turning on schedules one job for GameJobService. Turning off cancels every job this app has
     * scheduled, not just job 65, and both paths record the result in "is_game_job_scheduled".
     */
    private void setGameBoost(boolean on, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrefsManager prefs = PrefsManager.getInstance(context);
            ComponentName serviceComponent = new ComponentName(context, GameJobService.class);
            // Job id 65 is fixed, so scheduling it again replaces a job that is still pending.
            JobInfo.Builder builder = new JobInfo.Builder(65, serviceComponent);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // 15 × 60 × 1000 = 900000 ms of minimum delay and 20 × 60 × 1000 = 1200000 ms for the
            // deadline. The job runs once between 15 and 20 minutes after scheduling and does not
            // repeat.
            long latency = 15 * 60 * 1000;
            long deadline = 20 * 60 * 1000;
            builder.setMinimumLatency(latency);
            builder.setOverrideDeadline(deadline);
            builder.setRequiresCharging(false);
            if (scheduler != null) {
                if (on) {
                    scheduler.schedule(builder.build());
                    prefs.putBoolean("is_game_job_scheduled", true);
                } else {
                    scheduler.cancelAll();
                    prefs.putBoolean("is_game_job_scheduled", false);
                }
            } else
                Logger.logInfo("Could not schedule job game service", context);

        }
    }
}
