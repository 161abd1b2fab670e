/*
 * Lists CPU tunables as name and value rows and lets the user write a new value to a tunable's
 * path. A row click opens an InputDialogs prompt prefilled with the current value; a non-empty
 * answer is echoed into the tunable's path through the shell, shown in the row, and unlocks the
 * "tunable" achievement the first time.
 */
package com.jalbelio.hebfpro.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.CpuTunable;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.InputDialogs;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CpuTunableAdapter extends RecyclerView.Adapter<CpuTunableAdapter.CpuTunableViewHolder> {
    private Activity activity;
    private List<CpuTunable> tunables;
    PrefsManager prefs;

    public CpuTunableAdapter(Activity activity, List<CpuTunable> tunables) {
        this.activity = activity;
        this.tunables = tunables;
        prefs = PrefsManager.getInstance(activity);
    }

    @Override
    public int getItemCount() {
        return tunables == null ? 0 : tunables.size();
    }

    @Override
    public CpuTunableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public CpuTunableViewHolder inflateHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(activity)
                .inflate(R.layout.list_item_cpu_tunable, parent, false);
        return new CpuTunableViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CpuTunableViewHolder holder, final int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(final CpuTunableViewHolder holder, final int position) {
        final CpuTunable tunable = tunables.get(position);
        holder.nameView.setText(tunable.getName());
        holder.valueView.setText(tunable.getValue());

        holder.itemView.setOnClickListener(v -> {
            // Rows with an empty value are refused with a toast and never open the dialog.
            if (TextUtils.isEmpty(tunable.getValue())) {
                Toast.makeText(activity, R.string.unsafe_operation, Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog keeps this initial input type unless the value parses as an int, which
            // switches it to TYPE_CLASS_NUMBER; for example "1200000" gets the number keypad,
            // while "interactive" or "1.5" keep the initial type.
            int inputType = 1;
            try {
                Integer.parseInt(tunable.getValue());
                inputType = InputType.TYPE_CLASS_NUMBER;
            } catch (Exception ignored) {}

            new InputDialogs.InputBuilder(activity)
                    .setTitle(tunable.getName())
                    .setText(tunable.getValue())
                    .setHint(tunable.getValue())
                    .setInputType(inputType)
                    .setCancelListener((dialog, which) -> {})
                    .setListener(input -> {
                        // Empty input shakes the name label as a hint and writes nothing.
                        if (TextUtils.isEmpty(input)) {
                            AppUtils.shakeView(holder.nameView);
                            return;
                        }

                        // Runs echo "<value>" > <path> with the trimmed input, so "  800 " is
                        // written as 800; the row text is set right away from the input, not read
                        // back from the file.
                        ShellUtils.runAsync("echo \"" + input.trim() + "\" > " + tunable.getPath());
                        holder.valueView.setText(input.trim());

                        // The achievement is unlocked and announced only when "tunable" is not
                        // already in the stored achievement set.
                        Set<String> achievements = AppPreferences.getInstance(activity)
                                .getStringSet("achievement_set", new HashSet<>());
                        if (!achievements.contains("tunable")) {
                            AppUtils.unlockAchievement(activity, "tunable");
                            Toast.makeText(activity, activity.getString(R.string.achievement_unlocked,
                                    activity.getString(R.string.achievement_tunable)), Toast.LENGTH_LONG).show();
                        }
                    }).show();
        });
    }

    class CpuTunableViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView valueView;

        CpuTunableViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.cpu_tunable_name);
            valueView = itemView.findViewById(R.id.cpu_tunable_value);
        }
    }
}
