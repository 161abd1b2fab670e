/*
 * Presents four performance profiles in a bottom sheet dialog. Tapping a profile writes a fixed
 * set of boolean flags through PrefsManager, may also run shell work, then closes the sheet and
 * shows a toast. setupDialog inflates the layout, applies the optional "agressivo" argument,
 * attaches the click handlers, and then expands the sheet and hooks a callback that dismisses the
 * dialog once the sheet is hidden. The profiles escalate: each later row turns on more of onPf,
 * onRolar, onLs and onRender.
 */
package com.jalbelio.hebfpro.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;

public class PerformanceBottomSheet extends BottomSheetDialogFragment {
    /**
     * Read from the sheet container's layout params at the end of setupDialog and stays null until
     * then.
     */
    CoordinatorLayout.Behavior behavior;
    PrefsManager settings;

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet, null);
        // Setting the content first gives contentView the parent container whose behavior is read
        // at the end of this method.
        dialog.setContentView(contentView);

        settings = PrefsManager.getInstance(getContext());

        TextView categoryText = contentView.findViewById(R.id.categoria_sheet);
        LinearLayout sheetLayout0 = contentView.findViewById(R.id.linear_sheet_0);
        LinearLayout sheetLayout1 = contentView.findViewById(R.id.linear_sheet_1);
        LinearLayout sheetLayout2 = contentView.findViewById(R.id.linear_sheet_2);
        LinearLayout sheetLayout3 = contentView.findViewById(R.id.linear_sheet_3);

        categoryText.setText(getString(R.string.performance));

        Bundle bundle = getArguments();
        if (bundle != null) {
            // With "agressivo" true, the last profile row and each of its direct children are
            // disabled. When there are no arguments or the value is false, every row stays
            // enabled.
            if (bundle.getBoolean("agressivo", false)) {
                for (int i = 0; i < sheetLayout3.getChildCount(); i++) {
                    sheetLayout3.getChildAt(i).setEnabled(false);
                }
                sheetLayout3.setEnabled(false);
            }
        }

        // Resets every flag, including onMulti, which no other row touches. dismiss runs first
        // here, and the prefs writes still go through the settings field.
        sheetLayout0.setOnClickListener(v -> {
            dismiss();

            settings.putBoolean("onPf", false);
            settings.putBoolean("onRolar", false);
            settings.putBoolean("onLs", false);
            settings.putBoolean("onRender", false);
            settings.putBoolean("onMulti", false);

            Toast.makeText(getContext(), R.string.profiles_set, Toast.LENGTH_SHORT).show();
        });

        sheetLayout1.setOnClickListener(v -> {
            settings.putBoolean("onPf", true);
            settings.putBoolean("onRolar", true);
            settings.putBoolean("onLs", false);
            settings.putBoolean("onRender", false);

            dismiss();
            Toast.makeText(getContext(), R.string.profiles_set, Toast.LENGTH_SHORT).show();
        });

        sheetLayout2.setOnClickListener(v -> {
            settings.putBoolean("onPf", true);
            settings.putBoolean("onRolar", true);
            settings.putBoolean("onLs", true);
            settings.putBoolean("onRender", false);

            // Besides setting the flags, halves the three global animation scales and sets three
            // system properties, handed to ShellUtils.runAllAsync as one batch.
            ShellUtils.runAllAsync(new String[]{
                    "settings put global transition_animation_scale 0.5",
                    "settings put global animator_duration_scale 0.5",
                    "settings put global window_animation_scale 0.5",
                    "setprop persist.service.lgospd.enable 0",
                    "setprop persist.service.pcsync.enable 0",
                    "setprop touch.pressure.scale 0.001"
            });

            dismiss();
            Toast.makeText(getContext(), R.string.profiles_set, Toast.LENGTH_SHORT).show();
        });

        sheetLayout3.setOnClickListener(v -> {
            settings.putBoolean("onPf", true);
            settings.putBoolean("onRolar", true);
            settings.putBoolean("onLs", true);
            settings.putBoolean("onRender", true);

            // The only row that turns onRender on, and it runs the script named "yrolram" through
            // ShellUtils instead of inline commands.
            ShellUtils.runScript("yrolram", getContext());
            dismiss();
            Toast.makeText(getContext(), R.string.profiles_set, Toast.LENGTH_SHORT).show();
        });

        behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        // The cast of the parent's params expects the dialog to wrap the content in a
        // CoordinatorLayout. The instanceof test alone already rejects null, so only a
        // BottomSheetBehavior is expanded and given the callback.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_EXPANDED);
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }
    }

    /**
     * Created together with the fragment, so it already exists when setupDialog registers it.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // A hidden sheet would otherwise leave the dialog open with nothing visible, so
            // reaching STATE_HIDDEN dismisses it.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                PerformanceBottomSheet.this.dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

}
