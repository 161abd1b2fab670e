/*
 * Builds the dashboard screen: it binds views, tints the progress bars by theme, wires start/stop
 * buttons for several background services and scheduled jobs, and fills a user card with chips,
 * account data and achievement badges. A one-off worker thread collects memory, CPU frequency and
 * storage figures. After a half-second pause it posts them, together with each service's current
 * status, to the UI thread. A Handler then runs updateStats every 1.5 s until onDestroyView
 * removes its callbacks. Each tick starts a worker that rewrites the shared RAM and CPU fields and
 * posts the results back. The static savedBundle/hasSavedBundle pair is filled by rememberBundle
 * and cleared on each view creation, and it decides whether the performance sheet gets arguments.
 */
package com.jalbelio.hebfpro.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.design.chip.Chip;
import android.support.design.chip.ChipGroup;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.CleanerActivity;
import com.jalbelio.hebfpro.model.LocalUser;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BatterySaverToggle;
import com.jalbelio.hebfpro.util.CpuInfo;
import com.jalbelio.hebfpro.util.DozeHelper;
import com.jalbelio.hebfpro.util.FstrimScheduler;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;
import com.jalbelio.hebfpro.service.TendencyService;
import com.jalbelio.hebfpro.service.fstrim.FstrimService;
import com.jalbelio.hebfpro.service.mediaserver.MediaserverService;
import com.jalbelio.hebfpro.service.vip.VipService;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DashboardFragment extends BaseFragment {

    /**
     * Holds the service scheduling flags and intervals read and written by the buttons and the
     * status block, such as fstrim_scheduled, doze_waiting_interval and
     * mediaserver_schedule_interval.
     */
    PrefsManager prefs;

    private ChipGroup chipGroup;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Static, so it is shared by every dashboard instance. rememberBundle sets it, and it reaches
     * PerformanceBottomSheet only while hasSavedBundle is true.
     */
    static Bundle savedBundle;
    static boolean hasSavedBundle;
    /**
     * Holds the theme, the one-time tap target flag, user_type, tendency_pid and the locally
     * stored achievement_set.
     */
    AppPreferences settings;

    /**
     * Hidden once the first loading thread posts its results.
     */
    ProgressBar loadingProgress;

    private Button myAccountButton;
    Button dozeButton;
    Button batteryButton;
    Button performanceButton;
    Button tendencyButton;
    Button fstrimButton;
    Button vipButton;
    Button mediaserverButton;
    LinearLayout dozeLayout;
    /**
     * updateStats reuses the memoryInfo instance created by the first loading thread instead of
     * allocating its own.
     */
    ActivityManager activityManager;
    ActivityManager.MemoryInfo memoryInfo;
    private CircleImageView userPhoto;
    private TextView userNameText, userDescriptionText, achievementNameText, achievementSumText, cloudBackupText;
    TextView fstrimStatusText, tendencyStatusText, vipStatusText, dozeStatusText, mediaserverStatusText, ramText, storageText, cpuText;
    ProgressBar cpuProgress, ramProgress, storageProgress;

    private LinearLayout achievementLayout;

    /**
     * Both values are in megabytes and are written by worker threads, then read inside
     * runOnUiThread posts. totalRamMb is set only by the first loading thread, and updateStats
     * computes used RAM as total minus available.
     */
    private long usedRamMb = 0, totalRamMb = 0;
    /**
     * Replaced by a new worker on every refresh tick, so it only ever points at the most recent
     * one.
     */
    Thread statsThread;
    /**
     * Kept in a field so that onDestroyView can cancel the repeating refresh.
     */
    private Handler statsHandler;

    /**
     * Frequencies are in kHz, since the display divides by 1000 to get MHz. These defaults stay in
     * place if reading the CPU fails; for example, 800000 shows as 800 MHz.
     */
    int cpuCurFreq = 800000, cpuMaxFreq = 1200000, cpuMinFreq = 400000;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later step depends on bindViews having filled the view fields, so inflation and
        // binding come first.
        View layout = inflater.inflate(R.layout.fragment_dashboard, container, false);

        prefs = PrefsManager.getInstance(getContext());
        settings = AppPreferences.getInstance(getContext());
        // An unset theme counts as "darkness", which falls through to the default accent colour.
        String theme = settings.getString("theme", "darkness");

        // Bind views
        bindViews(layout);

        // Set progress bar tint color according to the theme
        switch (theme) {
            // Both green themes share one accent; "white" has its own, and every other value uses
            // colorAccent.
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

        // Hide Doze layout below Android Marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The button is disabled as well as hidden, so its click handler cannot run on these
            // versions.
            dozeButton.setEnabled(false);
            dozeButton.setVisibility(View.GONE);
            dozeLayout.setVisibility(View.GONE);
        }

        // Cleared on every view creation, so a bundle remembered earlier is ignored until
        // rememberBundle is called again.
        hasSavedBundle = false;

        // One snackbar instance is shared by all the toggles and is shown only in their stop
        // branches.
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.service_stopped, Snackbar.LENGTH_SHORT);

        // The branch is chosen by the live TendencyService.isRunning(). The label and status flip
        // right away, without waiting for the service to actually start or stop.
        tendencyButton.setOnClickListener(v -> {
            if (TendencyService.isRunning()) {
                getActivity().stopService(new Intent(getActivity(), TendencyService.class));
                tendencyButton.setText(getString(R.string.start));
                tendencyStatusText.setText(getString(R.string.service_not_running));
                snackbar.show();
            } else {
                getActivity().startService(new Intent(getActivity(), TendencyService.class));
                tendencyButton.setText(getString(R.string.stop));
                tendencyStatusText.setText(getString(R.string.running));
            }

        });

        // VIP state lives in its own "VIP" preferences file, not in prefs. A merely scheduled
        // service counts as on, so the click stops it.
        vipButton.setOnClickListener(v -> {
            SharedPreferences preferences = getActivity().getSharedPreferences("VIP", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            if (VipService.isRunning() || preferences.getBoolean("is_service_scheduled", false)) {
                BatterySaverToggle.toggleService(false, getActivity());
                // Stopping clears auto turn-on and sets percentage_selection to 0. Starting sets
                // it to 1 and marks the service as scheduled.
                edit.putBoolean("auto_turn_on_enabled", false);
                edit.putInt("percentage_selection", 0);
                edit.putBoolean("is_service_scheduled", false);
                vipButton.setText(getString(R.string.start));
                vipStatusText.setText(getString(R.string.service_not_running));
                snackbar.show();
            } else {
                BatterySaverToggle.toggleService(true, getActivity());
                vipButton.setText(getString(R.string.stop));
                edit.putBoolean("auto_turn_on_enabled", true);
                edit.putInt("percentage_selection", 1);
                edit.putBoolean("is_service_scheduled", true);
                vipStatusText.setText(getString(R.string.running));
            }
            // Both branches stage their edits on the same editor, and one asynchronous apply saves
            // them.
            edit.apply();
        });

        // The on/off decision reads only is_doze_service_scheduled. This handler writes
        // aggressive_doze and calls DozeHelper but never writes that flag itself.
        dozeButton.setOnClickListener(v -> {
            if (prefs.getBoolean("is_doze_service_scheduled", false)) {
                prefs.putBoolean("aggressive_doze", false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) DozeHelper.toggleService(false, getContext());

                dozeButton.setText(getString(R.string.start));
                dozeStatusText.setText(getString(R.string.service_not_scheduled));
                snackbar.show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prefs.putBoolean("aggressive_doze", true);
                    DozeHelper.toggleService(true, getContext());

                    dozeButton.setText(getString(R.string.stop));
                    // The status shows the wait interval in minutes. With no stored value, 20 is
                    // inserted into the minutes format.
                    dozeStatusText.setText(getString(R.string.minutes_scheduled_time, String.valueOf(prefs.getInt("doze_waiting_interval", 20))));
                }
            }
        });

        // Running or merely scheduled both count as on, so either state makes the click stop the
        // job.
        fstrimButton.setOnClickListener(v -> {
            if (FstrimService.isRunning() || prefs.getBoolean("fstrim_scheduled", false)) {
                FstrimScheduler.toggleService(false, getActivity());
                fstrimButton.setText(getString(R.string.start));
                fstrimStatusText.setText(getString(R.string.service_not_scheduled));
                snackbar.show();
            } else {
                FstrimScheduler.toggleService(true, getContext());
                fstrimButton.setText(getString(R.string.stop));
                // The stored interval is divided by 60 for the hours text, using integer division.
                // The default 300 shows as 5, and 90 would show as 1.
                fstrimStatusText.setText(getString(R.string.hours_scheduled_time, String.valueOf(prefs.getInt("schedule_fstrim_interval", 300) / 60)));
            }
        });

        // Stopping also zeroes mediaserver_schedule_interval and disables the button. The status
        // block later keeps it disabled while nothing is running or scheduled and the interval is
        // 0.
        mediaserverButton.setOnClickListener(v -> {
            if (MediaserverService.isRunning() || prefs.getBoolean("mediaserver_job_scheduled", false)) {
                AppUtils.toggleMediaserverService(false, getContext());
                mediaserverButton.setText(getString(R.string.start));
                mediaserverStatusText.setText(getString(R.string.service_not_running));
                snackbar.show();
                prefs.putLong("mediaserver_schedule_interval", 0);
                mediaserverButton.setEnabled(false);
            } else {
                AppUtils.toggleMediaserverService(true, getContext());
                mediaserverButton.setText(getString(R.string.stop));
                mediaserverStatusText.setText(getString(R.string.running));
            }
        });

        // A new battery profile sheet is created on each click and shown through the activity's
        // support fragment manager.
        batteryButton.setOnClickListener(v -> {
            BatteryProfilesSheet dialog = new BatteryProfilesSheet();
            dialog.show(getActivity().getSupportFragmentManager(), dialog.getTag());
        });

        performanceButton.setOnClickListener(v -> {
            BottomSheetDialogFragment dialog;

            // Passes the statically remembered bundle only when rememberBundle has been called
            // since the last view creation.
            if (hasSavedBundle) {
                dialog = new PerformanceBottomSheet();
                dialog.setArguments(savedBundle);
            } else dialog = new PerformanceBottomSheet();

            dialog.show(getActivity().getSupportFragmentManager(), dialog.getTag());

        });

        // this.activity comes from BaseFragment. A failed cast or a null activity lands in the
        // catch and is only logged.
        layout.findViewById(R.id.dashboard_ram_layout).setOnClickListener(v -> {
            try {
                AppCompatActivity activity = (AppCompatActivity) this.activity;
                AppUtils.replaceFragment(activity.getSupportFragmentManager(), activity.getSupportActionBar(), getString(R.string.ram_manager), new RamManagerFragment());
            } catch (Exception e) {
                Logger.logException(e, getActivity());
            }
        });
        // Long press runs the shell command asynchronously. sync flushes dirty pages first, and
        // vm.drop_caches=3 drops the page cache plus dentries and inodes. The snackbar appears at
        // once and does not reflect whether the command succeeded.
        layout.findViewById(R.id.dashboard_ram_layout).setOnLongClickListener(v -> {
            ShellUtils.runAsync("sync && busybox sysctl -w vm.drop_caches=3");
            Snackbar.make(coordinatorLayout, "Cache cleaned", Snackbar.LENGTH_SHORT).show();
            return true;
        });

        // Tapping the storage card opens CleanerActivity.
        layout.findViewById(R.id.dashboard_storage_layout).setOnClickListener(view -> getActivity().startActivity(new Intent(getActivity(), CleanerActivity.class)));
        layout.findViewById(R.id.dashboard_cpu_layout).setOnClickListener(v -> {
            try {
                AppCompatActivity activity = (AppCompatActivity) this.activity;
                AppUtils.replaceFragment(activity.getSupportFragmentManager(), activity.getSupportActionBar(), getString(R.string.cpu_manager), new CpuManagerFragment());
            } catch (Exception e) {
                Logger.logException(e, getActivity());
            }
        });

        // Adds chips and badges to the freshly inflated layout, so it runs once per view creation.
        populateUserCard();

        // Gathers the first stats off the UI thread, waits briefly, then posts everything at once
        // to the UI thread.
        new Thread(() -> {
            double totalInternalSpace;
            double freeInternalSpace;
            double usedInternalSpace;

            try {
                // Sizes are converted with 1048576 (1024 × 1024). For example, totalMem of
                // 4,000,000,000 bytes gives 3814 MB.
                memoryInfo = new ActivityManager.MemoryInfo();
                activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(memoryInfo);
                totalRamMb = memoryInfo.totalMem / 1048576;
                usedRamMb = totalRamMb - memoryInfo.availMem / 1048576;
                ramProgress.setMax((int) totalRamMb);
                // The frequency reads sit in the same try block as the memory calls. If the memory
                // step throws, they are skipped and the defaults stay.
                cpuCurFreq  = CpuInfo.getCurrentFrequency(0);
                cpuMaxFreq = CpuInfo.getMaxFrequency();
                cpuMinFreq = CpuInfo.getMinFrequency();
            } catch (Exception e) {
                // On failure, used RAM becomes 0 and the bar's maximum becomes 0.
                usedRamMb = 0;
                ramProgress.setMax(0);
            }

            // Without storage permission both figures are set to 1, so used space is 0, and the UI
            // branch shows "?" instead.
            if (AppUtils.hasStoragePermission(getActivity())) {
                File internalPath = Environment.getDataDirectory();
                // getTotalSpace returns bytes as a long, so the division happens on longs before
                // widening to double. For example, 64,000,000,000 bytes gives 61035 MB.
                totalInternalSpace = internalPath.getTotalSpace() / 1024 / 1024;
                freeInternalSpace = internalPath.getFreeSpace() / 1024 / 1024;
            } else {
                totalInternalSpace = 1;
                freeInternalSpace = 1;
            }

            try {
                // A fixed half-second pause before posting. An interruption just ends the wait
                // early.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            // UI work is posted only while a host activity exists and isAdded() holds; otherwise the
            // computed stats are dropped.
            if (activity != null && isAdded()) {
                // Worked out in megabytes. The GB text divides by 1024 below.
                usedInternalSpace = totalInternalSpace - freeInternalSpace;
                activity.runOnUiThread(() -> {

                    loadingProgress.setVisibility(View.GONE);
                    // Null-checked before use, since the layout may not contain this view.
                    ScrollView fabScrollView = layout.findViewById(R.id.fab_scroll);

                    // Tendency status
                    if (TendencyService.isRunning()) {
                        tendencyButton.setText(getString(R.string.stop));
                        tendencyStatusText.setText(getString(R.string.running));
                    } else {
                        tendencyButton.setText(getString(R.string.start));
                        tendencyStatusText.setText(getString(R.string.service_not_running));
                    }

                    // Disable the tendency button if no tendency PID is stored
                    if (settings.getString("tendency_pid", "0").equals("0")) {
                        tendencyButton.setEnabled(false);
                        tendencyButton.setText(getString(R.string.start));
                        tendencyStatusText.setText(getString(R.string.service_not_running));
                    }

                    // FSTRIM status and schedule interval management
                    if (FstrimService.isRunning() || prefs.getBoolean("fstrim_scheduled", false)) {
                        fstrimButton.setText(getString(R.string.stop));
                        if (prefs.getBoolean("fstrim_scheduled", false)) {
                            fstrimStatusText.setText(String.format(
                                    DashboardFragment.this.getString(R.string.hours_scheduled_time),
                                    String.valueOf(prefs.getInt("schedule_fstrim_interval", 300) / 60)));
                        } else {
                            fstrimStatusText.setText(getString(R.string.running));
                        }
                    } else {
                        fstrimButton.setText(getString(R.string.start));
                        fstrimStatusText.setText(getString(R.string.service_not_scheduled));

                        // With an interval of 0 there is nothing to schedule, so the start button
                        // is disabled.
                        if (prefs.getInt("schedule_fstrim_interval", 300) == 0) fstrimButton.setEnabled(false);
                    }

                    // Mediaserverd
                    long interval = prefs.getLong("mediaserver_schedule_interval", 0);

                    // MediaserverService status and schedule interval management
                    if (MediaserverService.isRunning() || prefs.getBoolean("mediaserver_job_scheduled", false)) {
                        // The hours text depends on mediaserver_scheduled, while the branch above
                        // tests mediaserver_job_scheduled. The interval is in milliseconds, so
                        // 21,600,000 shows as 6 hours.
                        mediaserverButton.setText(getString(R.string.stop));
                        if (prefs.getBoolean("mediaserver_scheduled", false)) {
                            mediaserverStatusText.setText(String.format(
                                    DashboardFragment.this.getString(R.string.hours_scheduled_time),
                                    String.valueOf(interval / 60 / 60 / 1000)));
                        } else {
                            mediaserverStatusText.setText(R.string.running);
                        }

                    } else {
                        mediaserverButton.setText(R.string.start);
                        mediaserverStatusText.setText(getString(R.string.service_not_scheduled));
                        // Same rule as FSTRIM: a zero interval leaves the start button disabled.
                        if (interval == 0) mediaserverButton.setEnabled(false);
                    }

                    // Vip status
                    SharedPreferences vipManager = getActivity().getSharedPreferences("VIP", Context.MODE_PRIVATE);
                    // Uses the same running-or-scheduled test as the VIP click handler, so the
                    // label matches what the next click will do.
                    if (VipService.isRunning() || vipManager.getBoolean("is_service_scheduled", false)) {
                        vipButton.setText(getString(R.string.stop));
                        vipStatusText.setText(getString(R.string.running));
                    } else {
                        vipButton.setText(getString(R.string.start));
                        vipStatusText.setText(getString(R.string.service_not_running));
                    }

                    // Doze status
                    if (prefs.getBoolean("is_doze_service_scheduled", false)) {
                        dozeButton.setText(getString(R.string.stop));
                        dozeStatusText.setText(getString(R.string.minutes_scheduled_time, String.valueOf(prefs.getInt("doze_waiting_interval", 20))));
                    } else {
                        dozeButton.setText(getString(R.string.start));
                        dozeStatusText.setText(getString(R.string.service_not_scheduled));
                    }

                    // Permission is checked again here on the UI thread, and the figures from the
                    // worker are used only if it is granted.
                    if (AppUtils.hasStoragePermission(getActivity())) {
                        // Both bar values are whole megabytes cast to int. For example, a total of
                        // 61035 and free space of 30000 give a progress of 31035.
                        storageProgress.setMax((int) totalInternalSpace);
                        storageProgress.setProgress((int) totalInternalSpace - (int) freeInternalSpace);
                        // Megabytes divided by 1024 give GB. For example, 30720 MB shows as 30
                        // before the "GB" suffix, formatted by AppUtils.formatDecimal.
                        storageText.setText(AppUtils.formatDecimal(usedInternalSpace / 1024) + "GB");
                    } else {
                        storageText.setText("?");
                    }

                    // kHz values are divided by 1000 for MHz, so 1800000 shows as 1800 MHz. If
                    // anything throws, the CPU bar falls back to a maximum of 100 and a progress
                    // of 0.
                    try {
                        ramProgress.setProgress((int) usedRamMb);
                        cpuProgress.setMax(cpuMaxFreq / 1000);
                        cpuProgress.setProgress(cpuCurFreq / 1000);
                        cpuText.setText((cpuCurFreq / 1000) + "MHz");
                    } catch (Exception ignored) {
                        cpuProgress.setMax(100);
                        cpuProgress.setProgress(0);
                    }

                    // Set again outside the try block, so the RAM bar is updated even when the CPU
                    // part fails.
                    ramProgress.setProgress((int) usedRamMb);
                    // The first pass shows total RAM. Later refreshes replace this text with used
                    // RAM.
                    ramText.setText(totalRamMb + " MB");
                    if (fabScrollView != null) fabScrollView.setVisibility(View.VISIBLE);
                });
            }
        }).start();

        // The flag is saved before the tour starts, so the tap target sequence appears only once,
        // even if the user cancels it.
        if (!settings.getBoolean("tap_target_dashboard", false)) {
            settings.putBoolean("tap_target_dashboard", true);
            showTapTargets();
        }

        // Started last, so the first refresh tick comes 1.5 s after the listeners and the loading
        // thread are set up.
        startStatsRefresh();

        return layout;
    }

    /**
     * Creates a wrap-content chip. Only colored chips get the theme accent as stroke and its
     * lighter variant as background; populateUserCard colours just the "Pro" chip.
     */
    private Chip createChip(String text, boolean colored) {
        Chip chip = new Chip(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chip.setLayoutParams(params);
        chip.setText(text);

        if (colored) {
            int stroke;
            int background;

            // The theme mapping matches tintProgressBars, with "white" and the two green themes
            // picking their own colour pair.
            switch (settings.getString("theme", "darkness")) {
                case "white":
                    stroke = R.color.colorAccentWhite;
                    background = R.color.colorAccentWhiteLighter;
                    break;
                case "green":
                case "dark_green":
                    stroke = R.color.colorAccentGreen;
                    background = R.color.colorAccentGreenLighter;
                    break;
                default:
                    stroke = R.color.colorAccent;
                    background = R.color.colorAccentLighter;
                    break;
            }

            chip.setChipBackgroundColorResource(background);
            chip.setChipStrokeWidth(2.5f);
            chip.setChipStrokeColorResource(stroke);
        }
        return chip;
    }

    /**
     * Static, so any caller can set it without an instance. Every dashboard then passes the bundle
     * to the performance sheet until the next onCreateView clears the flag.
     */
    public static void rememberBundle(Bundle savedState) {
        hasSavedBundle = true;
        savedBundle = savedState;
    }

    /**
     * Chips are added in a fixed order: user type, Pro, optionally Advanced, then brand and model.
     * A user_type of 1 (also the default) counts as normal and any other value as expert.
     */
    private void populateUserCard() {
        LocalUser localUser = App.getLocalUser();
        if (settings.getInt("user_type", 1) == 1) chipGroup.addView(createChip(getString(R.string.normal_user), false));
        else chipGroup.addView(createChip(getString(R.string.expert_user), false));

        chipGroup.addView(createChip("Pro", true));

        // Advanced appears either through the explicit unlock flag or when the local achievement
        // set contains "advanced".
        if (settings.getBoolean("unlocked_advanced_options", false) || settings.getStringSet("achievement_set", new HashSet<>()).contains("advanced")) {
            chipGroup.addView(createChip("Advanced", false));
        }

        chipGroup.addView(createChip(Build.BRAND + " " + Build.MODEL, false));

        // A signed-in local user gets account data, a cloud backup lookup and a photo. Otherwise
        // the card shows the anonymous defaults built from local preferences.
        if (localUser != null) {
            userPhoto.setImageResource(R.drawable.ic_user);
            // A missing display name and a missing email both fall back to default_username.
            userNameText.setText(localUser.getDisplayName() == null ? getString(R.string.default_username) : localUser.getDisplayName());
            userDescriptionText.setText(localUser.getEmail() == null ? getString(R.string.default_username) : localUser.getEmail());

            // Reads local-user/<uid>/backup once while online. Offline, the offline text is shown
            // and no request is made.
            if (AppUtils.isOnline(getActivity())) {
                FirebaseDatabase.getInstance().getReference().child("local-user").child(localUser.getUid()).child("backup").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot data) {
                        // Callbacks may arrive after the view is gone; the text is updated only
                        // when isVisible() is true.
                        if (isVisible()) {
                            try {
                                // The generic cast checks only that the value is a Map. A non-map
                                // value throws, which leads to the toast and the logged error.
                                @SuppressWarnings("unchecked") Map<String, Object> hashMap = (Map<String, Object>) data.getValue();
                                // Any non-null value counts as exactly one backup. The count is
                                // never taken from the map's size.
                                if (hashMap != null) {
                                    cloudBackupText.setText(getActivity().getResources().getQuantityString(R.plurals.backups_count, 1, 1));
                                } else {
                                    cloudBackupText.setText(getActivity().getResources().getQuantityString(R.plurals.backups_count, 0, 0));
                                }

                            } catch (Exception e) {
                                Toast.makeText(activity, R.string.data_restore_failed, Toast.LENGTH_LONG).show();
                                Logger.logError("Failed to fetch backup data from server: " + e.getMessage(), getActivity());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A cancelled read shows the offline text, but only while the fragment is
                        // still visible.
                        if (isVisible()) {
                            cloudBackupText.setText(R.string.you_are_offline);
                        }
                    }
                });
            } else {
                cloudBackupText.setText(R.string.you_are_offline);
            }

            // Load photo from the account
            new Thread(() -> {
                // Any failure, including a null photo URL or a network error, is swallowed and
                // leaves the ic_user placeholder in place.
                try {
                    URL url = new URL(localUser.getPhotoUrl());
                    InputStream in = url.openConnection().getInputStream();
                    final Bitmap photo = BitmapFactory.decodeStream(in);
                    in.close();

                    // The decoded bitmap is posted to the UI thread because the view can only be
                    // changed there.
                    activity.runOnUiThread(() -> userPhoto.setImageDrawable(new BitmapDrawable(getActivity().getResources(), photo)));

                } catch (Exception e) {
                }
            }).start();

            // Load achievements and their clicks
            List<String> stringList = localUser.getAchievements();
            if (stringList != null) {
                // Copying into a HashSet removes duplicates. For example, ["help", "help",
                // "backup"] shows 2 of 8, and one badge is created for each distinct name.
                Set<String> achievements = new HashSet<>(stringList);

                achievementSumText.setText(getString(R.string.achievements_format, achievements.size(), 8));
                for (String achievement: achievements) {
                    achievementLayout.addView(createAchievementBadge(achievement));
                }
            } else {
                achievementSumText.setText(getString(R.string.achievements_format, 0, 8));
            }

        } else {
            // Anonymous users show the achievement set stored in local preferences. An empty set
            // shows 0 of 8 and no badges.
            Set<String> achievements = settings.getStringSet("achievement_set", new HashSet<>());
            if (!achievements.isEmpty()) {
                achievementSumText.setText(getString(R.string.achievements_format, achievements.size(), 8));
                for (String achievement: achievements) {
                    achievementLayout.addView(createAchievementBadge(achievement));
                }
            } else {
                achievementSumText.setText(getString(R.string.achievements_format, 0, 8));
            }
            // The anonymous avatar gets a grey circle background and a white border.
            userPhoto.setImageResource(R.drawable.ic_anonymous);
            userPhoto.setCircleBackgroundColor(Color.parseColor("#78909c"));
            userPhoto.setBorderColor(Color.parseColor("#ffffff"));
            userNameText.setText(R.string.anonymous);
            userDescriptionText.setText(R.string.default_username);

            cloudBackupText.setText(R.string.you_are_offline);
        }

        // Opens MyAccountFragment through the host's support fragment manager. Cast or transaction
        // failures show an error toast and are logged.
        myAccountButton.setOnClickListener(v -> {
            try {
                AppCompatActivity activity = (AppCompatActivity) this.activity;
                AppUtils.replaceFragment(activity.getSupportFragmentManager(), activity.getSupportActionBar(), getString(R.string.my_account), new MyAccountFragment());
            } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    Logger.logException(e, getActivity());
                }
        });
    }

    /**
     * Runs a cancelable two-step tour that highlights the battery button first and then the
     * performance button.
     */
    private void showTapTargets() {
        new TapTargetSequence(activity)
                .targets(
                        TapTarget.forView(batteryButton,
                                getString(R.string.battery),
                                getString(R.string.tap_target_battery_profiles))
                                .drawShadow(false)
                                .cancelable(true)
                                .outerCircleColor(android.R.color.white),

                        TapTarget.forView(performanceButton,
                                getString(R.string.performance),
                                getString(R.string.tap_target_performance_profiles))
                                .drawShadow(false)
                                .cancelable(true)
                                .outerCircleColor(android.R.color.white)
                ).start();
    }

    /**
     * Refreshes stats every 1.5 s, with the first run 1.5 s after view creation, until the view is
     * destroyed. The Handler posts to the looper of the thread that creates it.
     */
    private void startStatsRefresh() {
        // The handler is held in both a local variable and the field. The Runnable reposts itself
        // through the local, and onDestroyView cancels it through the field.
        final Handler handler = statsHandler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateStats();
                // Reposts right after updateStats returns. Since updateStats only starts a thread,
                // ticks do not wait for the previous worker to finish.
                handler.postDelayed(this, 1500);
            }
        }, 1500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending callback and message on this handler, which ends the
        // refresh loop.
        statsHandler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("SetTextI18n")
    private void updateStats() {
        // Each tick gets a new worker that overwrites the shared frequency and RAM fields before
        // posting them to the UI thread.
        statsThread = new Thread(() -> {
            cpuCurFreq = CpuInfo.getCurrentFrequency(0);
            cpuMaxFreq = CpuInfo.getMaxFrequency();
            cpuMinFreq = CpuInfo.getMinFrequency();

            try {
                activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(memoryInfo);
                // Available memory is subtracted from the total recorded by the first loading
                // thread. For example, a total of 3814 and availMem of 2 GiB give 1766 MB used.
                usedRamMb = totalRamMb - memoryInfo.availMem / 1048576;
            } catch (Exception e) {
                usedRamMb = 0;
            }

            // Posts only when a host activity exists. The isAdded check applies just to the
            // failure text.
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    ramProgress.setProgress((int) usedRamMb);
                    try {
                        cpuProgress.setMax(cpuMaxFreq / 1000);
                        cpuProgress.setProgress(cpuCurFreq / 1000);
                        cpuText.setText((cpuCurFreq / 1000) + "MHz");
                    } catch (Exception ignored) {
                        // The failure text is set only when isAdded() holds.
                        if (isAdded()) {
                            cpuText.setText(R.string.failed);
                            cpuProgress.setProgress(0);
                        }
                    }
                    // From the first refresh onwards this text shows used RAM, replacing the total
                    // shown by the initial load.
                    ramText.setText(usedRamMb + " MB");
                });
            }
        });
        statsThread.start();
    }

    /**
     * A tap reveals the achievement name and overwrites the "x of 8" summary with that
     * achievement's description.
     */
    private View.OnClickListener achievementClickListener(@StringRes int nameRes, @StringRes int sumRes) {
        return v -> {
            achievementNameText.setVisibility(View.VISIBLE);
            achievementNameText.setText(nameRes);
            achievementSumText.setText(sumRes);
        };
    }

    private FrameLayout createAchievementBadge(String type) {
        // Converts dp to pixels: 36 dp for the circle and 12 dp for the end margin. At a density
        // of 2.0 that gives 72 px and 24 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        int marginEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        FrameLayout frame = new FrameLayout(getActivity());
        TextView textView = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(0, 0, marginEnd, 0);
        frame.setLayoutParams(layoutParams);
        
        Resources.Theme theme = activity.getTheme();
        TypedValue attr = new TypedValue();
        // When the theme defines iconColor, the circle drawable is painted with that colour in SRC
        // mode. Otherwise the plain drawable is used.
        if (theme.resolveAttribute(R.attr.iconColor, attr, true)) {
            Drawable back = getResources().getDrawable(R.drawable.circulo_light);
            back.setColorFilter(attr.data, PorterDuff.Mode.SRC);
            frame.setBackground(back);
        } else {
            frame.setBackgroundResource(R.drawable.circulo_light);
        }

        int textRes = 0;
        int textSumRes = 0;

        textView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        // The label is the first two letters in upper case, so "backup" shows "BA" and
        // "command-line" shows "CO".
        textView.setText(type.substring(0, 2).toUpperCase());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#ffffff"));

        // Here an unset theme reads as "light" and keeps the white text. Only the amoled,
        // dark_green and darkness themes switch to the dark text colour.
        switch (settings.getString("theme", "light")) {
            case "amoled":
            case "dark_green":
            case "darkness":
                textView.setTextColor(Color.parseColor("#212121"));
                break;
        }

        frame.addView(textView);

        // Each known type maps to a name and description string pair. Any other name still gets a
        // badge, but without a click listener.
        switch (type) {
            case "rootless":
                textRes = R.string.achievement_rootless;
                textSumRes = R.string.achievement_rootless_sum;
                break;

            case "help":
                textRes = R.string.achievement_help;
                textSumRes = R.string.achievement_help_sum;
                break;

            case "advanced":
                textRes = R.string.advanced_options;
                textSumRes = R.string.achievement_advanced_sum;
                break;

            case "sharing":
                textRes = R.string.achievement_sharing;
                textSumRes = R.string.achievement_sharing_sum;
                break;

            case "backup":
                textRes = R.string.achievement_backup;
                textSumRes = R.string.achievement_backup_sum;
                break;

            case "command-line":
                textRes = R.string.achievement_command_line;
                textSumRes = R.string.achievement_command_line_sum;
                break;

            case "tunable":
                textRes = R.string.achievement_tunable;
                textSumRes = R.string.achievement_tunable_sum;
                break;

            case "prop":
                textRes = R.string.achievement_prop;
                textSumRes = R.string.achievement_prop_sum;
                break;

            default:
                // Unknown achievements get no click listener
                return frame;
        }

        frame.setOnClickListener(achievementClickListener(textRes, textSumRes));

        return frame;
    }

    /**
     * From Lollipop onwards the bars get a tint list. Older versions apply a SRC_IN colour filter
     * to each progress drawable instead.
     */
    private void tintProgressBars(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpuProgress.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), color)));
            ramProgress.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), color)));
            storageProgress.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), color)));
        } else {
            cpuProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), color), PorterDuff.Mode.SRC_IN);
            ramProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), color), PorterDuff.Mode.SRC_IN);
            storageProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), color), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Must run before any other method in this class touches the view fields, since it is the only
     * place they are assigned.
     */
    private void bindViews(View v) {
        coordinatorLayout = v.findViewById(R.id.cl_dashboard);
        loadingProgress = v.findViewById(R.id.cpu_progress);
        dozeLayout = v.findViewById(R.id.linear_doze);
        batteryButton = v.findViewById(R.id.set_battery);
        performanceButton = v.findViewById(R.id.set_performance);
        tendencyButton = v.findViewById(R.id.stop_tendency);
        fstrimButton = v.findViewById(R.id.stop_fstrim);
        vipButton = v.findViewById(R.id.stop_vip);
        dozeButton = v.findViewById(R.id.stop_doze);
        mediaserverButton = v.findViewById(R.id.stop_mediasever);
        cpuProgress = v.findViewById(R.id.dashboard_progress_cpu);
        ramProgress = v.findViewById(R.id.dashboard_progress_ram);
        storageProgress = v.findViewById(R.id.dashboard_progress_storage);
        ramText = v.findViewById(R.id.dashboard_ram);
        cpuText = v.findViewById(R.id.dashboard_cpu);
        storageText = v.findViewById(R.id.dashboard_storage);
        fstrimStatusText = v.findViewById(R.id.tv_status_fstrim);
        tendencyStatusText = v.findViewById(R.id.tv_status_tendency);
        vipStatusText = v.findViewById(R.id.tv_status_vip);
        dozeStatusText = v.findViewById(R.id.tv_status_doze);
        mediaserverStatusText = v.findViewById(R.id.tv_status_mediaserver);
        myAccountButton = v.findViewById(R.id.dashboard_button_my_account);
        userNameText = v.findViewById(R.id.dashboard_user_name);
        userDescriptionText = v.findViewById(R.id.dashboard_user_description);
        cloudBackupText = v.findViewById(R.id.dashboard_cloud_backup);
        userPhoto = v.findViewById(R.id.dashboard_user_photo);
        chipGroup = v.findViewById(R.id.dashboard_chip_group);
        achievementLayout = v.findViewById(R.id.dashboard_achievement_layout);
        achievementNameText = v.findViewById(R.id.dashboard_achievement_name);
        achievementSumText = v.findViewById(R.id.dashboard_achievement_sum);
    }
}
