/*
 * Runs fstrim as root on the mount points enabled in preferences and shows its output in a dialog.
 * onCreate builds the command list, then queues one RootTools shell Command whose callbacks fill
 * the shared output list line by line. When the command completes, the list is joined into the
 * dialog on the UI thread, and dismissing the dialog finishes the activity. If the root shell
 * cannot be obtained, the error is logged and the activity closes.
 */
package com.jalbelio.hebfpro.widgets;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class WidgetFstrim extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final PrefsManager prefs = PrefsManager.getInstance(this);
        final List<String> commands = new ArrayList<>();
        // Filled by commandOutput and read inside commandCompleted; it is final so the anonymous
        // Command can capture it.
        final List<String> output = new ArrayList<>();
        // Each key defaults to true, so with nothing stored all of /system, /data and /cache are
        // trimmed; -v makes fstrim report how much it trimmed.
        if (prefs.getBoolean("fstrim_system", true)) commands.add("busybox fstrim -v /system");
        if (prefs.getBoolean("fstrim_data", true)) commands.add("busybox fstrim -v /data");
        if (prefs.getBoolean("fstrim_cache", true)) commands.add("busybox fstrim -v /cache");

        try {
            Shell shell = RootTools.getShell(true);
            // Output lines are collected and shown in a dialog once the command completes
            shell.add(new Command(
                    18, false, commands.toArray(new String[0])
            ) {
                @Override
                public void commandCompleted(int id, int exitCode) {
                    super.commandCompleted(id, exitCode);
                    // The shell calls this on its own thread; the dialog is built on the UI thread.
                    runOnUiThread(() -> {
                        final Dialog log = new Dialog(WidgetFstrim.this);
                        log.setContentView(R.layout.dialog_log);
                        log.setTitle(getString(R.string.fstrim));
                        log.setCancelable(true);
                        TextView logHolder = (TextView) log.findViewById(R.id.log_holder);
                        StringBuilder logBuilder = new StringBuilder();
                        for (String line : output){
                            logBuilder.append(line).append("\n");
                        }
                        logHolder.setText(logBuilder.toString());
                        log.show();
                        // The activity stays open while the dialog is shown and only finishes once
                        // the user dismisses it.
                        log.setOnDismissListener(dialogInterface -> finish());
                    });
                }

                @Override
                public void commandOutput(int id, String line) {
                    super.commandOutput(id, line);
                    output.add(line);
                }

                @Override
                public void commandTerminated(int id, String reason) {
                    super.commandTerminated(id, reason);
                }
            });
        } catch (IOException | TimeoutException | RootDeniedException e) {
            // No command was queued, so nothing else would finish the activity.
            Logger.logError("Error while running fstrim: " + e.getMessage(), this);
            finish();
        }
    }
}
