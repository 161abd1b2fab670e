/*
 * Shows a dashboard with live battery, RAM and storage readings, a profile card with chips and
 * achievement badges, and three mode toggles whose on/off state is kept in PrefsManager under
 * "improve_battery_less", "game_booster_less" and "auto_optimizer_less_per". onCreateView binds
 * the views, tints the bars for the theme, loads the profile, reads memory and storage on a worker
 * thread, and picks each toggle's listener from its stored flag. Each start listener installs the
 * matching stop listener and the reverse, so one button alternates behavior. Each start path also
 * clears the other two flags. A receiver registered in onResume and removed in onPause feeds the
 * battery bar, and a Handler repeats the RAM reading every second until onDestroyView. Chosen apps
 * are force-stopped through showForceStopDialog or startSocialAppsOptimizer, which start
 * OverlayWindowService and pass the packages to BatteryOptimizer.
 */
package com.jalbelio.hebfpro.rootless.battery;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.chip.Chip;
import android.support.design.chip.ChipGroup;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.CleanerActivity;
import com.jalbelio.hebfpro.adapter.AppListAdapter;
import com.jalbelio.hebfpro.fragments.BaseFragment;
import com.jalbelio.hebfpro.fragments.MyAccountFragment;
import com.jalbelio.hebfpro.model.AppInfo;
import com.jalbelio.hebfpro.model.LocalUser;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calls runOnUiThread and builds dialogs through the inherited activity field. Some worker threads
 * check that field for null, or check isAdded or isVisible, before they post back to the UI.
 */
public class DashboardFragment extends BaseFragment {

    /**
     * Holds the three mode flags that every toggle listener and lifecycle method reads and writes.
     * It is assigned in onCreateView.
     */
    PrefsManager prefs;
    /**
     * Each stop/start button's label switches between R.string.start and R.string.stop to match
     * its mode flag.
     */
    Button optimizeNowButton, stopVipButton, stopAutosButton, stopGameButton;
    TextView vipText, gameText, autoText, ramText, batteryText;

    /**
     * Both values are in megabytes. They are written on worker threads and read inside
     * runOnUiThread blocks. ramTotalMb is set only by the worker in onCreateView, and
     * refreshRamUsage derives the used amount from it.
     */
    private long ramUsedMb = 0, ramTotalMb = 0;
    TextView storageText;
    private TextView achievementName, achievementSum;

    ProgressBar ramProgress, batteryProgress, storageProgress;

    /**
     * The worker in onCreateView creates this object, and refreshRamUsage fills it again on each
     * tick.
     */
    ActivityManager.MemoryInfo memoryInfo;
    ActivityManager activityManager;
    Thread memoryThread;
    /**
     * Kept in a field so onDestroyView can stop the self-reposting RAM refresh.
     */
    private Handler ramHandler;

    private Button myAccountButton;
    private CircleImageView userPhoto;
    private TextView userName;
    private TextView userDescription;
    private TextView cloudBackupText;
    private ChipGroup chipGroup;
    private LinearLayout ramLayout;
    private LinearLayout achievementLayout;

    AppPreferences settings;
    SettingsWriter settingsWriter;


    /**
     * Fed by ACTION_BATTERY_CHANGED broadcasts only while the fragment is resumed. A broadcast
     * without EXTRA_LEVEL shows 0%.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The maximum is fixed at 100 and the level is used as is. For example, level 57 fills
            // 57 of 100 and reads "57%".
            batteryProgress.setMax(100);
            int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryProgress.setProgress(current);
            batteryText.setText(current + "%");
        }

    };

    /**
     * Builds one profile chip. Only when setStroke is true does it add a 2.5 stroke and a lighter
     * background. "green" and "dark_green" share the green accent pair, "white" uses the white
     * pair, and any other theme, including the default "darkness", keeps colorAccent. Only the
     * "Pro user" chip asks for a stroke.
     */
    private Chip createChip(final String text, boolean setStroke) {
        Chip chip = new Chip(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        chip.setLayoutParams(params);
        chip.setText(text);

        if (setStroke) {
            int color = R.color.colorAccent;
            int colorLighter = R.color.colorAccentLighter;
            switch (settings.getString("theme", "darkness")) {
                case "green":
                case "dark_green":
                    color = R.color.colorAccentGreen;
                    colorLighter = R.color.colorAccentGreenLighter;
                    break;
                case "white":
                    color = R.color.colorAccentWhite;
                    colorLighter = R.color.colorAccentWhiteLighter;
                    break;
            }
            chip.setChipBackgroundColorResource(colorLighter);
            chip.setChipStrokeWidth(2.5F);
            chip.setChipStrokeColorResource(color);
        }
        return chip;
    }

    /**
     * Below Lollipop this does nothing and leaves "is_game_job_scheduled" as it is. On Lollipop
     * and later, it schedules or cancels the GameJobService job and stores the result in that
     * flag.
     */
    private void scheduleGameJob(boolean schedule, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrefsManager prefsManager = PrefsManager.getInstance(context);
            ComponentName jobService = new ComponentName(context, GameJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(65, jobService);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The job may run no sooner than 900000 ms (15 minutes) and must run by 1200000 ms (20
            // minutes). No periodic setting is made, so it is a one-shot job.
            builder.setMinimumLatency(900000);
            builder.setOverrideDeadline(1200000);
            builder.setRequiresCharging(false);

            if (scheduler != null) {
                if (schedule) {
                    scheduler.schedule(builder.build());
                    prefsManager.putBoolean("is_game_job_scheduled", true);
                } else {
                    // cancelAll cancels every job this app has scheduled through JobScheduler, not
                    // only this one. The game and auto modes therefore share one cancellation.
                    scheduler.cancelAll();
                    prefsManager.putBoolean("is_game_job_scheduled", false);
                }
            } else {
                // If no JobScheduler is available, the flag is not updated and only an error is
                // logged.
                Logger.logError("Could not schedule job game service", context);
            }

        }
    }

    /**
     * The runnable reposts itself every 1000 ms on the looper of the thread that built the
     * Handler. Here that is the thread running onCreateView. onDestroyView removes the callbacks.
     */
    private void startRamRefresh() {
        // The same Handler is stored in the field and captured as a final local, so the runnable
        // can repost itself and onDestroyView can cancel it.
        final Handler handler = ramHandler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick only starts a new thread, so the looper is never blocked by the memory
                // query.
                refreshRamUsage();
                //call the handler again after 1 sec
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending runnable and message on this handler. Without this,
        // the reposting runnable would keep writing to ramProgress and ramText after the view is
        // gone.
        ramHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts a new thread on every call. Used memory is ramTotalMb minus the current available
     * megabytes. For example, availMem 1258291200 / 1048576 = 1200 MB, and with a total of 3800
     * the bar shows 2600 and the text reads "2600 MB". Any exception resets the value to 0.
     */
    private void refreshRamUsage() {

        memoryThread = new Thread(() -> {
            try {
                activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(memoryInfo);

                // The division by 1048576 (1024 × 1024) is integer division, so partial megabytes
                // are dropped.
                long availableMegs = memoryInfo.availMem / 1048576L;
                ramUsedMb = ramTotalMb - availableMegs;
            } catch (Exception ignored) {
                ramUsedMb = 0;
            }

            // If the fragment has no activity any more, the result is dropped instead of being
            // posted.
            if (activity == null) return;

            activity.runOnUiThread(() -> {
                // ramProgress's maximum was set to the total in megabytes, so the used megabytes
                // fill it in proportion.
                ramProgress.setProgress((int) ramUsedMb);
                ramText.setText(ramUsedMb + " MB");
            });
        });

        memoryThread.start();

    }

    /**
     * Turns battery mode off. It resets the labels and the flag, turns sync back on, restores
     * brightness 150 and screen_off_timeout 100_000, turns BatteryOptimizer off, cancels all jobs,
     * and rearms the button with the start listener.
     */
    private View.OnClickListener createStopVipListener() {
        return v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                try {
                    // checkBatteryCharging toggles the saver rather than setting it. It is called
                    // here only while power save is on, so it turns the saver off, and only when
                    // the device is not charging.
                    if (powerManager.isPowerSaveMode())
                        checkBatteryCharging();
                } catch (Exception e) {
                    Logger.logException(e, getActivity());
                }
            }
            stopVipButton.setText(getString(R.string.start));
            vipText.setText(getString(R.string.service_not_running));
            prefs.putBoolean("improve_battery_less", false);
            setMasterSyncEnabled(true);
            settingsWriter.setBrightness(150);
            settingsWriter.putInt("screen_off_timeout", 100_000);
            BatteryOptimizer.setImproveBattery(false, getActivity());
            scheduleGameJob(false, getActivity());
            stopVipButton.setOnClickListener(createStartVipListener());
        };
    }

    /**
     * The usage-stats check runs off the UI thread, and its result is handled on the UI thread.
     * Without the permission, the request is shown and the start listener stays in place, so the
     * next press tries again. With the permission, a second worker applies the battery settings.
     */
    private View.OnClickListener createStartVipListener() {
        return v -> new Thread(() -> {
            final boolean isUsageStatsGranted = AppUtils.hasUsageStatsPermission(getActivity());

            activity.runOnUiThread(() -> {
                if (!isUsageStatsGranted) {
                    AppUtils.requestUsageStatsPermission(activity);
                    return;
                }

                new Thread(() -> {
                    Snackbar.make(stopVipButton, R.string.loading, Snackbar.LENGTH_LONG).show();
                    // Sets the dim settings and disables sync. These are the same values the
                    // charging dialog's continue button applies.
                    prefs.putBoolean("improve_battery_less", true);
                    ContentResolver.setMasterSyncAutomatically(false);
                    scheduleGameJob(true, getActivity());
                    BatteryOptimizer.setImproveBattery(true, getActivity());
                    settingsWriter.setBrightness(0);

                    settingsWriter.putInt("screen_off_timeout", 6_000);

                    // If game booster mode was on, its notification is turned off here. Its flag
                    // is cleared again without condition below.
                    if (prefs.getBoolean("game_booster_less", false)) {
                        prefs.putBoolean("game_booster_less", false);
                        GameBoosterNotification.refreshNotification(false, getActivity());
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                        try {
                            // This is the reverse of the stop path. The saver is toggled only
                            // while it is off and the device is not charging, so it is turned on.
                            if (!pm.isPowerSaveMode())
                                checkBatteryCharging();
                        } catch (Exception e) {
                            Logger.logException(e, getActivity());
                        }
                    }

                    // Starting battery mode clears the flags of the other two modes.
                    prefs.putBoolean("game_booster_less", false);
                    prefs.putBoolean("auto_optimizer_less_per", false);

                    // showVipRunningState can open dialogs, so it runs only while the fragment is
                    // visible.
                    if (isVisible()) {
                        activity.runOnUiThread(this::showVipRunningState);
                    }

                }).start();

                // The stop listener is installed at once on the UI thread, before the settings
                // worker finishes.
                stopVipButton.setOnClickListener(createStopVipListener());
            });
        }).start();
    }

    /**
     * Turns game booster mode off. It clears the flag, hides the notification and rearms the start
     * listener. It does not touch the scheduled job or sync.
     */
    private View.OnClickListener createStopGameListener() {
        return v -> {
            gameText.setText(getString(R.string.service_not_running));
            stopGameButton.setText(getString(R.string.start));
            prefs.putBoolean("game_booster_less", false);
            GameBoosterNotification.refreshNotification(false, getActivity());
            stopGameButton.setOnClickListener(createStartGameListener());
        };
    }

    /**
     * Requires usage-stats permission. On start it disables sync, sets the flag, opens the
     * force-stop picker and schedules the job. It then forces the other two modes to show as
     * stopped and clears their flags.
     */
    private View.OnClickListener createStartGameListener() {
        return v -> {
            if (!AppUtils.hasUsageStatsPermission(getActivity())) {
                AppUtils.requestUsageStatsPermission(activity);
            } else {
                gameText.setText(getString(R.string.running));
                stopGameButton.setText(getString(R.string.stop));
                Snackbar.make(optimizeNowButton, R.string.loading, Snackbar.LENGTH_SHORT).show();
                setMasterSyncEnabled(false);
                prefs.putBoolean("game_booster_less", true);
                showForceStopDialog();
                scheduleGameJob(true, getActivity());

                // If battery mode was running, its dim brightness, short timeout and optimizer are
                // rolled back before its flag is cleared.
                if (prefs.getBoolean("improve_battery_less", false)) {
                    prefs.putBoolean("improve_battery_less", false);
                    BatteryOptimizer.setImproveBattery(false, getActivity());
                    settingsWriter.setBrightness(150);
                    settingsWriter.putInt("screen_off_timeout", 100_000);
                }

                stopVipButton.setText(getString(R.string.start));
                vipText.setText(getString(R.string.service_not_running));
                stopAutosButton.setText(getString(R.string.start));
                autoText.setText(getString(R.string.service_not_running));
                prefs.putBoolean("improve_battery_less", false);
                prefs.putBoolean("auto_optimizer_less_per", false);
                stopGameButton.setOnClickListener(createStopGameListener());
            }
        };
    }

    /**
     * Turns auto mode off. scheduleGameJob(false) cancels every job of this app, including one
     * scheduled by the game or battery start paths.
     */
    private View.OnClickListener createStopAutoListener() {
        return v -> {
            autoText.setText(getString(R.string.service_not_running));
            stopAutosButton.setText(getString(R.string.start));
            scheduleGameJob(false, getActivity());
            prefs.putBoolean("auto_optimizer_less_per", false);
            stopAutosButton.setOnClickListener(createStartAutoListener());
        };
    }

    /**
     * Sets auto mode and clears the other two modes' flags and labels. It calls neither
     * BatteryOptimizer nor SettingsWriter, and it checks no permission.
     */
    private View.OnClickListener createStartAutoListener() {
        return v -> {
            Snackbar.make(stopAutosButton, R.string.loading, Snackbar.LENGTH_SHORT).show();
            autoText.setText(getString(R.string.running));
            stopAutosButton.setText(getString(R.string.stop));
            scheduleGameJob(true, getActivity());
            prefs.putBoolean("auto_optimizer_less_per", true);
            stopAutosButton.setOnClickListener(createStopAutoListener());
            stopGameButton.setText(getString(R.string.start));
            gameText.setText(getString(R.string.service_not_running));
            stopVipButton.setText(getString(R.string.start));
            vipText.setText(getString(R.string.service_not_running));
            prefs.putBoolean("improve_battery_less", false);
            prefs.putBoolean("game_booster_less", false);
        };
    }

    /**
     * Fills the profile card. Chips are added in order: "Pro user" with a stroke, then the user
     * type, then "Advanced" if it is unlocked or earned, then the device brand and model. A
     * signed-in user gets a name and email with fallbacks, a backup count from the database and a
     * downloaded photo. An anonymous user gets fixed placeholders. Either way, the count is shown
     * out of 8, the number of badge types createAchievementBadge knows.
     */
    @SuppressLint("SetTextI18n")
    private void loadUserProfile() {
        final LocalUser localUser = App.getLocalUser();

        chipGroup.addView(createChip("Pro user", true));
        // A user_type of 1, the default, shows the normal label. Any other value shows the expert
        // label.
        chipGroup.addView(createChip(getString(settings.getInt("user_type", 1) == 1 ? R.string.normal_user : R.string.expert_user), false));
        if (settings.getBoolean("unlocked_advanced_options", false) || settings.getStringSet("achievement_set", new HashSet<>()).contains("advanced"))
            chipGroup.addView(createChip("Advanced", false));
        chipGroup.addView(createChip(Build.BRAND + " " + Build.MODEL, false));

        if (localUser != null) {
            userPhoto.setImageResource(R.drawable.ic_user);
            userName.setText(localUser.getDisplayName() == null ? getString(R.string.default_username) : localUser.getDisplayName());
            userDescription.setText(localUser.getEmail() == null ? getString(R.string.default_username) : localUser.getEmail());
            if (AppUtils.isOnline(getActivity())) {
                // A one-shot read of local-user/<uid>/backup. Any non-null value counts as exactly
                // one backup, and an absent node counts as zero.
                FirebaseDatabase.getInstance().getReference()
                        .child("local-user")
                        .child(localUser.getUid())
                        .child("backup")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The callback can arrive after the fragment has left the screen.
                                // The guard keeps it from touching views or getActivity.
                                if (!isVisible()) return;
                                try {
                                    final Map map = (Map) dataSnapshot.getValue();

                                    if (map != null)
                                        cloudBackupText.setText(getActivity().getResources().getQuantityString(R.plurals.backups_count, 1, 1));
                                    else
                                        cloudBackupText.setText(getActivity().getResources().getQuantityString(R.plurals.backups_count, 0, 0));

                                } catch (Exception e) {
                                    // If the value is not a Map, the failed cast lands here. The
                                    // count text is then left unchanged.
                                    Toast.makeText(activity, R.string.data_restore_failed, Toast.LENGTH_LONG).show();
                                    Logger.logError("Failed to fetch backup data from server: " + e.getMessage(), getActivity());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                if (!isVisible()) return;
                                cloudBackupText.setText(R.string.you_are_offline);
                            }
                        });
            } else {
                cloudBackupText.setText(R.string.you_are_offline);
            }

            // Downloads the photo off the UI thread. Any exception is swallowed, which leaves the
            // ic_user placeholder set above.
            new Thread(() -> {
                try {
                    InputStream in = new URL(localUser.getPhotoUrl()).openConnection().getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    activity.runOnUiThread(() -> userPhoto.setImageDrawable(new BitmapDrawable(getActivity().getResources(), bitmap)));
                } catch (Exception ignored) {
                }
            }).start();

            // Achievements
            List<String> achievements = localUser.getAchievements();
            if (achievements != null) {
                // Duplicates are removed before counting. For example, ["backup", "backup",
                // "help"] gives a set of 2, so the text reads 2 of 8 and two badges are shown.
                final Set<String> achievementSet = new HashSet<>(achievements);
                achievementSum.setText(getString(R.string.achievements_format, achievementSet.size(), 8));
                for (String achievement : achievementSet) {
                    achievementLayout.addView(createAchievementBadge(achievement));
                }
            } else {
                achievementSum.setText(getString(R.string.achievements_format, 0, 8));
            }

        } else {
            // Anonymous
            Set<String> achievements = settings.getStringSet("achievement_set", new HashSet<>());
            // Anonymous users read their achievements from the locally stored "achievement_set"
            // instead of the user object.
            if (!achievements.isEmpty()) {
                achievementSum.setText(getString(R.string.achievements_format, achievements.size(), 8));

                for (String achievement : achievements) {
                    achievementLayout.addView(createAchievementBadge(achievement));
                }
            } else {
                achievementSum.setText(getString(R.string.achievements_format, 0, 8));
            }

            userPhoto.setImageResource(R.drawable.ic_anonymous);
            userPhoto.setCircleBackgroundColor(Color.parseColor("#78909c"));
            userPhoto.setBorderColor(Color.parseColor("#ffffff"));
            userName.setText(R.string.anonymous);
            userDescription.setText(R.string.default_username);
            cloudBackupText.setText(R.string.you_are_offline);
        }

        // If the host is not an AppCompatActivity, the cast throws. Any failure shows a toast and
        // is logged instead of opening the account screen.
        myAccountButton.setOnClickListener(view -> {
            try {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                AppUtils.replaceFragment(appCompatActivity.getSupportFragmentManager(), appCompatActivity.getSupportActionBar(), getString(R.string.my_account), new MyAccountFragment());
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                Logger.logException(e, getActivity());
            }
        });
    }

    /**
     * Passing a null receiver only returns the sticky battery intent, and nothing stays
     * registered. Only the CHARGING and FULL states count as charging. A missing status reads as
     * -1, so it counts as not charging and the saver is toggled.
     */
    private void checkBatteryCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getActivity().registerReceiver(null, ifilter);

        if (batteryStatus == null) return;

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        if (!isCharging)
            BatteryOptimizer.toggleBatterySaver(getActivity());
    }

    /**
     * Sets battery mode's labels to running and the other two to stopped. It then runs the
     * charging check and turns sync off.
     */
    private void showVipRunningState() {
        stopVipButton.setText(getString(R.string.stop));
        vipText.setText(getString(R.string.running));
        stopGameButton.setText(getString(R.string.start));
        gameText.setText(getString(R.string.service_not_running));
        stopAutosButton.setText(getString(R.string.start));
        autoText.setText(getString(R.string.service_not_running));
        showChargingDialog();
        setMasterSyncEnabled(false);
    }

    /**
     * When the device is not charging, this only opens the force-stop picker. When it is charging
     * or full, normal brightness and timeout are restored first, and the user then chooses to
     * cancel battery mode or continue.
     */
    private void showChargingDialog() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getActivity().registerReceiver(null, ifilter);

        if (batteryStatus == null) return;

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        if (!isCharging) {
            showForceStopDialog();
            return;
        }

        // These restores run before the user chooses, so the dim values from the start path are
        // not in effect while the dialog is open.
        settingsWriter.setBrightness(150);
        settingsWriter.putInt("screen_off_timeout", 100_000);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Run, Barry, RUN!");
        dialog.setMessage(R.string.charging_dialog);
        // Cancelling rolls battery mode back. It clears the flag, restores labels, sync and screen
        // settings, turns the optimizer off and cancels all jobs.
        dialog.setNegativeButton(android.R.string.cancel, (d, i) -> {
            prefs.putBoolean("improve_battery_less", false);
            stopVipButton.setText(getString(R.string.start));
            vipText.setText(getString(R.string.service_not_running));
            setMasterSyncEnabled(true);
            settingsWriter.setBrightness(150);
            settingsWriter.putInt("screen_off_timeout", 100_000);
            BatteryOptimizer.setImproveBattery(false, getActivity());
            prefs.putBoolean("improve_battery_less", false);
            scheduleGameJob(false, getActivity());
        });
        // Continuing applies the dim settings again and removes the game booster notification if
        // that mode was on. It then opens the force-stop picker.
        dialog.setPositiveButton(R.string.continue_alert, (d, i) -> {
            prefs.putBoolean("improve_battery_less", true);
            stopVipButton.setText(getString(R.string.stop));
            vipText.setText(getString(R.string.running));
            setMasterSyncEnabled(false);
            scheduleGameJob(true, getActivity());
            BatteryOptimizer.setImproveBattery(true, getActivity());
            settingsWriter.setBrightness(0);
            settingsWriter.putInt("screen_off_timeout", 6_000);

            if (prefs.getBoolean("game_booster_less", false)) {
                prefs.putBoolean("game_booster_less", false);
                GameBoosterNotification.refreshNotification(false, getActivity());
            }

            showForceStopDialog();
        });
        dialog.show();
    }

    /**
     * Checks each listed package with isPackageInstalled, not with launcher presence as
     * showForceStopDialog does. The installed ones are force-stopped in one batch. If none is
     * installed, only a toast is shown.
     */
    @SuppressLint("SetTextI18n")
    private void startSocialAppsOptimizer() {
        final String[] socialApps = new String[]{"com.gbwhatsapp",
                "com.facebook.katana", "com.facebook.orca",
                "com.android.stk", "com.zhiliaoapp.musically",
                "com.whatsapp", "com.snapchat.android", "com.twitter.android",
                "com.instagram.android", "com.tumblr", "com.pinterest", "com.badoo.mobile",
                "com.tinder", "com.skype.raider"};

        List<String> installedApps = new ArrayList<>();
        for (String socialApp : socialApps) {
            boolean installed = isPackageInstalled(socialApp);
            if (installed) installedApps.add(socialApp);
        }

        if (!installedApps.isEmpty()) {
            // The accessibility service is marked as running before OverlayWindowService starts.
            // onDestroy stops the overlay only when that mark is false.
            MyAccessibilityService.setRunning(true);
            getActivity().startService(new Intent(getActivity(), OverlayWindowService.class));
            BatteryOptimizer.forceStopPackages(activity, installedApps);
        } else
            Toast.makeText(activity, "Not necessary right now", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the dialog only after a worker has built both app lists. Only apps in the fixed list
     * that have a launcher entry go into the social list, in list order. Every launcher package
     * goes into the full list. The switch swaps which adapter the list shows, and OK saves and
     * force-stops what is selected in that adapter.
     */
    @SuppressLint("SetTextI18n")
    private void showForceStopDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") final View view = getLayoutInflater().inflate(R.layout.dialog_list_force_stop_apps, null);

        dialog.setTitle(R.string.choose_package_game);
        dialog.setView(view);

        new Thread(() -> {
            PackageHelper packageHelper = new PackageHelper(getActivity());
            List<String> launcherApps = packageHelper.getLauncherPackages();
            final List<AppInfo> allAppInfoList = new ArrayList<>();
            final List<AppInfo> socialAppInfoList = new ArrayList<>();
            final String[] socialApps = new String[]{"com.gbwhatsapp",
                    "com.facebook.katana", "com.facebook.orca",
                    "com.android.stk", "com.zhiliaoapp.musically",
                    "com.whatsapp", "com.snapchat.android", "com.twitter.android",
                    "com.instagram.android", "com.tumblr", "com.pinterest", "com.badoo.mobile",
                    "com.tinder", "com.skype.raider"};

            for (String socialApp : socialApps) {
                boolean launchable = launcherApps.contains(socialApp);
                if (launchable) {
                    AppInfo app = new AppInfo();
                    app.setPackageName(socialApp);
                    app.setLabel(packageHelper.getAppLabel(socialApp));
                    app.setIcon(packageHelper.getAppIcon(socialApp));
                    socialAppInfoList.add(app);
                }
            }
            for (String packageName : launcherApps) {
                final AppInfo app = new AppInfo();
                app.setPackageName(packageName);
                app.setLabel(packageHelper.getAppLabel(packageName));
                app.setIcon(packageHelper.getAppIcon(packageName));
                allAppInfoList.add(app);
            }
            // Both lists are sorted with case-sensitive String.compareTo on the label. For
            // example, "Zoom" sorts before "apps" because 'Z' (90) is less than 'a' (97).
            Collections.sort(socialAppInfoList, (left, right) -> left.getLabel().compareTo(right.getLabel()));
            Collections.sort(allAppInfoList, (left, right) -> left.getLabel().compareTo(right.getLabel()));
            
            // If the activity is gone, the lists are discarded and no dialog is shown.
            if (!isActivityAlive()) return;

            activity.runOnUiThread(() -> {
                final RecyclerView rv = view.findViewById(R.id.force_stop_apps_rv);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                rv.setLayoutManager(layoutManager);
                final AppListAdapter socialAdapter = new AppListAdapter(activity, socialAppInfoList);
                final AppListAdapter allAdapter = new AppListAdapter(activity, allAppInfoList);
                rv.setAdapter(socialAdapter);

                SwitchCompat switchCompat = view.findViewById(R.id.force_stop_apps_switch);
                switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked)
                        rv.setAdapter(allAdapter);
                    else
                        rv.setAdapter(socialAdapter);
                });

                dialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    // Only the adapter showing when OK is pressed is read. Selections made in the
                    // other list are ignored.
                    final Set<AppInfo> appInfoSet = ((AppListAdapter) rv.getAdapter()).getSelectedApps();
                    final Set<String> appSet = new HashSet<>();
                    for (AppInfo app : appInfoSet) {
                        appSet.add(app.getPackageName());
                    }
                    // The set is stored even when empty, which replaces any earlier
                    // force_stop_set.
                    settings.putStringSet("force_stop_set", appSet);
                    if (!appInfoSet.isEmpty()) {
                        MyAccessibilityService.setRunning(true);
                        getActivity().startService(new Intent(getActivity(), OverlayWindowService.class));
                        BatteryOptimizer.forceStopApps(activity, appInfoSet);
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
                    // Nothing to do here
                });
                dialog.show();
            });
        }).start();
    }

    /**
     * Clicking a badge shows its name and replaces the achievementSum text, which held the "x of
     * 8" count, with the badge's summary.
     */
    private View.OnClickListener createAchievementClickListener(final int titleRes, final int sumRes) {
        return v -> {
            achievementName.setVisibility(View.VISIBLE);
            achievementName.setText(titleRes);
            achievementSum.setText(sumRes);
        };
    }

    /**
     * Builds a 36dp circle with a 12dp right margin holding the first two letters of the type, so
     * "command-line" shows "CO". The type must have at least two characters, or substring throws.
     * Only the eight known types get a click listener; any other type returns a badge that does
     * nothing on click.
     */
    private FrameLayout createAchievementBadge(final String type) {
        // The cast truncates. At density 2.0 the badge is 72 px and the margin is 24 px, and at
        // 1.5 they are 54 and 18.
        final int sizePx = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        final int marginPx = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        final FrameLayout frameLayout = new FrameLayout(getActivity());
        final TextView textView = new TextView(getActivity());
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePx, sizePx);
        params.setMargins(0, 0, marginPx, 0);
        frameLayout.setLayoutParams(params);
        Resources.Theme theme = activity.getTheme();
        TypedValue typedValue = new TypedValue();
        // When the theme defines iconColor, the circle drawable is filtered with that color.
        // Otherwise the drawable is used as it is.
        if (theme.resolveAttribute(R.attr.iconColor, typedValue, true)) {
            final Drawable circleDrawable = getResources().getDrawable(R.drawable.circulo_light);
            circleDrawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC);
            frameLayout.setBackground(circleDrawable);
        } else {
            frameLayout.setBackgroundResource(R.drawable.circulo_light);
        }
        textView.setLayoutParams(new FrameLayout.LayoutParams(sizePx, sizePx));
        textView.setText(type.substring(0, 2).toUpperCase());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#ffffff"));

        // Here the theme defaults to "light". For "amoled", "dark_green" and "darkness", the white
        // text is replaced with a dark one.
        final String theme2 = settings.getString("theme", "light");
        if (theme2.equals("amoled") || theme2.equals("dark_green") || theme2.equals("darkness")) {
            textView.setTextColor(Color.parseColor("#212121"));
        }

        frameLayout.addView(textView);

        switch (type) {
            case "sharing":
                frameLayout.setOnClickListener(createAchievementClickListener(R.string.achievement_sharing, R.string.achievement_sharing_sum));
                return frameLayout;
            case "rootless":
                frameLayout.setOnClickListener(createAchievementClickListener(R.string.achievement_rootless, R.string.achievement_rootless_sum));
                return frameLayout;
            case "tunable":
                frameLayout.setOnClickListener(createAchievementClickListener(R.string.achievement_tunable, R.string.achievement_tunable_sum));
                return frameLayout;
            case "advanced":
                frameLayout.setOnClickListener(createAchievementClickListener(R.string.advanced_options, R.string.achievement_advanced_sum));
                return frameLayout;
            case "backup":
                frameLayout.setOnClickListener(createAchievementClickListener(R.string.achievement_backup, R.string.achievement_backup_sum));
                return frameLayout;
            case "help":
                frameLayout.setOnClickListener(createAchievementClickListener(R.string.achievement_help, R.string.achievement_help_sum));
                return frameLayout;
            case "prop":
                frameLayout.setOnClickListener(createAchievementClickListener(R.string.achievement_prop, R.string.achievement_prop_sum));
                return frameLayout;
            case "command-line":
                frameLayout.setOnClickListener(createAchievementClickListener(R.string.achievement_command_line, R.string.achievement_command_line_sum));
                return frameLayout;
            default:
                return frameLayout;
        }
    }

    private void setMasterSyncEnabled(boolean enabled) {
        ContentResolver.setMasterSyncAutomatically(enabled);
    }

    /**
     * getPackageInfo with flags 0 either returns or throws NameNotFoundException, so the exception
     * alone means not installed.
     */
    private boolean isPackageInstalled(final String packageName) {
        final PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Takes a color resource id. On Lollipop and later it applies a tint list, and on older
     * versions it applies an SRC_IN color filter to the progress drawable. The same is done for
     * the battery, RAM and storage bars.
     */
    @SuppressWarnings("deprecation")
    private void tintProgressBars(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            batteryProgress.setProgressTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(getActivity(), color)));
        } else {
            batteryProgress.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(getActivity(), color),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ramProgress.setProgressTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(getActivity(), color)));

        } else {
            ramProgress.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(getActivity(), color),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            storageProgress.setProgressTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(getActivity(), color)));

        } else {
            storageProgress.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(getActivity(), color),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Must run before any other method touches the view fields, since they are all null until
     * assigned here.
     */
    private void bindViews(@NonNull View v) {
        optimizeNowButton = v.findViewById(R.id.optimize_now);
        stopVipButton = v.findViewById(R.id.stop_vip);
        stopGameButton = v.findViewById(R.id.stop_game);
        stopAutosButton = v.findViewById(R.id.stop_autos);
        vipText = v.findViewById(R.id.vip_text);
        gameText = v.findViewById(R.id.gametext);
        autoText = v.findViewById(R.id.autotext);
        ramLayout = v.findViewById(R.id.dashboard_ram_layout);
        ramProgress = v.findViewById(R.id.dashboard_progress_ram);
        batteryProgress = v.findViewById(R.id.dashboard_progress_battery);
        batteryText = v.findViewById(R.id.dashboard_battery);
        ramText = v.findViewById(R.id.dashboard_ram);
        storageProgress = v.findViewById(R.id.dashboard_progress_storage);
        storageText = v.findViewById(R.id.dashboard_storage);
        myAccountButton = v.findViewById(R.id.dashboard_button_my_account);
        userName = v.findViewById(R.id.dashboard_user_name);
        userDescription = v.findViewById(R.id.dashboard_user_description);
        cloudBackupText = v.findViewById(R.id.dashboard_cloud_backup);
        userPhoto = v.findViewById(R.id.dashboard_user_photo);
        chipGroup = v.findViewById(R.id.dashboard_chip_group);
        achievementLayout = v.findViewById(R.id.dashboard_achievement_layout);
        achievementName = v.findViewById(R.id.dashboard_achievement_name);
        achievementSum = v.findViewById(R.id.dashboard_achievement_sum);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dashboard_less, container, false);
        bindViews(view);

        prefs = PrefsManager.getInstance(getContext());
        settings = AppPreferences.getInstance(getContext());
        settingsWriter = new SettingsWriter(getActivity());

        // Uses the same theme-to-accent mapping as createChip.
        switch (settings.getString("theme", "darkness")) {
            case "green":
            case "dark_green":
                tintProgressBars(R.color.colorAccentGreen);
                break;
            case "white":
                tintProgressBars(R.color.colorAccentWhite);
                break;
            default:
                tintProgressBars(R.color.colorAccent);
                break;
        }

        // The RAM card and the optimize button do the same thing. Both need usage-stats permission
        // before running the social app optimizer.
        ramLayout.setOnClickListener((View vi) -> {
            if (!AppUtils.hasUsageStatsPermission(getActivity())) {
                AppUtils.requestUsageStatsPermission(activity);
            } else {
                Snackbar.make(optimizeNowButton, R.string.loading, Snackbar.LENGTH_LONG).show();
                startSocialAppsOptimizer();
            }
        });

        optimizeNowButton.setOnClickListener((View vi) -> {
            if (!AppUtils.hasUsageStatsPermission(getActivity()))
                AppUtils.requestUsageStatsPermission(activity);
            else {
                Snackbar.make(optimizeNowButton, R.string.loading, Snackbar.LENGTH_LONG).show();
                startSocialAppsOptimizer();
            }
        });

        loadUserProfile();

        // Reads memory and storage off the UI thread. For example, totalMem 4000000000 / 1048576
        // gives a total of 3814 MB. If the read fails, the used amount and ramProgress's maximum
        // are both set to 0.
        new Thread(() -> {
            try {
                memoryInfo = new ActivityManager.MemoryInfo();
                activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(memoryInfo);

                long totalMegs = memoryInfo.totalMem / 1048576L;
                long availableMegs = memoryInfo.availMem / 1048576L;
                ramTotalMb = totalMegs;
                ramUsedMb = totalMegs - availableMegs;
                ramProgress.setMax((int) totalMegs);
            } catch (Exception ex) {
                ramUsedMb = 0;
                ramProgress.setMax(0);
            }

            // Without storage permission, both values stay at 1 and the text shows "?".
            double storageTotal = 1, storageFree = 1;
            if (AppUtils.hasStoragePermission(getActivity())) {
                final File pathFree = Environment.getExternalStorageDirectory();
                // The total comes from the data directory and the free space from external
                // storage. Both are divided as longs before widening, so partial megabytes are
                // lost. For example, 64000000000 bytes gives 61035 MB.
                storageTotal = Environment.getDataDirectory().getTotalSpace() / 1024 / 1024;
                storageFree = pathFree.getFreeSpace() / 1024 / 1024;
            }

            // Results are posted only while the fragment is still attached.
            if (activity != null && isAdded()) {
                final double finalStorageTotal = storageTotal;
                final double finalStorageFree = storageFree;
                final double storageBusy = storageTotal - storageFree;

                activity.runOnUiThread(() -> {
                    String storageString = "?";
                    if (AppUtils.hasStoragePermission(getActivity())) {
                        storageProgress.setMax((int) finalStorageTotal);
                        // Each value is cast separately, so progress is the total minus the free
                        // amount in whole megabytes.
                        storageProgress.setProgress((int) finalStorageTotal - (int) finalStorageFree);
                        // Used megabytes divided by 1024 gives gigabytes. For example, 61035 -
                        // 19073 = 41962 MB gives about 40.98 before formatting.
                        storageString = AppUtils.formatDecimal(storageBusy / 1024) + "GB";
                    }
                    storageText.setText(storageString);

                    ramProgress.setProgress((int) ramUsedMb);
                    // The first text shows the total in megabytes. Later refresh ticks replace it
                    // with the used amount.
                    ramText.setText(ramTotalMb + " MB");
                });
            }
        }).start();

        settings = AppPreferences.getInstance(getActivity());

        // Each button's listener comes from its stored flag, so a recreated view keeps the mode a
        // user left running.
        if (prefs.getBoolean("improve_battery_less", false))
            stopVipButton.setOnClickListener(createStopVipListener());
        else
            stopVipButton.setOnClickListener(createStartVipListener());

        if (prefs.getBoolean("game_booster_less", false))
            stopGameButton.setOnClickListener(createStopGameListener());
        else
            stopGameButton.setOnClickListener(createStartGameListener());

        if (prefs.getBoolean("auto_optimizer_less_per", false))
            stopAutosButton.setOnClickListener(createStopAutoListener());
        else
            stopAutosButton.setOnClickListener(createStartAutoListener());

        // The storage card opens CleanerActivity, and the battery card replaces this screen with
        // BatteryLessFragment.
        view.findViewById(R.id.dashboard_storage_layout).setOnClickListener(v ->
                getActivity().startActivity(new Intent(getActivity(), CleanerActivity.class)));

        view.findViewById(R.id.dashboard_battery_layout).setOnClickListener(v -> {
            try {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                AppUtils.replaceFragment(appCompatActivity.getSupportFragmentManager(), appCompatActivity.getSupportActionBar(), getString(R.string.battery), new BatteryLessFragment());
            } catch (Exception e) {
                Logger.logException(e, getActivity());
            }
        });

        // Started last, after ramProgress has been bound. The first tick follows 1000 ms later.
        startRamRefresh();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current level at once on
        // registration and not only at the next change.
        getActivity().registerReceiver(batteryReceiver, ifilter);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so each resume/pause pair registers and removes
        // the receiver once.
        getActivity().unregisterReceiver(batteryReceiver);

        // Brings the labels back in line with the stored flags. While battery mode's flag is set,
        // the optimizer is turned on again, and while game booster mode's flag is set, its
        // notification is shown.
        if (prefs.getBoolean("improve_battery_less", false)) {
            stopVipButton.setText(getString(R.string.stop));
            vipText.setText(getString(R.string.running));
            BatteryOptimizer.setImproveBattery(true, getActivity());
        } else {
            stopVipButton.setText(getString(R.string.start));
            vipText.setText(getString(R.string.service_not_running));
        }

        if (prefs.getBoolean("game_booster_less", false)) {
            gameText.setText(getString(R.string.running));
            stopGameButton.setText(getString(R.string.stop));
            GameBoosterNotification.refreshNotification(true, getActivity());
        } else {
            gameText.setText(getString(R.string.service_not_running));
            stopGameButton.setText(getString(R.string.start));
        }

        if (prefs.getBoolean("auto_optimizer_less_per", false)) {
            autoText.setText(getString(R.string.running));
            stopAutosButton.setText(getString(R.string.stop));
        } else {
            autoText.setText(getString(R.string.service_not_running));
            stopAutosButton.setText(getString(R.string.start));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onDestroy() {
        super.onDestroy();
        // OverlayWindowService is stopped only when no accessibility run is marked active.
        if (!MyAccessibilityService.running)
            getActivity().stopService(new Intent(getActivity(), OverlayWindowService.class));

        // The labels follow the same flags as in onPause, but here a set battery flag turns the
        // optimizer off and a set game flag hides the notification. The flags themselves are left
        // unchanged.
        if (prefs.getBoolean("improve_battery_less", false)) {
            stopVipButton.setText(getString(R.string.stop));
            vipText.setText(getString(R.string.running));
            BatteryOptimizer.setImproveBattery(false, getActivity());
        } else {
            stopVipButton.setText(getString(R.string.start));
            vipText.setText(getString(R.string.service_not_running));
        }

        if (prefs.getBoolean("game_booster_less", false)) {
            gameText.setText(getString(R.string.running));
            stopGameButton.setText(getString(R.string.stop));
            GameBoosterNotification.refreshNotification(false, getActivity());
        } else {
            gameText.setText(getString(R.string.service_not_running));
            stopGameButton.setText(getString(R.string.start));
        }

        if (prefs.getBoolean("auto_optimizer_less_per", false)) {
            autoText.setText(getString(R.string.running));
            stopAutosButton.setText(getString(R.string.stop));
        } else {
            autoText.setText(getString(R.string.service_not_running));
            stopAutosButton.setText(getString(R.string.start));
        }
    }
}
