/*
 * A windowless step for the LMK widget: it flips minfree between the fixed AGGRESSIVE list and a
 * saved copy of the earlier value, shows the value written, and closes. Two preferences carry
 * state between launches. "lmk_aggressive" says which side is active, and "lmk_original_minfree"
 * holds the value read before switching to AGGRESSIVE.
 */
package com.jalbelio.hebfpro.widgets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalbelio.hebfpro.util.AppConstants;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;

/**
 * Opened by the LMK widget: toggles the low memory killer's minfree between an aggressive set and
 * the values it had before.
 */
public class WidgetLMK extends AppCompatActivity {
    private static final String AGGRESSIVE = "18432,23040,27648,32256,55296,80640";
    private static final String MINFREE = "/sys/module/lowmemorykiller/parameters/minfree";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PrefsManager prefs = PrefsManager.getInstance(this);
        // This is read on every launch, but when switching back it is used only if nothing was
        // saved.
        String current = AppConstants.MemoryInfo.getLowMemoryMinFree().trim();
        String next;
        if (prefs.getBoolean("lmk_aggressive", false)) {
            next = prefs.getString("lmk_original_minfree", current);
            prefs.putBoolean("lmk_aggressive", false);
        } else {
            // The current value is saved before AGGRESSIVE is written. The first launch saves and
            // writes AGGRESSIVE; the second writes the saved value back.
            prefs.putString("lmk_original_minfree", current);
            prefs.putBoolean("lmk_aggressive", true);
            next = AGGRESSIVE;
        }
        // The write is asynchronous, so the toast shows the value requested, not one read back.
        ShellUtils.runAsync("echo \"" + next + "\" > " + MINFREE);
        Toast.makeText(this, "minfree: " + next, Toast.LENGTH_SHORT).show();
        // The activity finishes at once, since it has no layout of its own.
        finish();
    }
}
