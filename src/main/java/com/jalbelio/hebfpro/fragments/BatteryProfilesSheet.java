/*
 * Builds the sheet in setupDialog from the shared sheet layout, titled for battery. Each of its
 * four rows saves its index under "battery_profile", shows a toast and closes the sheet.
 */
package com.jalbelio.hebfpro.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.PrefsManager;

/**
 * The battery counterpart of PerformanceBottomSheet: each row stores its profile, 0 to 3.
 */
public class BatteryProfilesSheet extends BottomSheetDialogFragment {
    /**
     * The array order sets the profile number: row i stores i.
     */
    private static final int[] ROWS = {R.id.linear_sheet_0, R.id.linear_sheet_1, R.id.linear_sheet_2, R.id.linear_sheet_3};

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet, null);
        dialog.setContentView(contentView);
        ((TextView) contentView.findViewById(R.id.categoria_sheet)).setText(R.string.battery);

        PrefsManager settings = PrefsManager.getInstance(getContext());
        for (int profile = 0; profile < ROWS.length; profile++) {
            // Copied into a final local because the lambda cannot capture the loop counter, which
            // keeps changing.
            final int chosen = profile;
            contentView.findViewById(ROWS[profile]).setOnClickListener(v -> {
                settings.putInt("battery_profile", chosen);
                Toast.makeText(getContext(), R.string.profiles_set, Toast.LENGTH_SHORT).show();
                dismiss();
            });
        }
    }
}
