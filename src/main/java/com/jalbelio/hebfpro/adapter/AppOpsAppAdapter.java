/*
 * Lists apps with icon, label, package name and a switch for one app op per app, and applies
 * switch changes with an appops shell command. Each AppInfo2 carries its own op name and enabled
 * flag; applyOpState updates that flag and then issues the command, so a later bind shows the last
 * choice. Holders are marked non-recyclable, so each row keeps its own views.
 */
package com.jalbelio.hebfpro.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.AppInfo2;
import com.jalbelio.hebfpro.util.ShellUtils;

import java.util.List;

public class AppOpsAppAdapter extends RecyclerView.Adapter<AppOpsAppAdapter.AppOpsAppViewHolder> {
    private List<AppInfo2> apps;
    private Activity activity;

    public AppOpsAppAdapter(Activity activity, List<AppInfo2> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    private void applyOpState(AppInfo2 app, boolean isChecked) {
        // The model flag is set before the command is issued, so it matches the switch no matter
        // how the shell command ends.
        app.setOpEnabled(isChecked);
        final String opState = isChecked ? "allow" : "deny";
        ShellUtils.runAsync("appops set " + app.getPackageName() + " " + app.getOp() + " " + opState);
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public AppOpsAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public AppOpsAppViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity)
                .inflate(R.layout.list_item_app_ops_app_switch, parent, false);
        final AppOpsAppViewHolder holder = new AppOpsAppViewHolder(v);
        // setIsRecyclable(false) here and again in the holder constructor keeps RecyclerView from
        // reusing this holder for another row.
        holder.setIsRecyclable(false);
        return holder;
    }

    @Override
    public void onBindViewHolder(final AppOpsAppViewHolder holder, final int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(final AppOpsAppViewHolder holder, final int position) {
        AppInfo2 app = apps.get(position);
        holder.labelView.setText(app.getLabel());
        holder.packageView.setText(app.getPackageName());
        holder.iconView.setImageDrawable(app.getIcon());

        // Clearing the listener first keeps setChecked from sending a command while the stored
        // state is restored.
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setChecked(app.isOpEnabled());
        holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> applyOpState(app, isChecked));

        // Rows whose package name contains this prefix get a disabled switch forced on; because
        // the listener is already attached, forcing it on from off also calls applyOpState with
        // true.
        if (app.getPackageName().contains("com.jalbelio.hebf")) {
            holder.switchView.setEnabled(false);
            holder.switchView.setChecked(true);
        }

        // Tapping anywhere on the row flips the switch, which goes through the same listener as a
        // direct tap.
        holder.layoutView.setOnClickListener(v -> holder.switchView.setChecked(
                !holder.switchView.isChecked()));
    }

    class AppOpsAppViewHolder extends RecyclerView.ViewHolder {

        TextView labelView;
        TextView packageView;
        ImageView iconView;
        SwitchCompat switchView;
        FrameLayout layoutView;

        AppOpsAppViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
            labelView = itemView.findViewById(R.id.app_ops_app_name);
            packageView = itemView.findViewById(R.id.app_ops_app_package_name);
            iconView = itemView.findViewById(R.id.app_ops_app_icon);
            switchView = itemView.findViewById(R.id.app_ops_app_switch);
            layoutView = itemView.findViewById(R.id.app_ops_layout);
        }
    }
}
