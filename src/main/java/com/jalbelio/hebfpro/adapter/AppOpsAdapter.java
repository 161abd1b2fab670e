/*
 * Shows the app ops of one package as rows of name, description and switch, and turns each switch
 * change into an appops shell command. Each holder is bound from the AppOpItem at its position,
 * and a flip calls applyOpState with the package name given to the constructor.
 */
package com.jalbelio.hebfpro.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.AppOpItem;
import com.jalbelio.hebfpro.util.ShellUtils;

import java.util.List;

public class AppOpsAdapter extends RecyclerView.Adapter<AppOpsAdapter.AppOpsViewHolder> {
    private List<AppOpItem> permissions;
    private Activity activity;
    private String packageName;

    public AppOpsAdapter(Activity activity, List<AppOpItem> permissions, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
        this.permissions = permissions;
    }

    /**
     * Builds "appops set <package> <op> allow|deny" from the item's permission name and runs it
     * through ShellUtils.runAsync; only the shell command is issued, and the AppOpItem is not
     * written to here.
     */
    private void applyOpState(AppOpItem item, boolean isChecked) {
        final String opState = isChecked ? "allow" : "deny";
        ShellUtils.runAsync("appops set " + packageName + " " + item.getPermissionName() + " " + opState);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list rather than failing.
        return permissions == null ? 0 : permissions.size();
    }

    @Override
    public AppOpsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public AppOpsViewHolder inflateHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(activity)
                .inflate(R.layout.list_item_app_ops_switch, parent, false);
        return new AppOpsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AppOpsViewHolder holder, final int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(final AppOpsViewHolder holder, final int position) {
        final AppOpItem op = permissions.get(position);
        holder.nameView.setText(op.getPermissionName());
        holder.descriptionView.setText(op.getPermissionDescription());

        // The listener is cleared before setChecked so that restoring a reused holder's state does
        // not send an appops command for a change the user never made.
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setChecked(op.isEnabled());
        // The lambda captures this row's item, so a flip always targets the op bound here, even
        // after the holder is reused.
        holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> applyOpState(op, isChecked));
    }

    class AppOpsViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView descriptionView;
        SwitchCompat switchView;

        AppOpsViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.app_ops_name);
            descriptionView = itemView.findViewById(R.id.app_ops_description);
            switchView = itemView.findViewById(R.id.app_ops_switch);
        }
    }
}
