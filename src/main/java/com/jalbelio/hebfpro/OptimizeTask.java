/*
 * Posts its notification first, then reads the stored CPU choices and boot script paths from
 * PrefsManager on a background thread and applies them through CpuInfo and the shell, logging when
 * done. Cancelling the task stops the script loop between scripts.
 */
package com.jalbelio.hebfpro;

import android.content.Context;
import android.os.AsyncTask;

import com.jalbelio.hebfpro.util.CpuInfo;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.Notifications;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;

import java.util.HashSet;

/**
 * Runs on boot: posts the on-boot notification (id 1, whose button cancels the reapplication)
 * and reapplies what the app stores to be applied on boot, the CPU settings and the user's boot
 * scripts.
 */
public class OptimizeTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public OptimizeTask(Context context) {
        // The application context is kept, so the task, which can outlive its caller, holds no
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Notifications.post(context, 1, R.drawable.ic_settings, context.getString(R.string.on_boot_title),
                "Reapplying your changes", false, context.getString(R.string.cancelar), 1);
        PrefsManager prefs = PrefsManager.getInstance(context);

        // CPU values are written only when the user chose to apply them on boot, and an empty
        // stored value means that setting was never chosen, so it is skipped.
        if (prefs.getBoolean("cpu_on_boot", false)) {
            String governor = prefs.getString("cpu_governor", "");
            String minFreq = prefs.getString("cpu_min_freq", "");
            String maxFreq = prefs.getString("cpu_max_freq", "");
            if (!governor.isEmpty()) CpuInfo.setGovernor(governor);
            if (!minFreq.isEmpty()) CpuInfo.setMinFreq(minFreq);
            if (!maxFreq.isEmpty()) CpuInfo.setMaxFreq(maxFreq);
        }

        for (String script : prefs.getStringSet("user_scripts_on_boot", new HashSet<>())) {
            // Checked before each script, so a cancel lets the running script finish but starts no
            // further ones.
            if (isCancelled()) break;
            // Each path is wrapped in single quotes, with every ' turned into '\'' (close, escaped
            // quote, reopen), so a path with spaces or quotes reaches sh as one argument; for
            // example a'b becomes 'a'\''b'.
            ShellUtils.exec("sh '" + script.replace("'", "'\\''") + "'");
        }
        Logger.logInfo("Changes reapplied on boot", context);
        return null;
    }
}
