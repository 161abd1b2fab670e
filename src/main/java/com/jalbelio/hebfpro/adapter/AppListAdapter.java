/*
 * Binds AppInfo rows into a RecyclerView and keeps the checked ones in a set that callers read
 * through getSelectedApps. The set is the source of truth: each bind sets the box from the set,
 * and the box's listener writes back to it.
 */
package com.jalbelio.hebfpro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.AppInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Apps with icon, label and a check box; the checked ones are the selection.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    private final Context context;
    private final List<AppInfo> apps;
    /**
     * A HashSet, so membership follows AppInfo's equals and hashCode; getSelectedApps returns this
     * live set itself.
     */
    private final Set<AppInfo> selectedApps = new HashSet<>();

    public AppListAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    public Set<AppInfo> getSelectedApps() {
        return selectedApps;
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list rather than failing.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        holder.iconView.setImageDrawable(app.getIcon());
        holder.labelView.setText(app.getLabel());
        // The recycled holder's old listener is removed first; otherwise setChecked below would
        // fire it and change the selection of the app last bound to this row.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedApps.contains(app));
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> {
            if (checked) selectedApps.add(app);
            else selectedApps.remove(app);
        });
        // A tap anywhere on the row toggles the box, which goes through its listener and updates
        // the set.
        holder.itemView.setOnClickListener(v -> holder.checkBox.toggle());
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView labelView;
        final CheckBox checkBox;

        AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.app_list_icon);
            labelView = itemView.findViewById(R.id.app_list_label);
            checkBox = itemView.findViewById(R.id.app_list_check);
        }
    }
}
