/*
 * Tests screens reached from inside other screens: the sysctl browser, the scripts runner, the
 * app-killing-tendency screen, the doze schedule and the donate share. Each test starts its
 * activity directly through AppDriver.start, setting that screen's tap_target_ preference first
 * where it has one. Results are read from Robolectric's dialogs, files in the app's files
 * directory, PrefsManager and AppPreferences values, and the services and activities the app
 * starts.
 */
package com.jalbelio.hebfpro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbelio.hebfpro.AppDriver;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.advanced.ScriptsRunner;
import com.jalbelio.hebfpro.activity.advanced.Sysctl;
import com.jalbelio.hebfpro.activity.internal.DonateActivity;
import com.jalbelio.hebfpro.service.TendencyService;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.FileUtils;
import com.jalbelio.hebfpro.util.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UnlinkedScreensTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();

    private String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void sysctlBrowsesEditsAndRefusesBlankValues() {
        AppPreferences.getInstance(context).putBoolean("tap_target_sysctl", true);
        app.start(new Intent(context, Sysctl.class));
        ListView entries = app.current().findViewById(R.id.sysctl_lv);
        // Robolectric runs on the host JVM, so the list is compared with the host's own /proc/sys,
        // one row per entry.
        assertEquals(new File("/proc/sys").list().length, entries.getAdapter().getCount());

        ((EditText) app.current().findViewById(R.id.sysctl_current_dir)).setText("/proc/sys/kernel/ostype");
        EditText value = app.current().findViewById(R.id.sysctl_edit_value);
        assertEquals(FileUtils.readFile(new File("/proc/sys/kernel/ostype")).trim(), value.getText().toString());
        assertTrue(app.current().findViewById(R.id.sysctl_layout_edit_value).isShown());

        // A value of only spaces counts as blank, so apply shows a warning instead of writing.
        value.setText("  ");
        app.click("sysctl_apply");
        assertEquals(context.getString(R.string.blank_value_warning), message(ShadowDialog.getLatestDialog()));
    }

    /** Creates a script through the menu: its name, then its text after the shebang line offered. */
    private void createScript(String name, String textAfterShebang, boolean keepShebang) {
        app.click("scripts_fab_create");
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.dialog_text_input)).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog content = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = content.findViewById(R.id.dialog_edit_big_text);
        // With keepShebang the dialog's prefilled text is kept and the script appended to it;
        // otherwise the prefilled text is replaced entirely.
        text.setText((keepShebang ? text.getText() : "") + textAfterShebang);
        content.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scriptIsCreatedListedRunAndLogged() throws Exception {
        AppPreferences.getInstance(context).putBoolean("tap_target_scripts", true);
        app.start(new Intent(context, ScriptsRunner.class));

        createScript("plain", "echo no shebang", false);
        File scripts = new File(context.getFilesDir(), "scripts");
        // The script without the shebang line is refused, so no plain.sh is written.
        assertFalse(new File(scripts, "plain.sh").exists());

        createScript("hello", "echo hi from script", true);
        app.pause(200);

        File script = new File(scripts, "hello.sh");
        // The saved file starts with the offered shebang line.
        assertTrue(FileUtils.readFile(script).startsWith("#!/system/bin/sh\n"));
        RecyclerView list = app.current().findViewById(R.id.scripts_rv);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        // The dialog latest now is kept so the run's own dialog can be told apart from it.
        android.app.Dialog created = ShadowDialog.getLatestDialog();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scripts_run).performClick();
        // The run reports its output in a dialog of its own, which comes after the log is written.
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != created));
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("hi from script"));
        // The log is written beside the script, under its path with .log added.
        assertTrue(FileUtils.readFile(new File(script + ".log")).contains("hi from script"));

        // A second script under the same name is refused and leaves the first one as it was.
        createScript("hello", "", true);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(FileUtils.readFile(script).contains("echo hi from script"));
    }

    @Test
    public void scriptRowsShowTheirOwnBootFlag() throws Exception {
        AppPreferences.getInstance(context).putBoolean("tap_target_scripts", true);
        File scripts = new File(context.getFilesDir(), "scripts");
        // The files are made before the screen starts, so the list holds both from its first load.
        scripts.mkdirs();
        File onBoot = new File(scripts, "a.sh");
        assertTrue(onBoot.createNewFile() && new File(scripts, "b.sh").createNewFile());
        // The boot set holds full paths, and only a.sh's.
        PrefsManager.getInstance(context).putStringSet("user_scripts_on_boot", java.util.Collections.singleton(onBoot.toString()));
        app.start(new Intent(context, ScriptsRunner.class));
        RecyclerView list = app.current().findViewById(R.id.scripts_rv);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // The row order is not fixed, so the position holding a.sh is found first.
        int flagged = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.script_name)).getText().equals("a.sh") ? 0 : 1;
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(flagged);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.script_on_boot_flag).getVisibility());
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, 1 - flagged);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.script_on_boot_flag).getVisibility());
    }

    private Intent chooseTheSavedApp() throws InterruptedException {
        app.start(new Intent(context, AppKillingTendencyActivity.class));
        Spinner apps = app.current().findViewById(R.id.spinner_apps);
        app.waitFor(() -> apps.getAdapter() != null);
        // Selecting the last item and then the first makes the first a change, since a Spinner
        // calls its listener only when the selection changes.
        apps.setSelection(apps.getCount() - 1);
        ShadowLooper.idleMainLooper();
        apps.setSelection(0);
        ShadowLooper.idleMainLooper();
        app.waitFor(() -> shadowOf((ContextWrapper) context).peekNextStartedService() != null);
        // getNextStartedService takes the intent off Robolectric's queue, so the next call sees
        // only services started later.
        return shadowOf((ContextWrapper) context).getNextStartedService();
    }

    @Test
    public void tendencyScreenHandsItsValuesToTheService() throws Exception {
        AppPreferences.getInstance(context).putString("tendencia_processo_selecionado", "no.such.process.hebf");
        Intent service = chooseTheSavedApp();
        assertEquals(TendencyService.class.getName(), service.getComponent().getClassName());
        // The screen hands the service valor as a string, pid and segundos as an int, which is 18
        // here.
        assertEquals("0", service.getStringExtra("valor"));
        assertTrue(service.hasExtra("pid"));
        assertEquals(18, service.getIntExtra("segundos", 0));

        // A saved progress of 0 is the bar's starting one, so setting it reports no change.
        AppPreferences.getInstance(context).putInt("tendency_value", 0);
        chooseTheSavedApp();
        // Started services are taken as they are read, so a sighting is kept for waitFor's last check.
        boolean[] seen = {false};
        assertTrue(app.waitFor(() -> {
            // Drains every started service each round, so the matching intent is not missed behind
            // earlier ones.
            for (Intent next; (next = shadowOf((ContextWrapper) context).getNextStartedService()) != null; ) {
                if ("-1000".equals(next.getStringExtra("valor"))) seen[0] = true;
            }
            return seen[0];
        }));
    }

    @Test
    public void dozeScheduleNeedsAnEndAfterTheStart() {
        app.start(new Intent(context, DozeSelectAppsActivity.class).putExtra("listType", "night"));
        ((SwitchCompat) app.current().findViewById(R.id.doze_schedule_switch)).setChecked(true);
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(12, 30);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(12, 30);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A start and end of 12:30 both are refused: the switch turns back off and no end hour is
        // saved.
        ShadowLooper.idleMainLooper();

        PrefsManager prefs = PrefsManager.getInstance(context);
        assertFalse(((SwitchCompat) app.current().findViewById(R.id.doze_schedule_switch)).isChecked());
        // -1 is the default, so the end hour was never written.
        assertEquals(-1, prefs.getInt("doze_night_ending_hour", -1));

        app.click("doze_schedule_ending_time");
        end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(12, 31);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Setting the end on its own saves the minute at once and shows it as 12:31.
        assertEquals(31, prefs.getInt("doze_night_ending_minute", -1));
        assertEquals("12:31", ((TextView) app.current().findViewById(R.id.doze_schedule_ending_time)).getText().toString());

        // A start after the old end waits for the end picker that follows it.
        ShadowLooper.idleMainLooper();
        ((SwitchCompat) app.current().findViewById(R.id.doze_schedule_switch)).setChecked(true);
        start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(17, 0);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the start of 17:00, later than the stored end of 12:31, the switch stays on while
        // the end picker is open.
        assertTrue(((SwitchCompat) app.current().findViewById(R.id.doze_schedule_switch)).isChecked());
        end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(18, 0);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((SwitchCompat) app.current().findViewById(R.id.doze_schedule_switch)).isChecked());
        assertEquals("17:00", ((TextView) app.current().findViewById(R.id.doze_schedule_starting_time)).getText().toString());
        // An end of 18:00 follows the 17:00 start, so both are kept and the switch stays on.
        assertEquals(18, prefs.getInt("doze_night_ending_hour", -1));
    }

    @Test
    public void dozeAppPickerCancelKeepsTheSavedApps() throws Exception {
        app.start(new Intent(context, DozeSelectAppsActivity.class).putExtra("listType", "night"));
        app.waitFor(() -> ((RecyclerView) app.current().findViewById(R.id.rv_doze_schedule_apps)).getAdapter() != null);
        app.click("fab");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks the first app in the picker, which the negative button must then discard.
        picker.getListView().performItemClick(null, 0, 0);
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Cancelling saves nothing and leaves the list empty.
        assertTrue(PrefsManager.getInstance(context).getStringSet("doze_schedule_list_night", new java.util.HashSet<>()).isEmpty());
        assertEquals(0, ((RecyclerView) app.current().findViewById(R.id.rv_doze_schedule_apps)).getAdapter().getItemCount());
    }

    @Test
    public void donateShareSendsText() {
        app.start(new Intent(context, DonateActivity.class));
        app.current().findViewById(R.id.im_broke).performClick();
        // The chooser is read from the activity's shadow, since performClick did not pass through
        // settle.
        Intent chooser = shadowOf(app.current()).getNextStartedActivity();
        // The send intent sits inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(context.getString(R.string.hebf_sobre_sub_2)));
    }
}
