/*
 * Exercises the app's background parts directly rather than through screens: the boot receiver,
 * the notification-button receiver, the job services, the fstrim alarm service, the overlay and
 * accessibility services, and the widgets. Robolectric controllers create the services, and
 * broadcasts are sent to the receivers. The main looper is idled so posted work runs, and waitFor
 * polls for results produced on background threads. Effects are read from the shadows of the
 * notification, alarm, job, window and widget managers, from toasts and from preferences. The
 * notification manager shadow is shared by all the tests of one run.
 */
package com.jalbelio.hebfpro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.os.BatteryManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.jalbelio.hebfpro.AppDriver;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.receiver.NotificationButtonReceiver;
import com.jalbelio.hebfpro.service.doze.DozeJobService;
import com.jalbelio.hebfpro.service.fstrim.FstrimJobService;
import com.jalbelio.hebfpro.service.fstrim.FstrimService;
import com.jalbelio.hebfpro.service.vip.MyAccessibilityService;
import com.jalbelio.hebfpro.service.vip.VipJobService;
import com.jalbelio.hebfpro.service.vip.VipService;
import com.jalbelio.hebfpro.util.BatteryOptimizer;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.widgets.BoostWidgetProvider;
import com.jalbelio.hebfpro.widgets.WidgetBoost;
import com.jalbelio.hebfpro.widgets.WidgetFstrim;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

/**
 * Each test gets a new Robolectric application, so preferences, notifications and alarms start out
 * empty.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Gives each test a fresh folder, deleted afterwards, for the boot script and its marker file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Taken once from the test's application and reused by every assertion in the test.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Polls the condition up to 500 times with a 20 ms sleep, about 10 seconds in total, and idles
     * the main looper on each round so callbacks posted from background threads run.
     */
    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Checks the condition once more after the loop, so a timeout fails the test instead of
        // passing silently.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends the button broadcast explicitly to NotificationButtonReceiver with the given id, then
     * idles the looper to deliver it.
     */
    private void press(int notificationId) {
        context.sendBroadcast(new Intent(context, NotificationButtonReceiver.class).putExtra("hebf_notif_id", notificationId));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootRunsOptimizeTaskWithItsNotification() throws Exception {
        // The script sleeps one second and then writes the marker, so the marker shows both that
        // the script ran and that it ran asynchronously.
        File marker = new File(tmp.getRoot(), "ran");
        File script = tmp.newFile("boot.sh");
        try (FileWriter writer = new FileWriter(script)) {
            writer.write("sleep 1; echo ok > '" + marker + "'\n");
        }
        PrefsManager prefs = PrefsManager.getInstance(context);
        // Registers the script as a user boot script in PrefsManager before the boot broadcast is
        // sent.
        prefs.putStringSet("user_scripts_on_boot", Collections.singleton(script.toString()));
        // Set to true so the test can check that boot turns the game booster off.
        prefs.putBoolean("game_booster_less", true);

        // The boot broadcast is delivered only when the looper is idled on the next line.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        // The receiver returns while the boot script still runs.
        assertFalse(marker.exists());
        // Boot is expected to reset the game booster flag before the script has finished.
        assertFalse(prefs.getBoolean("game_booster_less", true));
        // Waits up to about 10 seconds for the script, then checks that notification 1 is shown.
        waitFor(marker::exists);
        assertNotNull(notifications.getNotification(1));
    }

    @Test
    public void notificationButtonsUndoTheirModes() {
        // Button 0 must not post notification 77; button 1 must cancel notification 1 and post
        // notification 77.
        press(0);
        assertNull(notifications.getNotification(77));
        press(1);
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(77));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, notifications.getNotification(77));
        // Notification 2 was posted above from 77's content, so button 2 has something to cancel.
        press(2);
        assertNull(notifications.getNotification(2));
        assertEquals(context.getString(R.string.game_off), ShadowToast.getTextOfLatestToast());

        // Button 4 must clear the game booster flag and show the game_off toast.
        PrefsManager prefs = PrefsManager.getInstance(context);
        prefs.putBoolean("game_booster_less", true);
        press(4);
        assertFalse(prefs.getBoolean("game_booster_less", true));
        assertEquals(context.getString(R.string.game_off), ShadowToast.getTextOfLatestToast());

        // Button 5 and button 6 each show their own toast; button 6 must also stop VipService.
        press(5);
        assertEquals(context.getString(R.string.optimize), ShadowToast.getTextOfLatestToast());

        press(6);
        assertEquals(context.getString(R.string.ultra_snack_off), ShadowToast.getTextOfLatestToast());
        assertEquals(VipService.class.getName(), shadowOf((android.content.ContextWrapper) context).getNextStoppedService().getComponent().getClassName());

        // Turning improve-battery on is expected to post notification 7; button 7 must cancel it,
        // clear the flag and leave no jobs pending.
        BatteryOptimizer.setImproveBattery(true, context);
        prefs.putBoolean("improve_battery_less", true);
        assertNotNull(notifications.getNotification(7));
        press(7);
        assertNull(notifications.getNotification(7));
        assertFalse(prefs.getBoolean("improve_battery_less", true));
        assertTrue(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }

    private void battery(int level, int status) {
        // The broadcast is sticky, so code that reads the battery state later still gets these
        // values.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void vipJobTurnsTheSaverOnBelowTheThreshold() throws Exception {
        // Enables automatic turn-on at a 30 percent threshold; the job then runs once at 31 and
        // once at 29.
        context.getSharedPreferences("VIP", 0).edit().putBoolean("auto_turn_on_enabled", true).putInt("percentage", 30).commit();
        battery(31, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The job parameters are passed as null, and this job's handling of them is the only
        // reason that works.
        Robolectric.buildService(VipJobService.class).create().get().onStartJob(null);
        // At 31 percent nothing should happen, so the test waits a fixed time and then checks that
        // notification 3 is still absent.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(notifications.getNotification(3));

        battery(29, BatteryManager.BATTERY_STATUS_DISCHARGING);
        VipJobService job = Robolectric.buildService(VipJobService.class).create().get();
        job.onStartJob(null);
        // Below the threshold, notification 3 must appear and the job must call jobFinished.
        waitFor(() -> notifications.getNotification(3) != null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void scheduledJobsReportWhenTheyAreDone() throws Exception {
        FstrimJobService fstrim = Robolectric.buildService(FstrimJobService.class).create().get();
        // Returning true from onStartJob means the work continues after the call returns, so the
        // test then waits for jobFinished.
        assertTrue(fstrim.onStartJob(null));
        waitFor(() -> shadowOf(fstrim).getIsJobFinished());

        DozeJobService doze = Robolectric.buildService(DozeJobService.class).create().get();
        assertTrue(doze.onStartJob(null));
        waitFor(() -> shadowOf(doze).getIsJobFinished());
    }

    @Test
    public void fstrimServiceSchedulesAndCancelsItsAlarm() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The interval is stored in minutes: 90 minutes gives an alarm repeating every 90 * 60000
        // = 5,400,000 ms.
        PrefsManager.getInstance(context).putInt("schedule_fstrim_interval", 90);
        ServiceController<FstrimService> service = Robolectric.buildService(FstrimService.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(90 * 60000L, shadowOf(alarms).getScheduledAlarms().get(0).interval);

        // Destroying the service must cancel its alarm and store fstrim_scheduled as false.
        service.destroy();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(PrefsManager.getInstance(context).getBoolean("fstrim_scheduled", true));
    }

    @Test
    public void overlayShowsProgressUntilTheCountIsReached() {
        // With the counter at 2, creating the service must add exactly one overlay view to the
        // window manager.
        MyAccessibilityService.setCounter(2);
        Robolectric.buildService(OverlayWindowService.class).create();
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews().size());

        // Per the assertions, the counter reads 2 after the first progress update and 1 after the
        // second.
        OverlayWindowService.updateProgress();
        assertEquals(2, MyAccessibilityService.getCounter());
        OverlayWindowService.updateProgress();
        assertEquals(1, MyAccessibilityService.getCounter());
    }

    @Test
    public void accessibilityServiceActsOnSettingsWindowsOnlyWhileRunning() {
        // Seals the node the way nodes from the system are sealed, because some node calls reject
        // unsealed nodes.
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        ReflectionHelpers.callInstanceMethod(window, "setSealed", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(event).setSourceNode(window);
        // One service instance handles the same window event twice, once while stopped and once
        // while running.
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();

        // While not running, the service must perform no global action and must stop
        // OverlayWindowService.
        MyAccessibilityService.setRunning(false);
        service.onAccessibilityEvent(event);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        assertEquals(OverlayWindowService.class.getName(),
                shadowOf((android.content.ContextWrapper) service).getNextStoppedService().getComponent().getClassName());

        // While running, the same event must cause exactly one BACK global action.
        MyAccessibilityService.setRunning(true);
        service.onAccessibilityEvent(event);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void widgetTapOpensItsActivity() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Creates a widget from the provider and layout, then clicks its boost_widget view and
        // checks that WidgetBoost is started.
        int id = shadowOf(widgets).createWidget(BoostWidgetProvider.class, R.layout.widget_boost);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.boost_widget).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WidgetBoost.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fstrimWidgetShowsTheCommandsOutputUntilDismissed() throws Exception {
        AppDriver app = new AppDriver();
        app.start(new Intent(context, WidgetFstrim.class));
        // The log dialog appears asynchronously after the command runs.
        app.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog log = ShadowDialog.getLatestDialog();
        String text = ((TextView) log.findViewById(R.id.log_holder)).getText().toString();
        // The output must mention all three mount points; the text is used as the failure message.
        assertTrue(text, text.contains("/system") && text.contains("/data") && text.contains("/cache"));

        // Dismissing the log must finish the widget activity.
        log.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(app.current().isFinishing());
    }
}
