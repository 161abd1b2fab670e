/*
 * Lets the user pick apps for a timed doze blacklist or whitelist, plus the daily time window for
 * that list, and stores them in PrefsManager under keys that include the list type from the
 * launching intent. onCreate reads the type and the saved times, while a background thread gathers
 * the system, doze and launcher app lists. It then fills the RecyclerView from the saved package
 * set on the main thread. The floating button opens a multi-choice picker that edits selectedApps
 * and selectedPackages together, and a long press on a row removes it. The schedule switch chains
 * the start and end time pickers, which reject an end that is not after the start.
 */
package com.jalbelio.hebfpro.activity;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.AppInfo;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.DozeHelper;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PackageHelper;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DozeSelectAppsActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    private SwitchCompat scheduleSwitch;
    private TextView startingTimeView;
    private TextView endingTimeView;
    private TextView noAppView;
    RecyclerView.Adapter adapter;
    PrefsManager prefs;
    private PackageHelper appHelper;

    /**
     * Filled by the background thread in onCreate; isSystemApp scans it, so that method needs this
     * list to exist first.
     */
    private List<AppInfo> installedApps;
    /**
     * The doze apps. These are offered directly by the whitelist picker and subtracted from
     * candidateApps.
     */
    private List<AppInfo> excludedApps;
    private List<AppInfo> candidateApps;
    /**
     * The rows the adapter shows. The adapter holds this same list object, so edits here appear
     * after a notify call.
     */
    private List<AppInfo> selectedApps;
    private Set<String> selectedPackages;
    private String listType;
    /**
     * Both keys get the list type appended in onCreate, so "blacklist" yields
     * "doze_schedule_list_blacklist".
     */
    private String scheduleListKey = "doze_schedule_list_";
    private String scheduleSwitchKey = "doze_schedule_switch_";
    private int startHour, startMinute;
    private int endHour, endMinute;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_doze_select_apps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (AppPreferences.getInstance(this).getString("theme", "light").equals("white")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccentWhite));
            toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.darkness));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_theme);
        }

        prefs = PrefsManager.getInstance(this);
        appHelper = new PackageHelper(this);

        // Views must be bound before the time texts and the switch are set up below.
        bindViews();
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_doze_schedule);

        // Package queries run off the main thread. The runnable posted back runs only after
        // onCreate returns, so by then scheduleListKey already carries the list type suffix that
        // loadSelectedApps reads.
        new Thread(() -> {
            installedApps = appHelper.getSystemApps();
            excludedApps = DozeHelper.getDozeApps(DozeSelectAppsActivity.this);
            candidateApps = loadAppList();
            selectedApps = new ArrayList<>();
            // Sorts by label, ignoring case, so "app" and "Browser" sort as a, B.
            Collections.sort(candidateApps, (appInfo, other) ->
                    appInfo.getLabel().compareToIgnoreCase(other.getLabel()));

            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                // The button is shown only now, once the lists its click handler reads have been
                // built.
                fab.show();
                loadSelectedApps();
            });
        }).start();

        if (getIntent().getExtras() != null) {
            listType = getIntent().getExtras().getString("listType");
            if (listType != null) {
                // Capitalises the first letter, so "blacklist" gives the title "Blacklist
                // options".
                getSupportActionBar().setTitle(listType.substring(0, 1).toUpperCase() + listType.substring(1) + " options");
                scheduleListKey += listType;
                scheduleSwitchKey += listType;

                // Defaults are 08:00–10:00 for the blacklist. Any other type reads the whitelist
                // keys, whose defaults are 12:30–16:30.
                if (listType.equals("blacklist")) {
                    startHour = prefs.getInt("doze_blacklist_starting_hour", 8);
                    startMinute = prefs.getInt("doze_blacklist_starting_minute", 0);
                    endHour = prefs.getInt("doze_blacklist_ending_hour", 10);
                    endMinute = prefs.getInt("doze_blacklist_ending_minute", 0);
                } else {
                    startHour = prefs.getInt("doze_whitelist_starting_hour", 12);
                    startMinute = prefs.getInt("doze_whitelist_starting_minute", 30);
                    endHour = prefs.getInt("doze_whitelist_ending_hour", 16);
                    endMinute = prefs.getInt("doze_whitelist_ending_minute", 30);
                }
            }
        } else {
            Toast.makeText(this, "Failed to read doze apps", Toast.LENGTH_SHORT).show();
            finish();
        }

        // The whitelist chooses from the doze apps; the blacklist chooses from launcher apps that
        // are not already doze apps.
        fab.setOnClickListener(view -> {
            if (listType.equals("whitelist")) {
                showAppPicker(excludedApps);
            } else {
                showAppPicker(candidateApps);
            }
        });

        setTimeText(startingTimeView, startHour, startMinute);
        setTimeText(endingTimeView, endHour, endMinute);

        // Detaching the listener first means restoring the saved state neither writes it back nor
        // opens the time pickers.
        scheduleSwitch.setOnCheckedChangeListener(null);
        scheduleSwitch.setChecked(prefs.getBoolean(scheduleSwitchKey, false));
        // Every toggle is saved. Only turning the switch on starts the picker chain, and resetTime
        // turns it off again through this same listener.
        scheduleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.putBoolean(scheduleSwitchKey, isChecked);
            if (isChecked) startScheduleSetup();
        });
        startingTimeView.setOnClickListener(view -> showStartTimePicker(false));
        endingTimeView.setOnClickListener(view -> showEndTimePicker());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow follows the same path as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_doze_schedule_apps);
        scheduleSwitch = (SwitchCompat) findViewById(R.id.doze_schedule_switch);
        startingTimeView = (TextView) findViewById(R.id.doze_schedule_starting_time);
        endingTimeView = (TextView) findViewById(R.id.doze_schedule_ending_time);
        noAppView = (TextView) findViewById(R.id.doze_schedule_no_app_selected);
    }

    /**
     * Opening the start picker with true makes the end picker follow as soon as a start time is
     * set.
     */
    private void startScheduleSetup() {
        showStartTimePicker(true);
    }

    private void showEndTimePicker() {
        TimePickerDialog picker = new TimePickerDialog(this, (timePicker, hour, minute) -> {
            // The end must fall strictly later on the same day. With a start of 08:00, an end of
            // 08:00 or 07:59 is rejected and 08:01 is accepted. A rejected end is not stored and
            // the field shows "--:--".
            if (hour < startHour || (hour == startHour && minute <= startMinute)) {
                resetTime(endingTimeView);
            } else { // valid time set
                prefs.putInt("doze_" + listType + "_ending_hour", hour);
                prefs.putInt("doze_" + listType + "_ending_minute", minute);
                endHour = hour;
                endMinute = minute;
                setTimeText(endingTimeView, hour, minute);
            }
        }, endHour, endMinute, true);
        picker.setTitle(R.string.schedule);

        // Dismissal also follows a cancel, so the window is checked again against the stored end.
        // This catches an end that is now before a start just changed by the start picker.
        picker.setOnDismissListener(dialogInterface -> {
            if (endHour < startHour || (endHour == startHour && endMinute <= startMinute))
                resetTime(endingTimeView);
        });

        picker.show();
    }

    private void showStartTimePicker(boolean showDialogAfter) {
        // The start time is stored without checking it against the end. Checking happens on
        // dismissal, or in the end picker when one follows.
        TimePickerDialog picker = new TimePickerDialog(this, (timePicker, hour, minute) -> {
            prefs.putInt("doze_" + listType + "_starting_hour", hour);
            prefs.putInt("doze_" + listType + "_starting_minute", minute);
            startHour = hour;
            startMinute = minute;
            setTimeText(startingTimeView, hour, minute);

            if (showDialogAfter) showEndTimePicker();
        }, startHour, startMinute, true);
        picker.setTitle(R.string.schedule);

        // When the end picker follows, its own dismissal checks the window against the new end.
        picker.setOnDismissListener(dialogInterface -> {
            if (!showDialogAfter && (startHour > endHour || (startHour == endHour && startMinute >= endMinute)))
                resetTime(startingTimeView);
        });

        picker.show();
    }

    /**
     * Only the switch and the text change here; the stored hour and minute values stay as they
     * were.
     */
    private void resetTime(TextView view) {
        Toast.makeText(this, "Invalid schedule", Toast.LENGTH_LONG).show();
        // Unchecking fires the switch listener, which saves false for this list.
        scheduleSwitch.setChecked(false);
        view.setText(String.format("%1$s:%2$s", "--", "--"));
    }

    /**
     * Pads both parts to two digits, so 8 and 5 give "08:05".
     */
    private void setTimeText(TextView view, int hour, int minute) {
        String hourStr = String.valueOf(hour);
        String minStr = String.valueOf(minute);
        hourStr = hour < 10 ? "0" + hourStr : hourStr;
        minStr = minute < 10 ? "0" + minStr : minStr;
        view.setText(String.format("%1$s:%2$s", hourStr, minStr));
    }

    private void loadSelectedApps() {
        Set<String> emptySet = new HashSet<>();
        // If nothing is saved yet, the empty set is used and the "no app" hint is shown. The rows
        // built below have only a package, a label, id 0 and user type.
        selectedPackages = prefs.getStringSet(scheduleListKey, emptySet);
        if (selectedPackages.isEmpty()) {
            noAppView.setVisibility(View.VISIBLE);
        }
        for (String packageName : selectedPackages) {
            AppInfo appInfo = new AppInfo();
            appInfo.setPackageName(packageName);
            appInfo.setLabel(appHelper.getAppLabel(packageName));
            appInfo.setIsSystemApp(false);
            appInfo.setId(0);
            selectedApps.add(appInfo);
        }
        // The adapter and selectedApps share one list, so the picker and long-press edits show up
        // after a notify call.
        adapter = new AppsAdapter(this, selectedApps);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds one row per launcher package, marking it as system when it is also in installedApps.
     * Then it drops every row that equals an excluded doze app under AppInfo.equals. Any failure
     * is logged and yields an empty list.
     */
    private List<AppInfo> loadAppList() {
        try {
            List<AppInfo> apps = new ArrayList<>();
            List<String> appStrings = appHelper.getLauncherPackages();

            for (String app : appStrings) {
                AppInfo appInfo = new AppInfo();
                appInfo.setLabel(appHelper.getAppLabel(app));
                appInfo.setPackageName(app);
                appInfo.setId(0);
                if (isSystemApp(app)) {
                    appInfo.setIsSystemApp(true);
                } else {
                    appInfo.setIsSystemApp(false);
                }
                apps.add(appInfo);
            }
            apps.removeAll(excludedApps);
            return apps;
        } catch (Exception e) {
            Logger.logException(e, this);
            return new ArrayList<>();
        }
    }

    private void showAppPicker(List<AppInfo> appsList) {
        // Copies are taken because each toggle below changes the live collections and saves them
        // at once. Cancel uses these copies to undo.
        final List<AppInfo> oldSelection = new ArrayList<>(selectedApps);
        final Set<String> oldPackages = new HashSet<>(selectedPackages);

        String[] items = new String[appsList.size()];
        boolean[] checkedItems = new boolean[appsList.size()];

        final String[] currentSelection = selectedPackages.toArray(new String[selectedPackages.size()]);

        // An item is pre-checked when its package name appears in the current selection. Each item
        // is compared with every selected name.
        for (int i = 0; i < appsList.size(); i++) {
            items[i] = appsList.get(i).getLabel();
            for (String packageName : currentSelection) {
                if (appsList.get(i).getPackageName().equals(packageName)) {
                    checkedItems[i] = true;
                }
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_package)
                .setOnCancelListener(dialogInterface -> restoreSelection(oldSelection, oldPackages))
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> restoreSelection(oldSelection, oldPackages))
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // OK saves a set rebuilt from the visible rows. The toggles have already saved
                    // selectedPackages one change at a time.
                    Set<String> packages = new HashSet<>();
                    for (AppInfo appInfo : selectedApps) {
                        packages.add(appInfo.getPackageName());
                    }
                    prefs.putStringSet(scheduleListKey, packages);
                    noAppView.setVisibility((selectedPackages.isEmpty() ? View.VISIBLE : View.GONE));
                    adapter.notifyDataSetChanged();

                })
                .setMultiChoiceItems(items, checkedItems, (dialogInterface, i, isChecked) -> {
                    // Both collections are changed together so that rows and package names stay in
                    // step. Removing a row relies on AppInfo.equals to find the matching entry.
                    if (isChecked) {
                        selectedApps.add(appsList.get(i));
                        selectedPackages.add(appsList.get(i).getPackageName());
                    } else {
                        selectedApps.remove(appsList.get(i));
                        selectedPackages.remove(appsList.get(i).getPackageName());
                    }
                    prefs.putStringSet(scheduleListKey, selectedPackages);
                }).show();
    }

    /**
     * Puts back the rows and packages from before the picker opened, and saves them again.
     */
    private void restoreSelection(List<AppInfo> apps, Set<String> packages) {
        // The lists are emptied and refilled in place rather than replaced, because the adapter
        // holds the selectedApps object itself.
        selectedApps.clear();
        selectedApps.addAll(apps);
        selectedPackages.clear();
        selectedPackages.addAll(packages);
        prefs.putStringSet(scheduleListKey, new HashSet<>(selectedPackages));
        adapter.notifyDataSetChanged();
    }

    /**
     * A linear scan of installedApps that stops at the first package name match. It runs for each
     * launcher package and each bound row.
     */
    private boolean isSystemApp(String packageName) {
        boolean systemApp = false;

        for (AppInfo app : installedApps) {
            if (packageName.equals(app.getPackageName())) {
                systemApp = true;
                break;
            }
        }
        return systemApp;
    }

    // Adapter for the apps RecyclerView
    private class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {
        private Context context;
        private List<AppInfo> apps;

        AppsAdapter(Context context, List<AppInfo> apps) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            // apps is selectedApps, so the count follows every add and remove made elsewhere.
            return apps.size();
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_apps_manager, viewGroup, false);
            return new AppViewHolder(v);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(AppViewHolder viewHolder, int i) {
            AppInfo appInfo = apps.get(i);

            final String id = String.valueOf(appInfo.getId());
            String packageName = appInfo.getPackageName();
            final Drawable appIcon = appHelper.getAppIcon(packageName);
            final String appName = appHelper.getAppLabel(packageName);

            // An id of 0, as set by loadSelectedApps and loadAppList, leaves the status text as
            // the layout or a recycled row left it.
            if (!id.equals("0")) {
                viewHolder.statusView.setText(id);
            }
            // "user" is set first and replaced by "system" below when the package is in
            // installedApps, so a recycled holder never keeps a stale type.
            viewHolder.typeView.setText("user");
            viewHolder.nameView.setText(appName);
            viewHolder.packageView.setText(packageName);
            viewHolder.packageView.setSingleLine(true);
            viewHolder.packageView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            viewHolder.packageView.setSelected(true);
            viewHolder.packageView.setMarqueeRepeatLimit(5);
            viewHolder.iconView.setImageDrawable(appIcon);
            viewHolder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            if (isSystemApp(packageName))
                viewHolder.typeView.setText("system");

            viewHolder.rootLayout.setOnLongClickListener(view -> {
                try {
                    // The package is read before the row is removed, since removing first would
                    // shift the index to the next row. Any exception here, such as one from an
                    // invalid position, is ignored and the row stays.
                    selectedPackages.remove(selectedApps.get(viewHolder.getAdapterPosition()).getPackageName());
                    selectedApps.remove(viewHolder.getAdapterPosition());
                    prefs.putStringSet(scheduleListKey, selectedPackages);
                    notifyItemRemoved(viewHolder.getAdapterPosition());
                    // Rebinding from the removed position onward refreshes the rows that moved up
                    // by one.
                    notifyItemRangeChanged(viewHolder.getAdapterPosition(), getItemCount());
                } catch (Exception ignored) {}

                // apps is the same list that was just shortened, so the hint appears once the last
                // row is gone.
                if (apps.isEmpty())
                    noAppView.setVisibility(View.VISIBLE);

                return true;
            });
        }

        class AppViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            ImageView iconView;
            TextView typeView;
            TextView packageView;
            TextView nameView;
            TextView statusView;

            /**
             * Looks up each child view once, so binding a row does not search the layout again.
             */
            AppViewHolder(View itemView) {
                super(itemView);
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.app_root_layout);
                nameView = (TextView) itemView.findViewById(R.id.app_name);
                packageView = (TextView) itemView.findViewById(R.id.app_package_name);
                typeView = (TextView) itemView.findViewById(R.id.app_type);
                iconView = (ImageView) itemView.findViewById(R.id.app_icon);
                statusView = (TextView) itemView.findViewById(R.id.app_status);
            }
        }
    }
}
