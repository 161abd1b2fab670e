/*
 * Shows a confirmation dialog for the reboot widget and reboots through the root shell when the
 * user confirms.
 */
package com.jalbelio.hebfpro.widgets;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.jalbelio.hebfpro.util.ShellUtils;

/**
 * Opened by the reboot widget: asks, then reboots through the root shell.
 */
public class WidgetReboot extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // However the dialog closes (yes, no or back), the dismiss listener finishes the activity,
        // so the no button needs no action of its own.
        new AlertDialog.Builder(this)
                .setTitle("Reboot")
                .setMessage("Reboot the device now?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> ShellUtils.runAsync("reboot"))
                .setNegativeButton(android.R.string.no, (dialog, which) -> { })
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
