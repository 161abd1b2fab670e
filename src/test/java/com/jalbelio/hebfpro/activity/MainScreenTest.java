/*
 * Checks the main screen and the screens its drawer opens, with ShadowWallpaper registered so
 * WallpaperManager.getDrawable returns a bitmap. main, shown and title read the MainActivity in
 * front, the fragment in fragment_container and the action bar title. Each test compares those
 * after drawer clicks, shortcuts, dialogs or the back key, mostly starting MainActivity directly
 * rather than through the login screen.
 */
package com.jalbelio.hebfpro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.jalbelio.hebfpro.AppDriver;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.ShadowWallpaper;
import com.jalbelio.hebfpro.activity.advanced.ScriptsRunner;
import com.jalbelio.hebfpro.activity.advanced.Sysctl;
import com.jalbelio.hebfpro.activity.internal.AboutActivity;
import com.jalbelio.hebfpro.activity.internal.DonateActivity;
import com.jalbelio.hebfpro.activity.internal.ThanksActivity;
import com.jalbelio.hebfpro.activity.internal.VersionActivity;
import com.jalbelio.hebfpro.fragments.DashboardFragment;
import com.jalbelio.hebfpro.rootless.battery.BatteryLessFragment;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaper.class)
public class MainScreenTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();

    private MainActivity main() {
        return (MainActivity) app.current();
    }

    private Fragment shown() {
        return main().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String title() {
        return String.valueOf(main().getSupportActionBar().getTitle());
    }

    @Test
    public void startPathReachesTheDashboard() throws Exception {
        app.launch();
        app.click("login_go_anonymous");
        // The anonymous path with firststart unset goes through the intro before the main screen.
        app.click("intro_start");
        assertTrue(app.current() instanceof MainActivity);
        assertTrue(shown() instanceof DashboardFragment);
        assertEquals(context.getString(R.string.dashboard), title());

        // Half a second lets startup work finish, so a failure dialog it would show is open before
        // the dialogs are checked.
        app.pause(500);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs built from their own views have no android.R.id.message, so a null message
            // passes.
            assertTrue(message == null || !message.getText().toString().equals(context.getString(R.string.arquivos_fail)));
        }
        // Startup leaves hebf.hebf as a regular file in the files directory.
        assertTrue(new File(context.getFilesDir(), "hebf.hebf").isFile());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        AppPreferences.getInstance(context).putInt("user_type", 3);
        app.start(new Intent(context, MainActivity.class));
        // A LinkedHashMap keeps insertion order, so the drawer items are clicked in this order and
        // each must replace the fragment left by the one before.
        Map<String, String> titles = new LinkedHashMap<>();
        titles.put("nav_ferramentas", context.getString(R.string.tools));
        titles.put("nav_bateria", context.getString(R.string.battery));
        titles.put("nav_performance", context.getString(R.string.performance));
        titles.put("nav_cpu", context.getString(R.string.cpu_manager));
        titles.put("nav_gerenciador", context.getString(R.string.ram_manager));
        titles.put("nav_info", context.getString(R.string.device_info));
        titles.put("nav_vip", context.getString(R.string.vip_battery_saver));
        titles.put("nav_game", "Game Booster");
        titles.put("nav_net", context.getString(R.string.internet_tweaks));
        titles.put("nav_advanced", context.getString(R.string.advanced_options));
        titles.put("nav_kernel", context.getString(R.string.kernel));
        titles.put("nav_bug", context.getString(R.string.bug_report));
        titles.put("nav_fstrim", context.getString(R.string.fstrim));
        titles.put("nav_settings", context.getString(R.string.settings));
        titles.put("nav_my_account", context.getString(R.string.my_account));
        titles.put("nav_public", "Network");
        // The dashboard opened from the drawer is titled with the app name.
        titles.put("nav_dashboard", context.getString(R.string.app_name));
        for (Map.Entry<String, String> item : titles.entrySet()) {
            Fragment before = shown();
            app.click(item.getKey());
            // The key is the failure message, naming the drawer item whose click left the same
            // fragment.
            assertNotSame(item.getKey(), before, shown());
            assertEquals(item.getKey(), item.getValue(), title());
        }

        app.click("nav_about_less");
        assertTrue(app.current() instanceof AboutActivity);
        assertTrue(app.texts().contains("29"));
    }

    private Class<?> opened(String drawerItem, String button) {
        // A fresh MainActivity for each pair, so each drawer item is opened from the same starting
        // state.
        app.start(new Intent(context, MainActivity.class));
        app.click(drawerItem);
        // Returns the class of the activity settle ends on after the button's click.
        return app.click(button).getClass();
    }

    @Test
    public void drawerScreensOpenTheScreensTheyHold() {
        // Turned on first so the advanced drawer item leads to the screens holding the sysctl and
        // scripts buttons.
        AppPreferences.getInstance(context).putBoolean("unlocked_advanced_options", true);
        assertEquals(Sysctl.class, opened("nav_advanced", "advanced_sysctl"));
        assertEquals(ScriptsRunner.class, opened("nav_advanced", "advanced_scripts"));
        assertEquals(AppKillingTendencyActivity.class, opened("nav_gerenciador", "ram_killing_tendency"));
        assertEquals(VersionActivity.class, opened("nav_about_less", "about_open_version"));
        assertEquals(ThanksActivity.class, opened("nav_about_less", "about_open_thanks"));
        assertEquals(DonateActivity.class, opened("nav_about_less", "about_open_donate"));
    }

    @Test
    public void advancedSwitchGivesTheAdvancedDrawerAtOnce() {
        app.start(new Intent(context, MainActivity.class));
        app.click("nav_settings");
        ((SwitchCompat) app.current().findViewById(R.id.settings_advanced)).setChecked(true);
        // Runs what the switch change posted, so the advanced item already responds on the next
        // drawer click, without a restart.
        ShadowLooper.idleMainLooper();
        app.click("nav_advanced");
        assertEquals(context.getString(R.string.advanced_options), title());
    }

    @Test
    public void batteryShortcutOpensTheBatteryScreen() throws Exception {
        app.start(new Intent(context, MainActivity.class));
        // The dynamic shortcuts are read only once fab_scroll is shown.
        app.waitFor(() -> app.current().findViewById(R.id.fab_scroll).isShown());
        Intent shortcut = null;
        for (android.content.pm.ShortcutInfo info : context.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts()) {
            // shortcut stays null if no shortcut has this id, and the flag check then fails with a
            // NullPointerException.
            if (info.getId().equals("shortcut_battery")) shortcut = info.getIntent();
        }
        int newClearedTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that each is set while other flags may be present too.
        assertEquals(newClearedTask, shortcut.getFlags() & newClearedTask);
        app.start(shortcut);
        assertTrue(app.current() instanceof MainActivity);
        assertTrue(shown() instanceof BatteryLessFragment);
        assertEquals(context.getString(R.string.battery), title());
    }

    @Test
    public void storedCrashIsShownOnce() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.putBoolean("crashed", true);
        prefs.putString("crash_msg", "trace");
        app.start(new Intent(context, MainActivity.class));
        AlertDialog crash = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.crash_info), ((TextView) crash.findViewById(android.R.id.message)).getText().toString());
        crash.cancel();
        ShadowLooper.idleMainLooper();

        // Clears Robolectric's dialog record so the crash dialog just cancelled is not returned as
        // the latest.
        ShadowDialog.reset();
        app.start(new Intent(context, MainActivity.class));
        // Another dialog may be the latest, so only a crash dialog showing again fails the check.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        app.waitFor(() -> app.current().findViewById(R.id.fab_scroll).isShown());
    }

    @Test
    public void backAsksThenClosesTheShells() throws Exception {
        app.start(new Intent(context, MainActivity.class));
        // Opens a root shell before the back press so the test can see it closed by the exit.
        Shell shell = RootTools.getShell(true);
        main().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.sair), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The question alone neither finishes the activity nor closes the shell.
        assertTrue(!main().isFinishing() && !shell.isClosed());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the positive answer finishes the activity and closes the shell it opened.
        assertTrue(main().isFinishing());
        assertTrue(shell.isClosed());
    }
}
