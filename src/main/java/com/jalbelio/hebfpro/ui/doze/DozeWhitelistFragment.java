/*
 * Lists the apps DozeHelper reports as whitelisted. The user can add third-party apps through a
 * multi-choice dialog opened from the host activity's floating button, and can remove an entry
 * after a long press and confirmation. At view creation a worker thread loads both the installed
 * third-party apps and the whitelist, and the UI thread then builds the adapter; pull-to-refresh
 * and the dialog's OK each reload on a worker and install a new adapter. The whitelistedApps and
 * installedApps fields are shared: worker threads reassign them, and the dialog and adapter read
 * them. The button gets its handler only when setUserVisibleHint(true) is called.
 */
package com.jalbelio.hebfpro.ui.doze;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.fragments.BaseFragment;
import com.jalbelio.hebfpro.model.AppInfo;
import com.jalbelio.hebfpro.util.DozeHelper;
import com.jalbelio.hebfpro.util.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class DozeWhitelistFragment extends BaseFragment {

    RecyclerView recyclerView;
    FloatingActionButton fab;
    RecyclerView.Adapter adapter;

    PackageHelper packageHelper;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Reassigned by every load. An adapter built from it holds the same object, so removals made
     * through this field show in the list until the next reassignment.
     */
    private List<AppInfo> whitelistedApps;
    /**
     * Gives the dialog its items by index: labels, checked flags and the which argument all refer
     * to positions in this list.
     */
    private List<AppInfo> installedApps;

    // Two columns on tablets or in landscape, one otherwise
    private int getSpanCount() {
        // Any exception while reading the resources gives one column. So does isAdded() returning false.
        try {
            if (isAdded()) {
                boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
                boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);
                return (isTablet || isLandscape) ? 2 : 1;
            }
            return 1;
        } catch (Exception ignored) {
            return 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_doze_whitelist, container, false);

        recyclerView = layout.findViewById(R.id.rv_doze_whitelist);
        packageHelper = new PackageHelper(getActivity());
        // Empty until the first load finishes, so a dialog opened earlier lists no apps.
        installedApps = new ArrayList<>();
        swipeRefresh = layout.findViewById(R.id.doze_swipe_to_refresh_whitelist);

        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Refresh reloads only the whitelist, and installedApps stays as it was. It loads a new
        // list, so the one the current adapter shows is not changed off the UI thread.
        swipeRefresh.setOnRefreshListener(() -> new Thread(() -> {
            whitelistedApps = DozeHelper.getWhitelistedApps(getActivity());
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    swipeRefresh.setRefreshing(false);
                    adapter = new WhitelistAdapter(getActivity(), whitelistedApps);
                    recyclerView.setAdapter(adapter);
                });
            }
        }).start());
        // Shows the spinner until the initial load below turns it off.
        swipeRefresh.setRefreshing(true);

        if (getActivity() != null) {
            fab = getActivity().findViewById(R.id.doze_fab);
        }

        new Thread(() -> {
            // Both lists are loaded before switching to the UI thread, so the adapter is built
            // only once both have been read.
            installedApps = packageHelper.getThirdPartyApps();
            whitelistedApps = DozeHelper.getWhitelistedApps(getActivity());
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    swipeRefresh.setRefreshing(false);
                    adapter = new WhitelistAdapter(getActivity(), whitelistedApps);
                    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
                    // Fixed size tells RecyclerView that item changes don't resize the
                    // RecyclerView itself.
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);

                });
        }).start();

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Exceptions are swallowed, including a null fab when getActivity() was null at creation.
        try {
            if (isVisibleToUser) {
                // Each time the page becomes visible the button is shown and given a fresh
                // handler; the other branch only hides it.
                fab.show();
                fab.setOnClickListener(view -> {

                    // Captures the whitelist object current at tap time. The checked flags and the
                    // removal loop below both read this reference.
                    final List<AppInfo> finalWhiteList = whitelistedApps;
                    // Collects only packages the user toggles on in this dialog. Packages already
                    // ticked when it opens are not sent again unless they are re-checked.
                    List<String> packageNames = new ArrayList<>();

                    // Parallel arrays, indexed like installedApps.
                    String[] labels = new String[this.installedApps.size()];
                    boolean[] checkedItems = new boolean[this.installedApps.size()];

                    // Marks each installed app whose package name appears in the whitelist. For
                    // example, installed a, b, c with whitelist b gives labels a, b, c and checked
                    // false, true, false.
                    for (int i = 0; i < this.installedApps.size(); i++) {
                        labels[i] = this.installedApps.get(i).getLabel();
                        for (AppInfo app : finalWhiteList) {
                            if (app.getPackageName().equals(this.installedApps.get(i).getPackageName()))
                                checkedItems[i] = true;
                        }
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.choose_package)
                            .setMultiChoiceItems(labels, checkedItems, (dialog, which, isChecked) -> {
                                // which is the row index, so it maps straight back to
                                // installedApps.
                                AppInfo selectedApp = DozeWhitelistFragment.this.installedApps.get(which);
                                // Unchecking only drops the package from the pending list. Nothing
                                // is removed from the whitelist here, even for an app that was
                                // ticked when the dialog opened.
                                if (!isChecked)
                                    packageNames.remove(selectedApp.getPackageName());
                                else {
                                    // The loop runs over a copy, so removing from the shown list
                                    // does not break it; the adapter is told of the change.
                                    // Whatever it throws is ignored, so the package is still
                                    // queued below.
                                    try {
                                        for (AppInfo whiteListedApp : new ArrayList<>(finalWhiteList)) {
                                            if (whiteListedApp.getPackageName().equals(selectedApp.getPackageName()))
                                                whitelistedApps.remove(whiteListedApp);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } catch (Exception ignored) {
                                    }
                                    // Queued so that OK sends it to addToWhitelist. Unchecking
                                    // removes one matching entry, so checking, unchecking and
                                    // checking again leaves one entry.
                                    packageNames.add(selectedApp.getPackageName());
                                }

                            }).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // OK writes the queued packages, then reloads both lists before rebuilding
                        // the adapter, all on one worker thread.
                        swipeRefresh.setRefreshing(true);
                        new Thread(() -> {
                            DozeHelper.addToWhitelist(packageNames);

                            // Refresh dos dados
                            this.installedApps = packageHelper.getThirdPartyApps();
                            // Reloading the whitelist after the write brings the added apps back
                            // into view, including any taken out of the shown list above.
                            whitelistedApps = DozeHelper.getWhitelistedApps(getActivity());
                            if (getActivity() != null)
                                getActivity().runOnUiThread(() -> {
                                    swipeRefresh.setRefreshing(false);
                                    adapter = new WhitelistAdapter(getActivity(), whitelistedApps);
                                    recyclerView.setAdapter(adapter);
                                });

                        }).start();
                    }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    })
                            .show();
                });
            } else {
                // Hiding leaves the last handler attached; it is replaced the next time the page
                // becomes visible.
                fab.hide();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds each AppInfo to a row and offers removal on long press. It keeps the list it is given,
     * not a copy, so removals from whitelistedApps show here while both name the same object.
     */
    private class WhitelistAdapter extends RecyclerView.Adapter<WhitelistAdapter.AppViewHolder> {
        private List<AppInfo> apps;
        private Context context;

        WhitelistAdapter(Context context, List<AppInfo> data) {
            this.context = context;
            this.apps = data;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.list_item_apps_manager, parent, false);
            return new AppViewHolder(itemLayoutView);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            AppInfo app = apps.get(position);
            String packageName = app.getPackageName();

            // Defaults to user and is overwritten with system further down; both texts are set on
            // each bind because rows are reused.
            holder.typeView.setText("user");
            holder.nameView.setText(app.getLabel());

            // The id is shown as the status unless it is zero: an id of 3 shows 3, and an id of 0
            // shows empty text.
            String appWhiteListStatus = String.valueOf(app.getId());
            if (!appWhiteListStatus.equals("0"))
                holder.statusView.setText(appWhiteListStatus);
            else
                holder.statusView.setText("");
            holder.packageNameView.setText(packageName);
            holder.packageNameView.setSingleLine(true);
            holder.packageNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A TextView marquee only scrolls while the view is selected; here it repeats five
            // times.
            holder.packageNameView.setSelected(true);
            holder.packageNameView.setMarqueeRepeatLimit(5);
            holder.iconView.setImageDrawable(app.getIcon());
            // Reset on each bind so a reused row does not keep a colour it was given before.
            holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            if (app.isSystemApp())
                holder.typeView.setText("system");


            holder.rootLayout.setOnLongClickListener(view -> {

                new AlertDialog.Builder(getActivity())
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(R.string.doze_whitelist_remove_app)
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                            // holder.getAdapterPosition() is called inside the OK handler, not
                            // at bind time. It is evaluated against the list as it stands when the
                            // user confirms.
                            AppInfo removedApp = apps.get(holder.getAdapterPosition());
                            // Protected apps stay listed and on the whitelist; only the toast is
                            // shown.
                            if (removedApp.isDozeProtected()) {
                                Toast.makeText(context, R.string.doze_blacklist_gms, Toast.LENGTH_LONG).show();
                                return;
                            }
                            try {
                                // Removes through the fragment's field, which is this adapter's
                                // list only while both still name the same object.
                                whitelistedApps.remove(holder.getAdapterPosition());
                                notifyItemRemoved(holder.getAdapterPosition());
                                // Rebinds the rows from the removed position onward so their
                                // positions match the shorter list.
                                notifyItemRangeChanged(holder.getAdapterPosition(), getItemCount());
                            } catch (Exception ignored) {
                            }
                            // The snackbar is anchored to the activity's floating button.
                            Snackbar.make(fab, String.format(DozeWhitelistFragment.this.getString(R.string.doze_blacklist_app_added), removedApp.getLabel()), Snackbar.LENGTH_SHORT).show();

                            // Called directly in the click handler on the UI thread, unlike
                            // adding, which runs on a worker.
                            DozeHelper.removeFromWhitelist(removedApp.getPackageName());

                        }).show();

                // Returning true consumes the long press.
                return true;
            });

        }

        /**
         * Holds each row's views, looked up once when the row is inflated.
         */
        class AppViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            TextView nameView;
            TextView packageNameView;
            TextView typeView;
            ImageView iconView;
            TextView statusView;

            AppViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.app_root_layout);
                nameView = view.findViewById(R.id.app_name);
                packageNameView = view.findViewById(R.id.app_package_name);
                typeView = view.findViewById(R.id.app_type);
                iconView = view.findViewById(R.id.app_icon);
                statusView = view.findViewById(R.id.app_status);
            }
        }
    }

}
