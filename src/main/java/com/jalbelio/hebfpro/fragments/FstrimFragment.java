/*
 * Binds three partition switches and an interval field to PrefsManager keys, saving each one as it
 * changes. Its button runs a manual trim on a worker thread, then reads the log file and shows it
 * in a dialog, but only if the fragment is still attached.
 */
package com.jalbelio.hebfpro.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.AppConstants;
import com.jalbelio.hebfpro.util.FileUtils;
import com.jalbelio.hebfpro.util.FstrimScheduler;
import com.jalbelio.hebfpro.util.PrefsManager;

import java.io.File;

/**
 * The choices the fstrim service and widget read: which partitions to trim and how often, and a
 * button that trims now and shows the log.
 */
public class FstrimFragment extends BaseFragment {
    private PrefsManager prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fstrim, container, false);
        prefs = PrefsManager.getInstance(getContext());
        bindSwitch(view.findViewById(R.id.fstrim_system), "fstrim_system");
        bindSwitch(view.findViewById(R.id.fstrim_data), "fstrim_data");
        bindSwitch(view.findViewById(R.id.fstrim_cache), "fstrim_cache");

        EditText interval = view.findViewById(R.id.fstrim_interval);
        // 300 minutes is shown when no interval has been saved.
        interval.setText(String.valueOf(prefs.getInt("schedule_fstrim_interval", 300)));
        interval.setOnFocusChangeListener((v, hasFocus) -> {
            String minutes = interval.getText().toString().trim();
            // Saved only on losing focus, and only when the text is all digits and not empty;
            // isDigitsOnly is true for an empty string, which is why the separate empty check is
            // needed.
            if (!hasFocus && TextUtils.isDigitsOnly(minutes) && !minutes.isEmpty()) {
                prefs.putInt("schedule_fstrim_interval", Integer.parseInt(minutes));
            }
        });

        view.findViewById(R.id.fstrim_run).setOnClickListener(v -> {
            File log = AppConstants.AppPaths.getFstrimLogFile(getContext());
            new Thread(() -> {
                FstrimScheduler.runFstrim(log, "manual", activity);
                // Checked after the trim because the fragment may have been detached while it ran,
                // and showLog needs a live activity for its dialog.
                if (isActivityAlive()) activity.runOnUiThread(() -> showLog(log));
            }).start();
        });
        return view;
    }

    private void bindSwitch(SwitchCompat toggle, String key) {
        // Each partition counts as on when it has never been set.
        toggle.setChecked(prefs.getBoolean(key, true));
        toggle.setOnCheckedChangeListener((button, checked) -> prefs.putBoolean(key, checked));
    }

    private void showLog(File log) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_log);
        dialog.setTitle(R.string.fstrim);
        ((TextView) dialog.findViewById(R.id.log_holder)).setText(FileUtils.readFile(log));
        dialog.show();
    }
}
