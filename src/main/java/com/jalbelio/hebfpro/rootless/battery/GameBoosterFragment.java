/*
 * Runs a rootless game-boost mode from two switches and a launch button. Turning the booster on
 * checks permissions on a worker thread, then on a second worker thread turns off automatic sync,
 * frees memory, kills a fixed list of background apps, schedules the GameJobService job and posts
 * a dialog for choosing apps to force-stop. The booster and auto-optimizer states live in
 * PrefsManager and are re-read in onPause and onDestroy to keep the switch and notification in
 * step. Turning the auto optimizer on clears "auto_optimizer_less_per", the flag
 * PerformanceFragment's switch reads, so the two auto optimizers don't both stay on.
 */
package com.jalbelio.hebfpro.rootless.battery;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.RunningAppsActivity;
import com.jalbelio.hebfpro.adapter.AppListAdapter;
import com.jalbelio.hebfpro.fragments.BaseFragment;
import com.jalbelio.hebfpro.model.AppInfo;
import com.jalbelio.hebfpro.service.GameJobService;
import com.jalbelio.hebfpro.service.OverlayWindowService;
import com.jalbelio.hebfpro.service.vip.MyAccessibilityService;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BatteryOptimizer;
import com.jalbelio.hebfpro.util.GameBoosterNotification;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PackageHelper;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.SettingsWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameBoosterFragment extends BaseFragment {

    /**
     * Used only when boost mode switches off improve-battery mode, to set brightness and
     * screen-off timeout.
     */
    SettingsWriter settingsWriter;
    SwitchCompat gameBoosterSwitch, autoOptimizerSwitch;
    Button launchButton;
    private PrefsManager prefs;
    /**
     * Holds "force_stop_set", the package names picked in the force-stop dialog.
     */
    private AppPreferences appSetPrefs;

    /**
     * Must run before onCreateView touches any of the view fields below.
     */
    private void bindViews(View view) {
        gameBoosterSwitch = view.findViewById(R.id.game_booster_less);
        autoOptimizerSwitch = view.findViewById(R.id.auto_optimizer_less);
        launchButton = view.findViewById(R.id.launch_game);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_game_booster_less, container, false);
        bindViews(v);
        appSetPrefs = AppPreferences.getInstance(findContext());
        prefs = PrefsManager.getInstance(findContext());
        settingsWriter = new SettingsWriter(findContext());

        // No listener is attached yet, so these calls only set the visual state.
        if (prefs.getBoolean("auto_optimizer_less", false)) {
            autoOptimizerSwitch.setChecked(true);
        } else {
            autoOptimizerSwitch.setChecked(false);
        }

        if (prefs.getBoolean("game_booster_less", false)) {
            gameBoosterSwitch.setChecked(true);
        } else {
            gameBoosterSwitch.setChecked(false);
        }

        // The listener is cleared before restoring the saved state, so setting the switch from
        // prefs can't start the boost work; the real listener is attached just after.
        gameBoosterSwitch.setOnCheckedChangeListener(null);
        gameBoosterSwitch.setChecked(prefs.getBoolean("game_booster_less", false));
        gameBoosterSwitch.setOnCheckedChangeListener((v12, isChecked) -> {
            if (isChecked) {
                // The permission check runs off the UI thread, and its result is handed back
                // through runOnUiThread.
                new Thread(() -> {
                    final boolean hasPermissions = AppUtils.hasRequiredPermissions(findContext());
                    activity.runOnUiThread(() -> {
                        // Without permissions the flag and switch are reset; because the listener
                        // is still attached, setChecked(false) also runs the off branch below,
                        // which writes false again and refreshes the notification.
                        if (!hasPermissions) {
                            prefs.putBoolean("game_booster_less", false);
                            gameBoosterSwitch.setChecked(false);
                            AppUtils.requestRequiredPermissions(activity);
                        } else {
                            // The boost steps run on a second worker thread, so the snackbar stays
                            // up until every step has finished.
                            new Thread(() -> {
                                Snackbar snackbar = Snackbar.make(gameBoosterSwitch, R.string.loading, Snackbar.LENGTH_INDEFINITE);
                                snackbar.show();
                                // Turns off automatic sync for all accounts; the off branch below
                                // leaves it off.
                                ContentResolver.setMasterSyncAutomatically(false);
                                prefs.putBoolean("game_booster_less", true);
                                BatteryOptimizer.freeMemory();
                                // The same 14 packages are preselected in showForceStopDialog.
                                final String[] pkg = new String[] {
                                        "com.gbwhatsapp", "com.facebook.katana", "com.facebook.orca",
                                        "com.android.stk", "com.zhiliaoapp.musically", "com.whatsapp",
                                        "com.snapchat.android", "com.twitter.android", "com.instagram.android",
                                        "com.tumblr", "com.pinterest", "com.badoo.mobile", "com.tinder",
                                        "com.skype.raider"
                                };
                                BatteryOptimizer.killBackgroundApps(findContext(), pkg);
                                // Schedules the job even when the auto optimizer switch is off.
                                scheduleGameJob(true, findContext());

                                // The dialog needs the UI thread and a live activity; if the
                                // activity is gone, no dialog appears.
                                if (isActivityAlive()) activity.runOnUiThread(this::showForceStopDialog);

                                // Improve-battery mode is switched off, then brightness goes to
                                // 150 and the screen-off timeout to 100000 ms, which is 100
                                // seconds.
                                if (prefs.getBoolean("improve_battery_less", false)) {
                                    prefs.putBoolean("improve_battery_less", false);
                                    BatteryOptimizer.setImproveBattery(false, findContext());

                                    settingsWriter.setBrightness(150);
                                    settingsWriter.putInt("screen_off_timeout", 100000);
                                }

                                snackbar.dismiss();
                            }).start();
                        }
                    });
                }).start();
            } else {
                // Turning off only clears the flag and refreshes the notification; the scheduled
                // job and the sync setting stay as they are.
                new Thread(() -> {
                    prefs.putBoolean("game_booster_less", false);
                    GameBoosterNotification.refreshNotification(false, findContext());
                }).start();
            }
        });

        autoOptimizerSwitch.setOnCheckedChangeListener(null);
        autoOptimizerSwitch.setChecked(prefs.getBoolean("auto_optimizer_less", false));
        autoOptimizerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // setChecked(true) inside its own listener fires no second event, because the
                // switch is already checked.
                scheduleGameJob(true, findContext());
                autoOptimizerSwitch.setChecked(true);
                prefs.putBoolean("auto_optimizer_less", true);

                // Only one of the two auto optimizers stays enabled
                if (prefs.getBoolean("auto_optimizer_less_per", false)) {
                    // PerformanceFragment reads this flag when its view is next created, so its
                    // switch then shows off.
                    prefs.putBoolean("auto_optimizer_less_per", false);
                }
            } else {
                // cancelAll removes every job this app has scheduled, not just job 65.
                scheduleGameJob(false, findContext());
                prefs.putBoolean("auto_optimizer_less", false);
                autoOptimizerSwitch.setChecked(false);
            }
        });

        launchButton.setOnClickListener((v1) -> {
            openActivity(RunningAppsActivity.class);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (prefs.getBoolean("game_booster_less", false)) {
            gameBoosterSwitch.setChecked(true);
            GameBoosterNotification.refreshNotification(true, findContext());
        } else {
            gameBoosterSwitch.setChecked(false);
        }
    }

    /**
     * Does nothing once the activity is gone, so no start is attempted on a finishing activity.
     */
    private void openActivity(Class<?> activityClass) {
        if (isActivityAlive()) {
            findContext().startActivity(new Intent(this.getContext(), activityClass));
            this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!MyAccessibilityService.running) {
            findContext().stopService(new Intent(findContext(), OverlayWindowService.class));
        }

        if (prefs.getBoolean("game_booster_less", false)) {
            gameBoosterSwitch.setChecked(true);
            GameBoosterNotification.refreshNotification(false, findContext());
        } else {
            gameBoosterSwitch.setChecked(false);
        }
    }

    /**
     * Builds a one-shot job with id 65 that runs between 15 minutes (900000 ms) and 20 minutes
     * (1200000 ms) after scheduling. Scheduling again with the same id replaces the pending job,
     * and below Lollipop nothing is scheduled and the flag isn't written.
     */
    private void scheduleGameJob(boolean enabled, final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final PrefsManager prefsManager = PrefsManager.getInstance(context);
            final ComponentName componentName = new ComponentName(context, GameJobService.class);
            final JobInfo.Builder builder = new JobInfo.Builder(65, componentName);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            builder.setMinimumLatency(1000 * 60 * 15);
            builder.setOverrideDeadline(1000 * 60 * 20);
            builder.setRequiresCharging(false);

            if (scheduler != null) {
                if (enabled) {
                    scheduler.schedule(builder.build());
                    prefsManager.putBoolean("is_game_job_scheduled", true);
                } else {
                    scheduler.cancelAll();
                    prefsManager.putBoolean("is_game_job_scheduled", false);
                }
            } else {
                // A missing scheduler leaves "is_game_job_scheduled" unchanged.
                Logger.logError("Could not schedule job game service", context);
            }
        }
    }

    /**
     * Must be called on the UI thread, since it inflates the view there. The app lists load on a
     * worker thread, and the dialog is filled in and shown back on the UI thread.
     */
    private void showForceStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(findContext());
        final View v = getLayoutInflater().inflate(R.layout.dialog_list_force_stop_apps, null);
        builder.setTitle(R.string.choose_package_game);
        builder.setView(v);

        new Thread(() -> {
            final PackageHelper helper = new PackageHelper(findContext());
            final List<String> installedApps = helper.getLauncherPackages();
            final List<AppInfo> allApps = new ArrayList<>();
            final List<AppInfo> appsList = new ArrayList<>();

            final String[] pkgs = new String[] {
                    "com.gbwhatsapp", "com.facebook.katana", "com.facebook.orca",
                    "com.android.stk", "com.zhiliaoapp.musically", "com.whatsapp",
                    "com.snapchat.android", "com.twitter.android", "com.instagram.android",
                    "com.tumblr", "com.pinterest", "com.badoo.mobile", "com.tinder",
                    "com.skype.raider"
            };

            // Only listed packages that have a launcher entry are kept, so appsList is the
            // installed subset of the list.
            for (String pkg : pkgs) {
                if (installedApps.contains(pkg)) {
                    final AppInfo app = new AppInfo();
                    app.setPackageName(pkg);
                    app.setLabel(helper.getAppLabel(pkg));
                    app.setIcon(helper.getAppIcon(pkg));

                    appsList.add(app);
                }
            }

            // allApps covers every launcher package, so it holds separate AppInfo objects for the
            // packages already in appsList.
            for (String packageName : installedApps) {
                AppInfo app = new AppInfo();
                app.setPackageName(packageName);
                app.setLabel(helper.getAppLabel(packageName));
                app.setIcon(helper.getAppIcon(packageName));

                allApps.add(app);
            }

            // Both lists are sorted by label with case-sensitive compareTo, so "Zed" comes before
            // "apple".
            Collections.sort(appsList, (o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));
            Collections.sort(allApps, (o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));

            if (isActivityAlive()) {
                activity.runOnUiThread(() -> {
                    RecyclerView forceStopRv = v.findViewById(R.id.force_stop_apps_rv);
                    forceStopRv.setLayoutManager(new LinearLayoutManager(findContext(), RecyclerView.VERTICAL, false));
                    // Each adapter keeps its own selection; the switch only swaps which adapter
                    // the list shows.
                    AppListAdapter appsAdapter = new AppListAdapter(activity, appsList);
                    AppListAdapter allAppsAdapter = new AppListAdapter(activity, allApps);
                    forceStopRv.setAdapter(appsAdapter);

                    SwitchCompat forceStopSwitch = v.findViewById(R.id.force_stop_apps_switch);
                    forceStopSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) forceStopRv.setAdapter(allAppsAdapter);
                        else forceStopRv.setAdapter(appsAdapter);
                    });

                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Only the adapter showing when OK is pressed counts, so picks made in the
                        // other list are ignored.
                        final Set<AppInfo> appSet = ((AppListAdapter) forceStopRv.getAdapter()).getSelectedApps();
                        final Set<String> set = new HashSet<>();

                        for (AppInfo appInfo : appSet) {
                            set.add(appInfo.getPackageName());
                        }

                        // The set is saved even when empty, so the previous selection is
                        // overwritten.
                        appSetPrefs.putStringSet("force_stop_set", set);
                        // Force-stopping starts only with at least one app picked: the
                        // accessibility flag is set first, then the overlay service starts, then
                        // the apps are stopped.
                        if (!appSet.isEmpty()) {
                            MyAccessibilityService.setRunning(true);
                            findContext().startService(new Intent(findContext(), OverlayWindowService.class));
                            BatteryOptimizer.forceStopApps(activity, appSet);
                        }
                    });
                    // Cancel saves nothing and keeps the previous "force_stop_set".
                    builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
                    builder.show();
                });
            }
        }).start();
    }
}
