/*
 * Static helpers used around the app. setUpEnvironment installs a crash handler once per process
 * and then runs init, and copyFiles fills the files folder from the assets. The permission helpers
 * come as checks and requests that open the matching system screen, and requestRequiredPermissions
 * follows the order hasRequiredPermissions checks. unlockAchievement keeps a local set in the
 * default preferences and, for a signed-in user, rewrites that user's database record. The rest
 * starts or stops a service, shakes views and formats numbers and dates.
 */
package com.jalbelio.hebfpro.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.LocalUser;
import com.jalbelio.hebfpro.rootless.activity.MainActivityLess;
import com.jalbelio.hebfpro.service.mediaserver.MediaserverService;
import com.jalbelio.hebfpro.service.vip.MyAccessibilityService;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers the screens and services share: fragment navigation, the app's environment and files,
 * permissions, achievements and formatting.
 */
public final class AppUtils {
    /** Files bundled as assets that copyFiles puts into getFilesDir(). */
    private static final String[] BUNDLED_FILES = {"hebf.hebf", "yrolram"};

    private AppUtils() {
    }

    /**
     * Shows the fragment in the container every main layout holds and sets the bar's title.
     */
    public static void replaceFragment(FragmentManager manager, ActionBar actionBar, String title, Fragment fragment) {
        // commit schedules the transaction instead of running it at once, so the fragment appears
        // after this method returns. Whatever the container held is replaced, and the title
        // changes straight away.
        manager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
        if (actionBar != null) actionBar.setTitle(title);
    }

    /**
     * Stores an uncaught exception's trace under "crashed" and "crash_msg" before the app dies,
     * for MainActivity.showCrashDialog, and makes the HEBF folder.
     */
    public static void setUpEnvironment(Activity activity) {
        final Context context = activity.getApplicationContext();
        // The instanceof check stops a second call, such as one from another activity, from
        // wrapping a CrashHandler inside another.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, previous));
        }
        init(context);
    }

    /**
     * Makes the app's folders: the HEBF folder on shared storage and the app's own files folder.
     */
    public static void init(Context context) {
        // isDirectory comes first, so an existing folder never reaches mkdirs. A failure is only
        // logged, and the app goes on.
        if (!AppConstants.AppPaths.hebfDir.isDirectory() && !AppConstants.AppPaths.hebfDir.mkdirs()) {
            Logger.logWarning("Could not create " + AppConstants.AppPaths.hebfDir, context);
        }
        // Called for its side effect: the system creates the app's external files folder if it is
        // missing. The returned File is ignored.
        context.getExternalFilesDir(null);
    }

    /**
     * Lets the window draw the status bar in the theme's dark primary colour.
     */
    public static void setUpActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reads the theme's colorPrimaryDark. getColor falls back to 0, a fully transparent
            // colour, when the theme lacks the attribute.
            TypedArray colors = activity.obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(colors.getColor(0, 0));
            // A TypedArray must be recycled once its values have been read.
            colors.recycle();
        }
    }

    /**
     * Without root the app goes on in its rootless mode.
     */
    public static void handleRootFailure(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivityLess.class));
        // finish closes the calling screen, so going back does not return to it.
        activity.finish();
    }

    /**
     * Copies the bundled files into the app's files folder, replacing older copies.
     */
    public static void copyFiles(Context context) {
        for (String name : BUNDLED_FILES) {
            // FileOutputStream truncates an existing file, so each call replaces the old copy
            // whole.
            File dest = new File(context.getFilesDir(), name);
            try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(dest)) {
                FileUtils.copyStream(in, out);
                // Sets the execute permission so the copied files can be run as programs. The
                // boolean result is ignored.
                dest.setExecutable(true);
            } catch (IOException e) {
                // A file that fails is logged and the loop goes on with the next one.
                // Try-with-resources still closes both streams of a partly written file.
                Logger.logError("Could not copy " + name + ": " + e.getMessage(), context);
            }
        }
    }

    /**
     * Adds the achievement to the local set and, with a signed-in user, to that user's record.
     */
    public static void unlockAchievement(Context context, String achievement) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Copied because the set that getStringSet returns must not be changed in place. Adding an
        // achievement that is already present leaves the set as it was.
        Set<String> achievements = new HashSet<>(prefs.getStringSet("achievement_set", new HashSet<>()));
        achievements.add(achievement);
        prefs.putStringSet("achievement_set", achievements);

        LocalUser user = App.getLocalUser();
        // Without a local user or uid, only the local set is updated.
        if (user != null && user.getUid() != null) {
            List<String> userAchievements = user.getAchievements() == null
                    ? new ArrayList<>() : new ArrayList<>(user.getAchievements());
            // The contains check keeps the list free of duplicates when the same achievement is
            // unlocked more than once.
            if (!userAchievements.contains(achievement)) userAchievements.add(achievement);
            user.setAchievements(userAchievements);
            // setValue replaces the whole record at local-user/<uid> with this object, so every
            // field of the in-memory user is written, not only the achievements.
            FirebaseDatabase.getInstance().getReference().child("local-user").child(user.getUid()).setValue(user);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        // Only read access is checked here.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is granted in system settings, so it is read as an app op. Only
        // MODE_ALLOWED counts; any other mode, or a missing service, gives false.
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static void requestUsageStatsPermission(Activity activity) {
        // Opens the general usage access list, with no package in the intent, so the user must
        // pick the app.
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    public static void requestWriteSettingsPermission(Context context) {
        // Below Marshmallow nothing opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the screen.
            context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The rootless optimizations write system settings, draw the progress overlay and press
     * buttons through the accessibility service.
     */
    public static boolean hasRequiredPermissions(Context context) {
        // Below Marshmallow only the accessibility service is checked, because the write-settings
        // and overlay grants are checked through APIs from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (!Settings.System.canWrite(context) || !Settings.canDrawOverlays(context))) {
            return false;
        }
        return isAccessibilityServiceEnabled(context);
    }

    /**
     * Opens the system screen that grants the first missing permission.
     */
    public static void requestRequiredPermissions(Activity activity) {
        Intent intent;
        // Uses the same order as hasRequiredPermissions, so calling this again after each grant
        // walks the user through every missing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        } else {
            // Reached on older versions, or once both special grants are held. It opens the
            // general accessibility list, not the app's own entry.
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        }
        activity.startActivity(intent);
    }

    private static boolean isAccessibilityServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting lists enabled services as package/class names, and contains looks for this
        // app's service among them. The check depends on the service's full class name.
        return enabled != null && enabled.contains(context.getPackageName() + "/" + MyAccessibilityService.class.getName());
    }

    public static void notifyMissingPermission(Activity activity, View view) {
        // The snackbar's action opens the app's page in the system settings.
        Snackbar.make(view, R.string.permission_missing, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, v -> openSettings(activity))
                .show();
    }

    /**
     * Opens the app's page in the system settings.
     */
    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline. Connected means the
        // network link is up, not that any server answers.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shakes the view sideways to point at an empty input.
     */
    public static void shakeView(View view) {
        // Moves the view 0 to 12 pixels sideways and back. CycleInterpolator(4) repeats this four
        // times within the 400 ms, about 100 ms per cycle.
        TranslateAnimation shake = new TranslateAnimation(0, 12, 0, 0);
        shake.setDuration(400);
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
    }

    /**
     * Starts or stops the media server killer and stores the flags the dashboard reads.
     */
    public static void toggleMediaserverService(boolean on, Context context) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        Intent service = new Intent(context, MediaserverService.class);
        if (on) context.startService(service);
        else context.stopService(service);
        // Both keys always get the same value, whether the service starts or stops.
        prefs.putBoolean("mediaserver_job_scheduled", on);
        prefs.putBoolean("mediaserver_scheduled", on);
    }

    /** Two decimal places at most: 20.5 gives "20.5", 1.234 gives "1.23". */
    public static String formatDecimal(double value) {
        // Rounds half-even, so 0.125 gives "0.12", and the decimal separator follows the default
        // locale.
        return new DecimalFormat("#.##").format(value);
    }

    public static String formatNumber(long value) {
        // Groups digits by the default locale, so 1234567 gives "1,234,567" in English.
        return NumberFormat.getInstance().format(value);
    }

    public static String getFormattedDate(long time, String pattern) {
        // Makes a new formatter on each call, so no instance is shared between threads. time is in
        // milliseconds since the epoch.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Records the crash, then passes it to the handler that was installed before.
     */
    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            // commit writes synchronously, because the process is about to end and an apply might
            // never reach the disk.
            AppPreferences.getInstance(context).getPreferences().edit()
                    .putBoolean("crashed", true)
                    .putString("crash_msg", trace.toString())
                    .commit();
            // With no earlier handler, nothing more is done after the trace is stored.
            if (previous != null) previous.uncaughtException(thread, error);
        }
    }
}
