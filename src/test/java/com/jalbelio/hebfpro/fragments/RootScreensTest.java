/*
 * Drives the rooted-mode screens through the real activities under Robolectric and checks what
 * each user action leaves behind: started services, pending jobs, alarms, stored preferences,
 * visible text and deleted files. Each test launches a screen through the shared AppDriver, acts
 * on views by id or by name, then reads the effects from Robolectric shadows of the system
 * services and from preferences. The helpers text, openMain and nextStarted all read the activity
 * AppDriver currently shows, so they only work after a start call. The tests use Robolectric's
 * per-test application, so state written in one test does not reach another.
 */
package com.jalbelio.hebfpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbelio.hebfpro.AppDriver;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.CleanerActivity;
import com.jalbelio.hebfpro.activity.CpuTunerActivity;
import com.jalbelio.hebfpro.activity.MainActivity;
import com.jalbelio.hebfpro.service.fstrim.FstrimService;
import com.jalbelio.hebfpro.service.mediaserver.MediaserverService;
import com.jalbelio.hebfpro.service.vip.VipService;
import com.jalbelio.hebfpro.util.AppConstants;
import com.jalbelio.hebfpro.util.CpuInfo;
import com.jalbelio.hebfpro.util.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RootScreensTest {
    /**
     * The Robolectric application for this test; it is the context the app under test uses, so
     * preferences, services and started-service queues read through it are the app's own.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();

    /**
     * Reads a TextView on the current activity by id; it throws if the view is missing or is not a
     * TextView.
     */
    private String text(int id) {
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }

    /**
     * Opens MainActivity and waits until fab_scroll is shown before clicking, so clicks never land
     * on a half-built screen; a null drawerItem leaves the dashboard open.
     */
    private void openMain(String drawerItem) throws InterruptedException {
        app.start(new Intent(context, MainActivity.class));
        app.waitFor(() -> app.current().findViewById(R.id.fab_scroll).isShown());
        if (drawerItem != null) app.click(drawerItem);
    }

    /**
     * Takes the next started service from the shadow queue, which removes it, so two calls in a
     * row return two different starts; a null result means no further service was started.
     */
    private String nextStarted() {
        Intent intent = shadowOf((ContextWrapper) context).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Each dashboard button is clicked twice: the first click must start its mode and the second
     * must stop it.
     */
    @Test
    public void dashboardTogglesStartAndStopTheirServices() throws Exception {
        openMain(null);
        // Drops services started while the activity opened, so nextStarted returns only what the
        // clicks below start.
        shadowOf((ContextWrapper) context).clearStartedServices();

        app.current().findViewById(R.id.stop_vip).performClick();
        assertEquals(VipService.class.getName(), nextStarted());
        assertEquals(context.getString(R.string.running), text(R.id.tv_status_vip));
        app.current().findViewById(R.id.stop_vip).performClick();
        assertEquals(context.getString(R.string.service_not_running), text(R.id.tv_status_vip));
        // The default of true makes this pass only if the stop really wrote false, not merely if
        // the key is absent.
        assertFalse(context.getSharedPreferences("VIP", 0).getBoolean("is_service_scheduled", true));

        app.current().findViewById(R.id.stop_doze).performClick();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 66 is the one the doze toggle is expected to schedule; it must be gone again
        // after the second click.
        assertNotNull(jobs.getPendingJob(66));
        assertEquals(context.getString(R.string.minutes_scheduled_time, "20"), text(R.id.tv_status_doze));
        app.current().findViewById(R.id.stop_doze).performClick();
        assertNull(jobs.getPendingJob(66));

        app.current().findViewById(R.id.stop_fstrim).performClick();
        // Exactly one alarm must exist after starting fstrim, and none after stopping it.
        assertEquals(1, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals(FstrimService.class.getName(), nextStarted());
        assertEquals(context.getString(R.string.hours_scheduled_time, "5"), text(R.id.tv_status_fstrim));
        app.current().findViewById(R.id.stop_fstrim).performClick();
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        app.current().findViewById(R.id.stop_mediasever).performClick();
        assertEquals(MediaserverService.class.getName(), nextStarted());
        assertEquals(context.getString(R.string.running), text(R.id.tv_status_mediaserver));
        app.current().findViewById(R.id.stop_mediasever).performClick();
        assertFalse(PrefsManager.getInstance(context).getBoolean("mediaserver_job_scheduled", true));
        // After stopping, the mediaserver button is expected to be disabled.
        assertFalse(app.current().findViewById(R.id.stop_mediasever).isEnabled());
    }

    @Test
    public void profileSheetsStoreTheirChoices() throws Exception {
        openMain(null);
        MainActivity main = (MainActivity) app.current();
        PrefsManager prefs = PrefsManager.getInstance(context);

        app.click("set_performance");
        // Relies on the sheet opened by set_performance being the second fragment in the
        // activity's manager.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().getFragments().get(1);
        sheet.getDialog().findViewById(R.id.linear_sheet_1).performClick();
        // Runs the work the click posted to the main looper, so the preference writes are done
        // before they are read.
        ShadowLooper.idleMainLooper();
        // Choosing the first sheet entry must set both onPf and onRolar, and must leave onLs
        // unset.
        assertTrue(prefs.getBoolean("onPf", false) && prefs.getBoolean("onRolar", false));
        assertFalse(prefs.getBoolean("onLs", false));

        app.click("set_battery");
        sheet = (DialogFragment) main.getSupportFragmentManager().getFragments().get(1);
        // The same sheet type is reused; its heading tells which profile category it was opened
        // for.
        assertEquals(context.getString(R.string.battery), ((TextView) sheet.getDialog().findViewById(R.id.categoria_sheet)).getText());
        sheet.getDialog().findViewById(R.id.linear_sheet_2).performClick();
        assertEquals(2, prefs.getInt("battery_profile", 0));
    }

    /**
     * Creates parent folders as needed and fills the file with 2048 zero bytes, which the cleaner
     * shows as "2 KB".
     */
    private File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        return file;
    }

    @Test
    public void cleanerDeletesOnlyTheSelectedFolders() throws Exception {
        // Builds three files: one in a cache folder that should be deleted, one in a files folder
        // beside it that must stay, and one in the app's temp location.
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data");
        File cache = write(new File(data, "some.app/cache/c.tmp"));
        File kept = write(new File(data, "some.app/files/f.txt"));
        File temp = write(new File(AppConstants.AppPaths.getTempFile(context), "t.tmp"));

        app.start(new Intent(context, CleanerActivity.class));
        RecyclerView rows = app.current().findViewById(R.id.cleaner_rv);
        // RecyclerView only creates view holders after measure and layout; without this,
        // findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(3, rows.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(0);
        TextView cacheSize = first.itemView.findViewById(R.id.directory_cleaner_size);
        // The first row is expected to be the cache folder, so its size must not read "0 KB".
        assertNotEquals("0 KB", cacheSize.getText().toString());
        first.itemView.performClick();
        // The storage details view is a TextSwitcher, so the text must be read from its current
        // child.
        TextView selected = (TextView) ((android.widget.TextSwitcher) app.current().findViewById(R.id.cleaner_storage_details)).getCurrentView();
        // Selecting the cache row, which holds one 2048-byte file, must total "2 KB".
        app.waitFor(() -> selected.getText().toString().equals("2 KB"));
        // A recycled row shows the check of the folder it is bound to.
        android.widget.CheckBox check = first.itemView.findViewById(R.id.directory_cleaner_check);
        ((RecyclerView.Adapter) rows.getAdapter()).onBindViewHolder(first, 1);
        // Rebinding the same holder to row 1 must clear the check that row 0 set, and binding back
        // to row 0 must restore it.
        assertFalse(check.isChecked());
        ((RecyclerView.Adapter) rows.getAdapter()).onBindViewHolder(first, 0);
        assertTrue(check.isChecked());
        app.click("cleaner_clean");
        // The cleaning runs asynchronously, so the test waits for the cache folder to vanish.
        app.waitFor(() -> !cache.getParentFile().exists());

        assertFalse(cache.getParentFile().exists());
        // Only the selected cache folder is removed; the files folder beside it and the temp file
        // both remain.
        assertTrue(kept.exists());
        assertTrue(temp.exists());
    }

    @Test
    public void cpuManagerShowsWhatCpuInfoReads() throws Exception {
        openMain("nav_cpu");
        // The frequency text is filled asynchronously; waiting for the "MHz" suffix ensures it is
        // set before comparing.
        app.waitFor(() -> text(R.id.cpu_freq_min).endsWith("MHz"));
        assertEquals(CpuInfo.getGovernor(), text(R.id.cpu_freq_governor));
        // The expected text repeats the screen's formatting: the CpuInfo value divided by 1000,
        // followed by "MHz".
        assertEquals(CpuInfo.getMinFrequency() / 1000 + "MHz", text(R.id.cpu_freq_min));
        assertEquals(CpuInfo.getMaxFrequency() / 1000 + "MHz", text(R.id.cpu_freq_max));

        app.start(new Intent(context, CpuTunerActivity.class).putExtra("governor", CpuInfo.getGovernor()));
        File dir = CpuInfo.getTunablesDir(CpuInfo.getGovernor());
        // A null tunables folder counts as zero tunables, so the expected row count is 0.
        File[] tunables = dir == null ? new File[0] : dir.listFiles(File::isFile);
        RecyclerView list = app.current().findViewById(R.id.cpu_tuner_rv);
        assertEquals(tunables.length, list.getAdapter().getItemCount());
        // The empty view must be visible exactly when there are no tunables.
        assertEquals(tunables.length == 0, app.current().findViewById(R.id.cpu_tuner_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void vipScreenStoresItsChoices() throws Exception {
        openMain("nav_vip");
        // The charger option is expected to be stored under disable_when_connecting in the VIP
        // preferences.
        app.current().findViewById(R.id.vip_disable_when_charger).performClick();
        assertTrue(context.getSharedPreferences("VIP", 0).getBoolean("disable_when_connecting", false));

        Spinner autoTurnOn = app.current().findViewById(R.id.vip_auto_turn_on);
        // Spinner entry 2 must store a 30 percent threshold and schedule job 67; entry 0 must
        // cancel that job.
        autoTurnOn.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(30, context.getSharedPreferences("VIP", 0).getInt("percentage", 0));
        assertNotNull(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(67));
        autoTurnOn.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertNull(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(67));
    }

    /**
     * Lays the list out again on every call, because rows change after each removal and holders
     * exist only after layout.
     */
    private RecyclerView.ViewHolder vipAppRow(int position) {
        RecyclerView apps = app.current().findViewById(R.id.rv_vip);
        apps.measure(0, 0);
        apps.layout(0, 0, 480, 800);
        return apps.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void vipLongPressRemovesAppsOneByOne() throws Exception {
        openMain("nav_vip");
        // With no stored list, a long press must not create the force_stop_apps_list key.
        vipAppRow(0).itemView.performLongClick();
        assertFalse(context.getSharedPreferences("VIP", 0).contains("force_stop_apps_list"));

        // commit writes synchronously, so the reopened screen is sure to read both packages.
        context.getSharedPreferences("VIP", 0).edit().putStringSet("force_stop_apps_list", new HashSet<>(Arrays.asList("a.one", "b.two"))).commit();
        openMain("nav_vip");
        // Both long presses hit position 0, because removing the first app moves the second app up
        // into that position.
        vipAppRow(0).itemView.performLongClick();
        vipAppRow(0).itemView.performLongClick();
        // After both removals the list and the stored set must both be empty.
        assertEquals(0, ((RecyclerView) app.current().findViewById(R.id.rv_vip)).getAdapter().getItemCount());
        assertTrue(context.getSharedPreferences("VIP", 0).getStringSet("force_stop_apps_list", null).isEmpty());
    }
}
