/*
 * Gives a one-shot optimize button and an auto-optimizer switch on a performance screen. The
 * button checks permissions on a worker thread, kills a fixed list of background apps on a second
 * worker thread, then shows a dialog for choosing apps to force-stop. The switch schedules or
 * cancels the GameJobService job with the same id 65 that GameBoosterFragment uses, and stores
 * "auto_optimizer_less_per" while clearing that screen's "auto_optimizer_less". Both screens
 * therefore share one pending job and one force-stop selection.
 */
package com.jalbelio.hebfpro.rootless.battery;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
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
import com.jalbelio.hebfpro.adapter.AppListAdapter;
import com.jalbelio.hebfpro.fragments.BaseFragment;
import com.jalbelio.hebfpro.model.AppInfo;
import com.jalbelio.hebfpro.service.GameJobService;
import com.jalbelio.hebfpro.service.OverlayWindowService;
import com.jalbelio.hebfpro.service.vip.MyAccessibilityService;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BatteryOptimizer;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PackageHelper;
import com.jalbelio.hebfpro.util.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PerformanceFragment extends BaseFragment {
    Button optimizeButton;
    /**
     * The primary view is shown and the secondary one hidden each time the view is created.
     */
    View primaryView, secondaryView;
    SwitchCompat autoOptimizerSwitch;
    private PrefsManager prefs;
    /**
     * Holds "force_stop_set", the package names picked in the force-stop dialog.
     */
    private AppPreferences appSetPrefs;

    /**
     * Must run before onCreateView reads any of the view fields.
     */
    private void bindViews(View view) {
        optimizeButton = view.findViewById(R.id.optimize);
        autoOptimizerSwitch = view.findViewById(R.id.auto_optimizer);
        secondaryView = view.findViewById(R.id.view5);
        primaryView = view.findViewById(R.id.view3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_performance_less, container, false);
        bindViews(v);
        appSetPrefs = AppPreferences.getInstance(findContext());
        primaryView.setVisibility(View.VISIBLE);
        secondaryView.setVisibility(View.GONE);
        prefs = PrefsManager.getInstance(findContext());

        // The permission check runs off the UI thread, and the result is handed back with
        // runOnUiThread.
        optimizeButton.setOnClickListener(v12 -> new Thread(() -> {
            final boolean hasPermissions = AppUtils.hasRequiredPermissions(findContext());
            activity.runOnUiThread(() -> {
                // Unlike the game booster, no saved flag needs resetting here; the user is only
                // asked for the permissions.
                if (!hasPermissions) {
                    AppUtils.requestRequiredPermissions(activity);
                } else {
                    // Killing apps runs on a second worker thread so the UI thread isn't blocked.
                    new Thread(() -> {
                        Snackbar.make(optimizeButton, R.string.loading, Snackbar.LENGTH_SHORT).show();
                        // The same 14 packages are preselected in showForceStopDialog.
                        final String[] pkg = new String[] {
                                "com.gbwhatsapp", "com.facebook.katana", "com.facebook.orca",
                                "com.android.stk", "com.zhiliaoapp.musically", "com.whatsapp",
                                "com.snapchat.android", "com.twitter.android", "com.instagram.android",
                                "com.tumblr", "com.pinterest", "com.badoo.mobile", "com.tinder",
                                "com.skype.raider"
                        };
                        BatteryOptimizer.killBackgroundApps(findContext(), pkg);
                        // The dialog needs the UI thread and a live activity; if the activity is
                        // gone, nothing appears.
                        if (isActivityAlive()) activity.runOnUiThread(this::showForceStopDialog);
                    }).start();
                }
            });
        }).start());

        // The listener is cleared first so restoring the saved state doesn't schedule or cancel
        // the job.
        autoOptimizerSwitch.setOnCheckedChangeListener(null);
        autoOptimizerSwitch.setChecked(prefs.getBoolean("auto_optimizer_less_per", false));
        autoOptimizerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Snackbar.make(autoOptimizerSwitch, R.string.loading, Snackbar.LENGTH_SHORT).show();
                scheduleGameJob(true, findContext());
                // This fires no second event, because the switch is already checked.
                autoOptimizerSwitch.setChecked(true);
                prefs.putBoolean("auto_optimizer_less_per", true);

                // Only one of the two auto optimizers stays enabled
                if (prefs.getBoolean("auto_optimizer_less", false)) {
                    // GameBoosterFragment's switch reads this flag when its view is created, so it
                    // then shows off; the job itself stays, since both screens use id 65.
                    prefs.putBoolean("auto_optimizer_less", false);
                }
            } else {
                // cancelAll removes every job this app has scheduled, including one scheduled from
                // the game booster screen.
                scheduleGameJob(false, findContext());
                prefs.putBoolean("auto_optimizer_less_per", false);
                autoOptimizerSwitch.setChecked(false);
            }
        });

        return v;
    }

    /**
     * Builds a one-shot job with id 65 that runs between 15 minutes (900000 ms) and 20 minutes
     * (1200000 ms) after scheduling, replacing any pending job with that id. Below Lollipop it
     * does nothing and leaves "is_game_job_scheduled" as it is.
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
                Logger.logError("Could not schedule job game service", context);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!MyAccessibilityService.running) {
            findContext().stopService(new Intent(findContext(), OverlayWindowService.class));
        }
    }

    /**
     * Must be called on the UI thread, since it inflates the view there. The app lists load on a
     * worker thread, and the dialog is filled in and shown back on the UI thread.
     */
    private void showForceStopDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(findContext());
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

            // Keeps only the listed packages that have a launcher entry.
            for (String pkg : pkgs) {
                if (installedApps.contains(pkg)) {
                    final AppInfo app = new AppInfo();
                    app.setPackageName(pkg);
                    app.setLabel(helper.getAppLabel(pkg));
                    app.setIcon(helper.getAppIcon(pkg));

                    appsList.add(app);
                }
            }

            // Every launcher package gets its own AppInfo, so listed apps appear here too as
            // separate objects.
            for (String packageName : installedApps) {
                AppInfo app = new AppInfo();
                app.setPackageName(packageName);
                app.setLabel(helper.getAppLabel(packageName));
                app.setIcon(helper.getAppIcon(packageName));

                allApps.add(app);
            }

            // Labels compare case-sensitively, so uppercase labels sort before lowercase ones.
            Collections.sort(appsList, (o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));
            Collections.sort(allApps, (o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));

            // If the activity is gone or finishing, the dialog is never shown.
            if (isActivityAlive()) {
                activity.runOnUiThread(() -> {
                    RecyclerView forceStopRv = v.findViewById(R.id.force_stop_apps_rv);
                    forceStopRv.setLayoutManager(new LinearLayoutManager(findContext(), RecyclerView.VERTICAL, false));
                    // Each adapter tracks its own selection; the switch only changes which one is
                    // shown.
                    AppListAdapter appsAdapter = new AppListAdapter(activity, appsList);
                    AppListAdapter allAppsAdapter = new AppListAdapter(activity, allApps);
                    forceStopRv.setAdapter(appsAdapter);

                    SwitchCompat forceStopSwitch = v.findViewById(R.id.force_stop_apps_switch);
                    forceStopSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) forceStopRv.setAdapter(allAppsAdapter);
                        else forceStopRv.setAdapter(appsAdapter);
                    });

                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Only the adapter showing when OK is pressed counts, so picks in the
                        // other list are dropped.
                        final Set<AppInfo> appSet = ((AppListAdapter) forceStopRv.getAdapter()).getSelectedApps();
                        final Set<String> set = new HashSet<>();

                        for (AppInfo appInfo : appSet) {
                            set.add(appInfo.getPackageName());
                        }

                        // The set is saved even when empty, overwriting the selection made on
                        // either screen.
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
