/*
 * Drives the rootless screens of MainActivityLess under Robolectric. It checks fragment
 * navigation, the way a battery broadcast is shown, how the usage-access permission controls the
 * improve-battery and game-booster modes, and the wallpaper restore error path. Permission state
 * is set through the AppOpsManager shadow before a screen is opened, and results are read back
 * from preferences, the notification and job scheduler shadows, started activities and dialogs.
 * Every test first opens the dashboard through openDashboard, because the helpers read the
 * activity AppDriver currently shows.
 */
package com.jalbelio.hebfpro.rootless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbelio.hebfpro.AppDriver;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.ShadowWallpaper;
import com.jalbelio.hebfpro.rootless.activity.MainActivityLess;
import com.jalbelio.hebfpro.rootless.battery.BatteryLessFragment;
import com.jalbelio.hebfpro.rootless.battery.DashboardFragment;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

/**
 * Real wallpaper access is swapped for ShadowWallpaper, and native graphics mode lets the screens'
 * bitmap and drawing code run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaper.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RootlessTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();

    /**
     * Returns whatever fragment currently fills fragment_container, so tests can tell which screen
     * is showing.
     */
    private Fragment shown() {
        return ((MainActivityLess) app.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Typed as TextView so callers can read getText directly; it fails if the id belongs to a view
     * of another type.
     */
    private TextView text(int id) {
        return app.current().findViewById(id);
    }

    /**
     * The 300 ms pause gives the dashboard's start-up work time to settle before a test acts on
     * it.
     */
    private void openDashboard() throws InterruptedException {
        app.start(new Intent(context, MainActivityLess.class));
        app.pause(300);
    }

    /**
     * Grants or denies the usage-stats app-op for this app's own uid and package, which decides
     * whether the modes below may start.
     */
    private void usageStats(int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void opensOnTheDashboardAndItsBatteryCardOpensTheBatteryScreen() throws Exception {
        openDashboard();
        assertTrue(shown() instanceof DashboardFragment);
        // Clicking the battery card must replace the dashboard fragment with the battery screen.
        app.click("dashboard_battery_layout");
        assertTrue(shown() instanceof BatteryLessFragment);
    }

    @Test
    public void batteryBroadcastFillsTheBatteryScreen() throws Exception {
        openDashboard();
        app.click("dashboard_battery_layout");
        // The broadcast is sticky, so a receiver registered later still gets it; level 55 over
        // scale 100 is expected to show as "55%".
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        // Delivers the broadcast to the screen's receiver on the main looper before the views are
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals("55%", text(R.id.btt_nivel).getText().toString());
        // The temperature extra is in tenths of a degree, so 312 is shown as 31.2.
        assertEquals("Temperature: 31.2 \u00baC", text(R.id.btt_temperatura).getText().toString());
        ListView details = app.current().findViewById(R.id.lv_btt);
        // The details list is expected to hold six lines, in the order status, power source,
        // health and technology, followed by two more.
        assertEquals(6, details.getAdapter().getCount());
        assertEquals("Status: Charging", details.getAdapter().getItem(0));
        assertEquals("Power source: AC", details.getAdapter().getItem(1));
        assertEquals("Health: Good", details.getAdapter().getItem(2));
        assertEquals("Technology: Li-ion", details.getAdapter().getItem(3));
    }

    @Test
    public void improveBatteryAsksForUsageAccessThenStarts() throws Exception {
        // Denying usage access first checks that the mode refuses to start and sends the user to
        // the settings screen.
        usageStats(AppOpsManager.MODE_ERRORED);
        openDashboard();
        PrefsManager prefs = PrefsManager.getInstance(context);
        app.current().findViewById(R.id.stop_vip).performClick();
        // peek leaves the intent queued, so the next line can still take it and read its action.
        app.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app.current()).getNextStartedActivity().getAction());
        // The mode must not be marked on while access is still missing.
        assertFalse(prefs.getBoolean("improve_battery_less", false));

        // Once access is granted, the same button must mark the mode on, schedule job 65 and post
        // notification 7.
        usageStats(AppOpsManager.MODE_ALLOWED);
        app.current().findViewById(R.id.stop_vip).performClick();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test waits for it.
        app.waitFor(() -> shadowOf(notifications).getNotification(7) != null);
        assertTrue(prefs.getBoolean("improve_battery_less", false));
        assertNotNull(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(65));
        assertNotNull(shadowOf(notifications).getNotification(7));
    }

    /** Starts game mode from the dashboard and ticks the first app of the list its dialog shows. */
    private void startGameModeTickingTheFirstApp(boolean allApps) throws InterruptedException {
        // Clears the dialogs recorded earlier so getLatestDialog cannot return one from a previous
        // run.
        ShadowDialog.reset();
        app.current().findViewById(R.id.stop_game).performClick();
        assertTrue(PrefsManager.getInstance(context).getBoolean("game_booster_less", false));
        // The app-picker dialog is shown asynchronously after the click.
        app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.force_stop_apps_switch)).setChecked(allApps);
        // The switch picks which list the dialog shows; the list is laid out so its first row has
        // a view holder to click.
        RecyclerView apps = dialog.findViewById(R.id.force_stop_apps_rv);
        apps.measure(0, 0);
        apps.layout(0, 0, 480, 800);
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The positive button saves the ticked apps, and idling the looper finishes that save
        // before the caller reads the set.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void gameBoosterStoresTheAppsToForceStop() throws Exception {
        // Registers one launcher activity, so the launcher-app list has exactly one known entry at
        // position 0.
        ResolveInfo social = new ResolveInfo();
        social.activityInfo = new ActivityInfo();
        social.activityInfo.name = "com.whatsapp.Main";
        social.activityInfo.packageName = "com.whatsapp";
        social.activityInfo.applicationInfo = new ApplicationInfo();
        social.activityInfo.applicationInfo.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), social);
        // Usage access starts out denied so the first click can be shown to do nothing.
        usageStats(AppOpsManager.MODE_ERRORED);
        openDashboard();

        // Without usage access the mode is not started and the button stays a start button.
        app.current().findViewById(R.id.stop_game).performClick();
        // contentEquals compares the string with the CharSequence the TextView holds, whatever its
        // span type.
        assertFalse(context.getString(R.string.running).contentEquals(text(R.id.gametext).getText()));
        assertFalse(PrefsManager.getInstance(context).getBoolean("game_booster_less", false));

        usageStats(AppOpsManager.MODE_ALLOWED);
        // With the switch off, the first row is the registered launcher app, so the saved set
        // holds just its package.
        startGameModeTickingTheFirstApp(false);
        assertEquals(Collections.singleton("com.whatsapp"),
                AppPreferences.getInstance(context).getStringSet("force_stop_set", new HashSet<>()));

        // Stops the running mode, so the helper's assertion that the next click turns it on holds
        // again.
        app.current().findViewById(R.id.stop_game).performClick();
        // With the switch on, the first row is expected to be this app itself, so the saved set
        // holds this app's package.
        startGameModeTickingTheFirstApp(true);
        assertEquals(Collections.singleton(context.getPackageName()),
                AppPreferences.getInstance(context).getStringSet("force_stop_set", new HashSet<>()));
    }

    @Test
    public void wallpaperRestoreFailsWithoutABackup() throws Exception {
        openDashboard();
        app.click("dashboard_battery_layout");
        // The delete must succeed, which also shows the backup file existed once the battery
        // screen had opened.
        assertTrue(new File(context.getExternalFilesDir(null), "wall.jpeg").delete());
        app.click("battery_less_restore_wall");
        // The snackbar text view only exists once the snackbar is shown, so the test waits for it.
        app.waitFor(() -> app.current().findViewById(android.support.design.R.id.snackbar_text) != null);
        // A failed restore must start no service and must show wallpaper_set_failure.
        assertNull(shadowOf(context).getNextStartedService());
        TextView message = app.current().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(context.getString(R.string.wallpaper_set_failure), message.getText().toString());
    }
}
