/*
 * Hosts the app's main screen. On creation it applies the theme, shows a start fragment chosen by
 * a launcher-shortcut extra, registers shortcuts, fetches remote config to offer an update, probes
 * for a root shell on a worker thread, and asks for storage read permission before preparing
 * files. The drawer menu is picked from stored preferences, and each drawer item either swaps the
 * content fragment through AppUtils.replaceFragment or starts another activity. The shared prefs
 * object holds the theme, root, crash and changelog flags, so it must be assigned before
 * setupDrawer and showCrashDialog run.
 */
package com.jalbelio.hebfpro.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.internal.AboutActivity;
import com.jalbelio.hebfpro.fragments.AdvancedFragment;
import com.jalbelio.hebfpro.fragments.BaseFragment;
import com.jalbelio.hebfpro.fragments.BugReportFragment;
import com.jalbelio.hebfpro.fragments.CpuManagerFragment;
import com.jalbelio.hebfpro.fragments.DashboardFragment;
import com.jalbelio.hebfpro.fragments.DeviceInfoFragment;
import com.jalbelio.hebfpro.fragments.FstrimFragment;
import com.jalbelio.hebfpro.fragments.KernelFragment;
import com.jalbelio.hebfpro.fragments.MyAccountFragment;
import com.jalbelio.hebfpro.fragments.InternetTweaksFragment;
import com.jalbelio.hebfpro.fragments.NetworkFragment;
import com.jalbelio.hebfpro.fragments.SettingsFragment;
import com.jalbelio.hebfpro.fragments.RamManagerFragment;
import com.jalbelio.hebfpro.fragments.ToolsFragment;
import com.jalbelio.hebfpro.fragments.VipFragment;
import com.jalbelio.hebfpro.rootless.battery.BatteryLessFragment;
import com.jalbelio.hebfpro.rootless.battery.GameBoosterFragment;
import com.jalbelio.hebfpro.rootless.battery.PerformanceFragment;
import com.jalbelio.hebfpro.util.AppConstants;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;
import com.jalbelio.hebfpro.util.ThemeHelper;
import com.jalbelio.hebfpro.service.RootShellService;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the drawer's item listener, so every navigation tap arrives in
 * onNavigationItemSelected below.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Assigned from the worker thread started by showRootError; it stays null until that thread
	 * opens a shell, and stays null if opening fails.
	 */
	Shell rootShell;
	private AppPreferences prefs;
	/**
	 * Holds the stored versionCode that prepareFiles compares against 29 to decide whether to show
	 * the changelog.
	 */
	private PrefsManager versionPrefs;
	private FirebaseRemoteConfig firebaseConfig;
	/**
	 * Read in onCreate before setupDrawer; when true, the advanced drawer menu is inflated
	 * whatever userType is.
	 */
	private boolean unlockedAdvancedOptions;
	/**
	 * Defaults to 1 when unset; only the value 3 selects the advanced drawer menu.
	 */
	private int userType;
	private ProgressBar progressBar;
	private DrawerLayout drawerLayout;
	CoordinatorLayout coordinatorLayout;
    /**
     * Directory that prepareFiles creates with mkdirs when it is not already a directory.
     */
    private File localFolder = AppConstants.AppPaths.hebfDir;

	private final int version = 1;

	/**
	 * Builds an explicit launcher-shortcut intent. CLEAR_TASK combined with NEW_TASK drops any
	 * existing task, so the target always starts fresh. The shortcut_id extra is the key that
	 * openInitialFragment looks up on the intent that starts this activity.
	 */
	private Intent createShortcutIntent(Class<?> clazz, String id) {
        return new Intent()
                .setAction(Intent.ACTION_VIEW)
                .setPackage("com.jalbelio.hebfpro")
                .setClass(getApplicationContext(), clazz)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("shortcut_id", id);
	}

	/**
	 * Fills the single %d with 0, so only cpu0's files are addressed; for example
	 * ".../cpu%d/cpufreq/scaling_max_freq" becomes ".../cpu0/cpufreq/scaling_max_freq". A path
	 * with no %d comes back unchanged.
	 */
	private String formatCpuPath(String path) {
        return String.format(path, 0);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Runs before setContentView, so any theme it sets is already in effect when the layout is
        // inflated.
        ThemeHelper.applyTheme(this);
		setContentView(R.layout.activity_main);

        AppUtils.setUpActivity(this);

		// Must be found before openInitialFragment, which hides this bar.
		progressBar = findViewById(R.id.progress_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The toolbar is installed as the action bar before getSupportActionBar is used here and
		// inside openInitialFragment.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Picks the first screen from the launching intent's shortcut_id, falling back to the
		// dashboard.
		openInitialFragment();

		AppUtils.setUpEnvironment(this);
        setupShortcuts();
        setupRemoteConfig();

        // Returns at once, because the shell probe runs on its own thread; any error dialog
        // appears later.
        showRootError();
        // prefs is first assigned here, so code that reads it must come after this line; the calls
        // above do not use it.
        prefs = AppPreferences.getInstance(getApplicationContext());
        versionPrefs = PrefsManager.getInstance(getApplicationContext());

        // Rewritten on every launch, so the stored user_has_root flag always reflects the latest
        // check.
        if (RootTools.isAccessGiven()) {
            prefs.putBoolean("user_has_root", true);
        } else {
            prefs.putBoolean("user_has_root", false);
        }

        String theme = prefs.getString("theme", "light");

        // Only the "white" theme recolors the toolbar text; the default "light" and any other
        // value keep the layout's colors.
        if (theme.equals("white")) {
            toolbar.setTitleTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorAccentWhite));
            toolbar.setSubtitleTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.darkness));
        }
        // Both flags must be loaded before setupDrawer, which uses them to choose the menu.
        unlockedAdvancedOptions = prefs.getBoolean("unlocked_advanced_options", false);
        userType = prefs.getInt("user_type", 1);
        // Needed by prepareFiles' snackbar and by onRequestPermissionsResult, so it is assigned
        // before either can run.
        coordinatorLayout = findViewById(R.id.cl);
        startService(new Intent(this, RootShellService.class));
        setupDrawer(toolbar);
        // Needs prefs to read the stored crash flag and message.
        showCrashDialog();

        //Storage permission checker
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Read external storage");
                dialog.setMessage(R.string.request_storage_permission_sum);
                dialog.setCancelable(false);
                dialog.setPositiveButton(android.R.string.yes, ((dialogInterface, i) -> android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.
                        permission.READ_EXTERNAL_STORAGE}, 1)));
                dialog.show();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            prepareFiles();
        }
	}

    /**
     * Requires prefs, userType and unlockedAdvancedOptions to be set already. Wires the toolbar
     * toggle to the drawer and inflates one of two menus.
     */
    private void setupDrawer(Toolbar toolbar) {
        drawerLayout = findViewById(R.id.drawer_layout);
        String theme = prefs.getString("theme", "light");
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // With the white theme the hamburger indicator is turned off and a custom icon is shown.
        // Because the toggle then no longer opens the drawer on a navigation tap, this listener
        // opens or closes it by hand.
        if (theme.equals("white")) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_white_theme);
            drawerToggle.setToolbarNavigationClickListener(view -> {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            });
        }

        // Every drawer setup step is skipped when the layout has no drawer_layout view.
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setCheckedItem(R.id.nav_dashboard);
            navigationView.setNavigationItemSelectedListener(this);

            // Clearing the menu first keeps the two menus from stacking into one.
            if (userType == 3 || unlockedAdvancedOptions) {
                navigationView.getMenu().clear();
                navigationView.inflateMenu(R.menu.drawer_advanced);
            } else {
                navigationView.getMenu().clear();
                navigationView.inflateMenu(R.menu.drawer);
            }
        }

    }

	/**
	 * Shows the changelog only while info_shown is false. The flag is set to true only when OK is
	 * tapped, and the dialog cannot be cancelled, so it keeps appearing on later upgrades until it
	 * is acknowledged. showChangelog resets the flag before calling this.
	 */
	private void showChangelogDialog(String content) {
		if (!prefs.getBoolean("info_shown", false)) {
            AlertDialog.Builder info = new AlertDialog.Builder(this);
		    info.setTitle(getString(R.string.updated));
            info.setIcon(R.drawable.ic_info);
            info.setCancelable(false);
            info.setMessage(content);
		    info.setNegativeButton(android.R.string.ok, (di, i) -> prefs.putBoolean("info_shown", true));
            info.show();
		}
	}

	/**
	 * hasRoot starts as true and is only cleared in a catch block, so the error dialog is shown
	 * only after a failed attempt. The dialog is built on the worker thread and shown through
	 * runOnUiThread. The OK button hands over to AppUtils.handleRootFailure.
	 */
	private void showRootError() {
        AtomicBoolean hasRoot = new AtomicBoolean(true);
        new Thread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error);
            dialog.setIcon(R.drawable.ic_warning);
            dialog.setCancelable(false);
            dialog.setPositiveButton(android.R.string.ok, ((d, i) -> AppUtils.handleRootFailure(MainActivity.this)));

            try {
                // Requests a root shell with a 6000 ms timeout; this blocks the worker thread, not
                // the UI thread.
                rootShell = RootTools.getShell(true, 6000);
            } catch (IOException ioe) {
                Logger.logError("Unable to open root shell: " + ioe.getMessage(), this);
                hasRoot.set(false);
            } catch (TimeoutException e) {
                Logger.logError("Unable to open root shell: " + e.getMessage(), this);
                hasRoot.set(false);
                dialog.setMessage("Unable to open root shell, the request took too long");
                // "Try again" calls showRootError again, which starts a new thread and a new
                // attempt.
                dialog.setNeutralButton("Try again", (di, i) -> showRootError());
            } catch (RootDeniedException rae) {
                dialog.setMessage("Unable to open root shell, root access denied.\nCheck your superuser app.");
                Logger.logError("Unable to open root shell (root denied): " + rae.getMessage(), this);
                hasRoot.set(false);
            }

            // Showing the dialog has to happen on the UI thread, so control goes back to it once
            // the attempt has finished.
            runOnUiThread(() -> {
                if (!hasRoot.get()) {
                    dialog.show();
                }
            });
        }).start();


    }

	/**
	 * Registers the dynamic launcher shortcuts on API 25 and above; older versions skip this.
	 * setDynamicShortcuts replaces the whole set each time, so repeated launches do not add
	 * duplicates.
	 */
	private void setupShortcuts() {
	    boolean isNougatMr1 = Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
	        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
	        List<ShortcutInfo> shortcuts = new ArrayList<>();

	        // On exactly API 25 a drawable icon is used; later versions use the mipmap variant.
	        ShortcutInfo batterySc = new ShortcutInfo.Builder(this, "shortcut_battery")
                    .setShortLabel(getString(R.string.battery))
                    .setIcon(Icon.createWithResource(this, isNougatMr1 ? R.drawable.ic_shortcut_battery : R.mipmap.ic_shortcut_battery))
                    .setIntent(createShortcutIntent(SplashActivity.class, "shortcut_battery"))
                    .build();
            shortcuts.add(batterySc);

            ShortcutInfo performanceSc = new ShortcutInfo.Builder(this, "shortcut_performance")
                    .setShortLabel(getString(R.string.performance))
                    .setIcon(Icon.createWithResource(this, isNougatMr1 ? R.drawable.ic_shortcut_performance : R.mipmap.ic_shortcut_performance))
                    .setIntent(createShortcutIntent(SplashActivity.class, "shortcut_performance"))
                    .build();
            shortcuts.add(performanceSc);

            // The cleaner shortcut opens CleanerActivity directly, while the other three go
            // through SplashActivity carrying their ids.
            ShortcutInfo cleanerSc = new ShortcutInfo.Builder(this, "shortcut_cleaner")
                    .setShortLabel(getString(R.string.cleaner))
                    .setIcon(Icon.createWithResource(this, isNougatMr1 ? R.drawable.ic_shortcut_cleaner : R.mipmap.ic_shortcut_cleaner))
                    .setIntent(createShortcutIntent(CleanerActivity.class, "shortcut_cleaner"))
                    .build();
            shortcuts.add(cleanerSc);

            ShortcutInfo cpuSc = new ShortcutInfo.Builder(this, "shortcut_cpu")
                    .setShortLabel(getString(R.string.cpu_manager))
                    .setIcon(Icon.createWithResource(this, isNougatMr1 ? R.drawable.ic_shortcut_cpu : R.mipmap.ic_shortcut_cpu))
                    .setIntent(createShortcutIntent(SplashActivity.class, "shortcut_cpu"))
                    .build();
            shortcuts.add(cpuSc);

	        shortcutManager.setDynamicShortcuts(shortcuts);
        }
    }

	/**
	 * Default values come from AppConstants.AppPaths.getPromoInfo. fetch(500) reuses values
	 * fetched within the last 500 seconds. Fetched values are activated only on success, but
	 * checkForUpdate runs either way and so reads either the activated values or the defaults.
	 */
	private void setupRemoteConfig () {
        firebaseConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        firebaseConfig.setConfigSettings(configSettings);
        firebaseConfig.setDefaults(AppConstants.AppPaths.getPromoInfo(this));
        firebaseConfig
                .fetch(500)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) { firebaseConfig.activateFetched(); }
                    checkForUpdate();
                });
    }

    /**
     * Offers an update when the remote version_code is above 29. For example, a value of 30 shows
     * the dialog, while 29 or anything lower does not.
     */
    private void checkForUpdate() {
        long versionCode = firebaseConfig.getLong("version_code");
        if (versionCode > 29L) {
            AlertDialog.Builder updateDialog = new AlertDialog.Builder(this);
            updateDialog.setIcon(R.drawable.ic_download_app);
            updateDialog.setTitle(R.string.update_available);
            updateDialog.setMessage(R.string.update_available_sum);
            updateDialog.setNegativeButton(android.R.string.cancel, (dialog, i) -> {});
            // The positive button opens the app's store listing through AppUtils.openUrl; cancel
            // only closes the dialog.
            updateDialog.setPositiveButton("DOWNLOAD", (dialog, i) ->
                    AppUtils.openUrl(this, "https://play.google.com/store/apps/details?id=com.jalbelio.hebfpro")
            ).show();
        }
    }

	/**
	 * Hides the progress bar and shows the first fragment. The ids "shortcut_battery",
	 * "shortcut_performance" and "shortcut_cpu" map to their fragments and titles. A missing extra
	 * or any other id, such as "shortcut_cleaner", gives the dashboard.
	 */
	private void openInitialFragment() {
        progressBar.setVisibility(View.GONE);
		FragmentManager fragMan = getSupportFragmentManager();
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();

		String id = getIntent().getStringExtra("shortcut_id");
		String title;
		BaseFragment fragment;
		if (id != null) {
            switch (id) {
                case "shortcut_battery":
                    title = getString(R.string.battery);
                    fragment = new BatteryLessFragment();
                    break;
                case "shortcut_performance":
                    title = getString(R.string.performance);
                    fragment = new PerformanceFragment();
                    break;
                case "shortcut_cpu":
                    title = getString(R.string.cpu_manager);
                    fragment = new CpuManagerFragment();
                    break;
                default:
                    title = getString(R.string.dashboard);
                    fragment = new DashboardFragment();
            }
        } else {
            title = getString(R.string.dashboard);
            fragment = new DashboardFragment();
        }

        AppUtils.replaceFragment(fragMan, actionBar, title, fragment);
	}

    /**
     * Runs only when the stored crashed flag is true. The flag is cleared on cancel, on "View" and
     * on "Send", but not on "Close", so closing the dialog leaves it to appear again on the next
     * launch. If no message was stored, "System died" is shown.
     */
    private void showCrashDialog() {
        boolean crashed = prefs.getBoolean("crashed", false);
        final String crashMsg = prefs.getString("crash_msg", "System died");
        if (crashed) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(true);
            dialog.setTitle("Ops :(");
            dialog.setMessage(R.string.crash_info);
            dialog.setOnCancelListener(dialog1 -> prefs.putBoolean("crashed", false));
            dialog.setNeutralButton("View", (dialog1, which) -> {
                prefs.putBoolean("crashed", false);
                dialog1.dismiss();
                // The full crash message is shown in a second dialog because the first one only
                // shows the crash_info string.
                new AlertDialog.Builder(this)
                        .setTitle("Crash log")
                        .setMessage(crashMsg)
                        .setNegativeButton(getString(R.string.close), (dialog2, which1) -> { })
                        .show();
            });
            dialog.setNegativeButton(getString(R.string.close), (dialog12, which) -> { });
            dialog.setPositiveButton(getString(R.string.send), (dialog13, which) -> {
                prefs.putBoolean("crashed", false);
                // Builds a mail intent carrying the stored crash text. Without an app that can
                // handle it, the ActivityNotFoundException is only logged and nothing is shown to
                // the user.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String [] {"support@app.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "HEBF Optimizer");
                email.putExtra(Intent.EXTRA_TEXT, crashMsg);
                try {
                    startActivity(Intent.createChooser(email, "Send mail..."));
                    Toast.makeText(this, "Choose your email client", Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException ex) {
                    Logger.logWarning("There are no email clients installed! " + ex.getMessage(), this);
                }

            });
            dialog.show();
        }
    }

    /**
     * The file work runs on a worker thread: it makes sure the log file exists, checks for the
     * hebf.hebf marker in the app's files directory, creates localFolder, and runs the chmod
     * commands. If the marker is missing, an error snackbar and dialog are then shown on the UI
     * thread. The version check at the end runs on the calling thread right away, without waiting
     * for the worker.
     */
    private void prepareFiles() {
        new Thread(() -> {
            try {
                File logFile = AppConstants.AppPaths.getAppLogFile(this);
                // createNewFile returns false when the file could not be created, and that case is
                // logged. An IOException from it is swallowed, so the rest of the setup still
                // runs.
                if (!logFile.exists()) {
                    if (!logFile.createNewFile()) {
                        Log.e("com.jalbelio.hebfpro", "Could not crate log file");
                    }
                }
            } catch (IOException ignored) { }

            File hebf = new File(getFilesDir() + "/hebf.hebf");
            boolean installed = hebf.exists();
            // Whether hebf.hebf exists is used as the sign that the needed files are in place; the
            // result is captured here for the UI-thread block below.
            if (!installed) {
                Logger.logError("Necessary files not found!", this);
            }

            if (!localFolder.isDirectory()) {
                boolean created = localFolder.mkdirs();
                if (!created) {
                    Logger.logError("Could not create local folder", this);
                }
            }

            // Makes cpu0's cpufreq files, build.prop and the lowmemorykiller minfree file
            // world-readable. The adaptive LMK entry is wrapped in a shell existence test so that
            // chmod is not run on a missing file.
            String[] params = new String[]{
                    "chmod 644 " + formatCpuPath("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_min_freq"),
                    "chmod 644 " + formatCpuPath("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq"),
                    "chmod 644 " + formatCpuPath("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq"),
                    "chmod 644 " + formatCpuPath("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_available_frequencies"),
                    "chmod 644 " + formatCpuPath("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_governor"),
                    "chmod 644 " + formatCpuPath("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_available_governors"),
                    "chmod 644 /system/build.prop",
                    "chmod 644 /sys/module/lowmemorykiller/parameters/minfree",
                    "if [ -e /sys/module/lowmemorykiller/parameters/enable_adaptive_lmk ]; then " +
                            "chmod 644 /sys/module/lowmemorykiller/parameters/enable_adaptive_lmk; " +
                            "fi"
            };

            // Runs asynchronously, so the permission changes may not be finished when the UI block
            // below shows its dialog.
            ShellUtils.runAllAsync(params);

            runOnUiThread(() -> {
                if (!installed) {
                    Snackbar.make(coordinatorLayout, R.string.error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.settings, view -> AppUtils.openSettings(MainActivity.this))
                            .show();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getString(R.string.error));
                    dialog.setIcon(R.drawable.ic_warning);
                    dialog.setMessage(getString(R.string.arquivos_fail));
                    // "Force copy" hands the missing files over to AppUtils.copyFiles, and
                    // "Settings" opens the settings through AppUtils.openSettings.
                    dialog.setNegativeButton(R.string.force_copy, (dialog1, i) -> AppUtils.copyFiles(MainActivity.this));
                    dialog.setPositiveButton(R.string.settings, (dialog1, which) -> AppUtils.openSettings(MainActivity.this));
                    dialog.show();
                }
            });
        }).start();

        // versionCode defaults to 1, so a fresh install also counts as older than 29. The value is
        // written as 29 before the changelog is shown, so the changelog appears once and is
        // skipped on later launches.
        if (versionPrefs.getInt("versionCode", 1) < 29) {
            versionPrefs.putInt("versionCode", 29);
            showChangelog();
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepareFiles();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setIcon(R.drawable.ic_warning);
                    dialog.setTitle(R.string.screen_overlay);
                    dialog.setMessage(R.string.screen_overlay_sub);
                    dialog.setNegativeButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
                    dialog.show();
                    // Besides the dialog, AppUtils.notifyMissingPermission tells the user about
                    // the denied permission using coordinatorLayout.
                    AppUtils.notifyMissingPermission(this, coordinatorLayout);
                }
            }
        }
    }

    /**
     * Resets info_shown so that showChangelogDialog will display, and copies files through
     * AppUtils.copyFiles before showing the release notes.
     */
    private void showChangelog() {
        prefs.putBoolean("info_shown", false);
        AppUtils.copyFiles(MainActivity.this);
        String content = getString(R.string.changelog) + getString(R.string.build_changelog);
        showChangelogDialog(content);
    }

    @Override
	public boolean onNavigationItemSelected(MenuItem item) {
		FragmentManager fragMan = getSupportFragmentManager();
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		String title = null;
		android.support.v4.app.Fragment fragment = null;

		switch (item.getItemId()) {
			case R.id.nav_dashboard:
				title = getString(R.string.app_name);
				fragment = new DashboardFragment();
				break;
			case R.id.nav_ferramentas:
				title = getString(R.string.tools);
				fragment = new ToolsFragment();
				break;
			case R.id.nav_bateria:
				title = getString(R.string.battery);
				fragment = new BatteryLessFragment();
				break;
			case R.id.nav_performance:
				title = getString(R.string.performance);
				fragment = new PerformanceFragment();
				break;
			case R.id.nav_cpu:
				title = getString(R.string.cpu_manager);
				fragment = new CpuManagerFragment();
				break;
			case R.id.nav_gerenciador:
				title = getString(R.string.ram_manager);
				fragment = new RamManagerFragment();
				break;
			case R.id.nav_info:
				title = getString(R.string.device_info);
				fragment = new DeviceInfoFragment();
				break;
			case R.id.nav_vip:
				title = getString(R.string.vip_battery_saver);
				fragment = new VipFragment();
				break;
			case R.id.nav_game:
                title = "Game Booster";
				fragment = new GameBoosterFragment();
                break;
            case R.id.nav_net:
                title = getString(R.string.internet_tweaks);
                fragment = new InternetTweaksFragment();
                break;
			case R.id.nav_advanced:
				title = getString(R.string.advanced_options);
				fragment = new AdvancedFragment();
				break;
			case R.id.nav_kernel:
				title = getString(R.string.kernel);
				fragment = new KernelFragment();
				break;
			case R.id.nav_cleaner:
                // On Android 6.0 and above, storage access is a runtime permission, so it is
                // checked before CleanerActivity opens. Below that it is granted at install, and
                // the activity starts directly.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (AppUtils.hasStoragePermission(this)) {
                        startActivity(new Intent(MainActivity.this, CleanerActivity.class));
                    } else {
                        AppUtils.notifyMissingPermission(this, coordinatorLayout);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setIcon(R.drawable.ic_warning);
                        dialog.setTitle("Ops");
                        dialog.setMessage(getString(R.string.request_storage_permission_warning) + "\n" + getString(R.string.screen_overlay_sub));
                        dialog.setNegativeButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss()).show();
                    }
                } else {
                    startActivity(new Intent(MainActivity.this, CleanerActivity.class));
                }
                break;
			case R.id.nav_bug:
				title = getString(R.string.bug_report);
				fragment = new BugReportFragment();
				break;
			case R.id.nav_fstrim:
				title = getString(R.string.fstrim);
				fragment = new FstrimFragment();
				break;
			case R.id.nav_about_less:
				Intent aboutIntent = new Intent(MainActivity.this, AboutActivity.class);
				startActivity(aboutIntent);
				// Swaps the default activity animation for a fade in both directions.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case R.id.nav_settings:
				title = getString(R.string.settings);
				fragment = new SettingsFragment();
				break;
			case R.id.nav_my_account:
				title = getString(R.string.my_account);
				fragment = new MyAccountFragment();
				break;
            case R.id.nav_public:
                title = "Network";
				fragment = new NetworkFragment();
                break;
			default:
				break;
		}
		// Items that open an activity leave the current fragment in place
		if (fragment != null) {
            // The drawer closes in every case, including when an activity was started or the id
            // was not recognised.
            AppUtils.replaceFragment(fragMan, actionBar, title, fragment);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(Gravity.START);
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
                AlertDialog.Builder closeDialog = new AlertDialog.Builder(this);
                closeDialog.setTitle(R.string.app_name);
				closeDialog.setMessage(R.string.sair);
				closeDialog.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    ShellUtils.closeShell();
                    finish();
                });
				closeDialog.setNegativeButton(android.R.string.no, (dialog, which) -> { }).show();
			}
		}
	}
}
