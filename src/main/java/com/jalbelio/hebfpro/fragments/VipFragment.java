/*
 * Builds a settings screen for an ultra battery-saver mode and saves each choice in the private
 * "VIP" SharedPreferences file. onCreateView binds the views and restores every switch and spinner
 * from prefs before attaching its listener, so restoring a value never writes it back. After that,
 * listeners save each change, and some also call BatterySaverToggle or run shell commands. A
 * button builds a multi-choice dialog of launcher packages on a worker thread, and OK saves the
 * chosen set of apps to force-stop and rebuilds the list; a long-press on a row removes that app.
 * onResume reads a system property to set the ultra switch and the ultraSaverEnabled flag, which
 * the system-saver switch reads.
 */
package com.jalbelio.hebfpro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BatterySaverToggle;
import com.jalbelio.hebfpro.util.PackageHelper;
import com.jalbelio.hebfpro.util.ShellUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VipFragment extends BaseFragment {
    RecyclerView.Adapter appsAdapter;
    RecyclerView appsList;
    /**
     * Holds "android" as a marker meaning no apps are chosen: the adapter shows the "nenhum"
     * string for it, and long-press removal is turned off when the first entry is "android". The
     * fragment and its adapter share this array.
     */
    String[] forceStopApps = {"android"};
    LinearLayout forceStopLayout;
    SwitchCompat forceStopSwitch;
    SwitchCompat ultraSwitch, saverSwitch, dataSwitch, chargerSwitch;
    Spinner profileSpinner, autoTurnOnSpinner;
    /**
     * Set to true in onResume when the system property reports ultra mode, and afterwards follows
     * the ultra switch. The system-saver switch runs its low_power shell commands only while this
     * is true.
     */
    boolean ultraSaverEnabled = false;
    SharedPreferences prefs;
    /**
     * Each listener replaces this with a fresh prefs.edit() before writing, so no edits are shared
     * between callbacks.
     */
    SharedPreferences.Editor editor;
    /**
     * Count spinner selection callbacks so that the first one, fired for the restored selection,
     * is skipped. Both start at zero: a field defaults to 0, and the "= 0" only sets
     * autoTurnChanges.
     */
    public int profileChanges, autoTurnChanges = 0;
    PackageHelper packageHelper;
    /**
     * Grows by one for each pre-checked package every time the dialog list is built. It is never
     * reset.
     */
    int preSelected = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainV = inflater.inflate(R.layout.fragment_vip, container, false);
        bindViews(mainV);

        // Must be assigned before the restores below and before loadAppList, which all read it.
        prefs = getActivity().getSharedPreferences("VIP", Context.MODE_PRIVATE);

        // From Android 6.0, writing system settings needs a separate grant. The data switch stays
        // disabled until it is given, and onResume checks again after the user returns from the
        // permission screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppUtils.requestWriteSettingsPermission(getActivity());
            if (!Settings.System.canWrite(getContext())) {
                dataSwitch.setEnabled(false);
            }
        }

        // Position 0 is aggressive and 1 is default; these positions are the values saved under
        // "vip_profile".
        String[] listItemsProfile = {getString(R.string.aggressive), getString(R.string.default_)};

        packageHelper = new PackageHelper(getActivity());

        //Populate VIP profiles Spinner
        ArrayAdapter<String> profileAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, listItemsProfile);
        profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(profileAdapter);
        // The listener is cleared before the saved position is applied, and the real listener is
        // attached only later.
        profileSpinner.setOnItemSelectedListener(null);
        profileSpinner.setSelection(prefs.getInt("vip_profile", 0));

        //Populate VIP auto turn on Spinner
        ArrayAdapter<CharSequence> turnOnAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.vip_auto_turn_on, android.R.layout.simple_spinner_item);
        turnOnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        autoTurnOnSpinner.setAdapter(turnOnAdapter);
        autoTurnOnSpinner.setOnItemSelectedListener(null);
        autoTurnOnSpinner.setSelection(prefs.getInt("percentage_selection", 0));

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor = prefs.edit();

                    // The first callback comes from the initial selection, not from the user
                    ++profileChanges;
                    // For example, the restore callback raises the count to 1 and is skipped; the
                    // user's first pick raises it to 2 and is saved. A position other than 0 or 1
                    // writes nothing.
                    if (profileChanges > 1) {
                        switch (position) {
                            case 0:
                                editor.putInt("vip_profile", 0);
                                break;
                            case 1:
                                editor.putInt("vip_profile", 1);
                                break;
                        }
                        editor.apply();
                    }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The listener is cleared before setChecked, so restoring the saved state does not fire a
        // write.
        chargerSwitch.setOnCheckedChangeListener(null);
        chargerSwitch.setChecked(prefs.getBoolean("disable_when_connecting", false));
        chargerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editor = prefs.edit();
            editor.putBoolean("disable_when_connecting", isChecked).apply();
        });

        autoTurnOnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor = prefs.edit();
                autoTurnChanges++;
                if (autoTurnChanges > 1) {
                    switch (position) {
                        case 0:
                            editor.putInt("percentage_selection", 0);
                            editor.putBoolean("auto_turn_on_enabled", false);
                            BatterySaverToggle.toggleAutoTurnOn(false, getActivity());
                            chargerSwitch.setChecked(false);
                            chargerSwitch.setVisibility(View.GONE);
                            break;
                        case 1:
                            editor.putInt("percentage", 40);
                            editor.putInt("percentage_selection", 1);
                            editor.putBoolean("auto_turn_on_enabled", true);
                            BatterySaverToggle.toggleAutoTurnOn(true, getActivity());
                            chargerSwitch.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            editor.putInt("percentage", 30);
                            editor.putInt("percentage_selection", 2);
                            editor.putBoolean("auto_turn_on_enabled", true);
                            BatterySaverToggle.toggleAutoTurnOn(true, getActivity());
                            chargerSwitch.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            editor.putInt("percentage", 15);
                            editor.putInt("percentage_selection", 3);
                            editor.putBoolean("auto_turn_on_enabled", true);
                            BatterySaverToggle.toggleAutoTurnOn(true, getActivity());
                            chargerSwitch.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            editor.putInt("percentage", 10);
                            editor.putInt("percentage_selection", 4);
                            editor.putBoolean("auto_turn_on_enabled", true);
                            BatterySaverToggle.toggleAutoTurnOn(true, getActivity());
                            chargerSwitch.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            editor.putInt("percentage", 5);
                            editor.putInt("percentage_selection", 5);
                            editor.putBoolean("auto_turn_on_enabled", true);
                            BatterySaverToggle.toggleAutoTurnOn(true, getActivity());
                            chargerSwitch.setVisibility(View.VISIBLE);
                            break;
                    }
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Right after setSelection, this returns the restored position, so the charger switch is
        // shown at start whenever auto-on is enabled.
        if (autoTurnOnSpinner.getSelectedItemPosition() != 0)
            chargerSwitch.setVisibility(View.VISIBLE);

        // Below Lollipop the system-saver switch is hidden and gets no listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            saverSwitch.setVisibility(View.GONE);
        } else {
            saverSwitch.setOnCheckedChangeListener(null);
            saverSwitch.setChecked(prefs.getBoolean("default_saver", false));
            saverSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                editor = prefs.edit();
                if (isChecked) {
                    editor.putBoolean("default_saver", true);
                    // When ultra mode is off, only the preference is saved; the global low_power
                    // setting changes only while ultraSaverEnabled is true.
                    if (ultraSaverEnabled) {
                        ShellUtils.runAsync("settings put global low_power 1");
                    }
                } else {
                    editor.putBoolean("default_saver", false);

                    if (ultraSaverEnabled) {
                        ShellUtils.runAsync("settings put global low_power 0");
                    }
                }
                editor.apply();
            });
        }

        dataSwitch.setOnCheckedChangeListener(null);
        dataSwitch.setChecked(prefs.getBoolean("disable_data_enabled", false));
        dataSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editor = prefs.edit();
            editor.putBoolean("disable_data_enabled", isChecked).apply();
        });

        forceStopSwitch.setOnCheckedChangeListener(null);
        forceStopSwitch.setChecked(prefs.getBoolean("force_stop_enabled", false));
        forceStopSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                forceStopLayout.setVisibility(View.VISIBLE);
                editor = prefs.edit();
                editor.putBoolean("force_stop_enabled", true);
            } else {
                forceStopLayout.setVisibility(View.GONE);
                editor = prefs.edit();
                editor.putBoolean("force_stop_enabled", false);
            }
            editor.apply();
        });

        if (forceStopSwitch.isChecked()) forceStopLayout.setVisibility(View.VISIBLE);

        // Runs after prefs is set, because it reads the stored package set.
        loadAppList();

        Button choosePackages = (Button) mainV.findViewById(R.id.selecionar_pacotes);
        choosePackages.setOnClickListener(selectAppsListener());

        return mainV;
    }

    /**
     * Loading package labels can be slow, so it runs on a worker thread. The dialog is shown on
     * the UI thread only when getActivity() is non-null.
     */
    private View.OnClickListener selectAppsListener() {
        // The snackbar stays up indefinitely and is dismissed only when the dialog is shown.
        return v -> {
            final Snackbar snackbar = Snackbar.make(forceStopLayout, getString(R.string.loading), Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            // Looking up packages and labels runs off the main thread. The dialog builder is also
            // created here, but show() is posted to the UI thread.
            new Thread(() -> {
                List<Boolean> checkedStates = new ArrayList<>();
                final List<String> appList = new PackageHelper(getActivity()).getLauncherPackages();

                List<String> appsNames = new ArrayList<>();
                for (String app : appList) {
                    appsNames.add(new PackageHelper(getActivity()).getAppLabel(app));
                }

                // checkedStates, appList and appsNames line up by index. Three hard-coded package
                // names start checked, and every other package starts unchecked.
                for (int i = 0; i < appList.size(); i++) {
                    if (appList.get(i).equals("com.facebook.katana") || appList.get(i).equals("com.facebook.orca") || appList.get(i).equals("com.whatsapp")) {
                        checkedStates.add(true);
                        ++preSelected;
                    } else {
                        checkedStates.add(false);
                    }
                }

                AlertDialog.Builder forceStopDialog = new AlertDialog.Builder(getActivity());
                forceStopDialog.setTitle(getString(R.string.choose_package))
                        .setMultiChoiceItems(appsNames.toArray(new String[appsNames.size()]), toBooleanArray(checkedStates), (dialog, which, isChecked) -> {
                            // Packages containing com.jalbelio.hebf are never recorded in
                            // checkedStates, whatever the checkbox shows.
                            if (appList.get(which).contains("com.jalbelio.hebf")) {
                                Toast.makeText(getContext(), "HEBF can't stop itself!", Toast.LENGTH_LONG).show();
                            } else {
                                checkedStates.set(which, isChecked);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // Collects the packages at the checked indices; for example appList
                            // [a,b,c] with states [true,false,true] gives [a,c].
                            List<String> selectedAppsList = new ArrayList<>();
                            for (int i = 0; i < checkedStates.size(); i++) {
                                if (checkedStates.get(i)) selectedAppsList.add(appList.get(i));
                            }

                            editor = prefs.edit();
                            // The HashSet removes duplicates and does not keep the list order, so
                            // rows may appear in any order.
                            Set<String> hashSet = new HashSet<>(selectedAppsList);
                            editor.putStringSet("force_stop_apps_list", hashSet);
                            editor.apply();

                            Set<String> baseSet = new HashSet<>();
                            baseSet.add("android");
                            // Reads back the set that apply() has just put in memory. If nothing
                            // was checked, the stored set is empty and the array falls back to the
                            // "android" marker.
                            Set<String> storedApps = prefs.getStringSet("force_stop_apps_list", baseSet);

                            if (storedApps.size() == 0) {
                                forceStopApps = new String[]{"android"};
                            } else {
                                forceStopApps = storedApps.toArray(new String[storedApps.size()]);
                            }

                            // A new adapter replaces the old one, because the old adapter still
                            // holds the previous array.
                            appsAdapter = new AppListAdapter(getContext(), forceStopApps);
                            appsList.setAdapter(appsAdapter);

                            dialog.dismiss();
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        });

                // The dialog is shown and the snackbar dismissed only if the fragment still has an
                // activity when loading finishes.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        forceStopDialog.show();
                        snackbar.dismiss();
                    });

            }).start();
        };
    }

    private void bindViews(View view) {
        ultraSwitch = (SwitchCompat) view.findViewById(R.id.vip);
        saverSwitch = (SwitchCompat) view.findViewById(R.id.vip_android_saver);
        forceStopSwitch = (SwitchCompat) view.findViewById(R.id.vip_force_stop);
        dataSwitch = (SwitchCompat) view.findViewById(R.id.vip_data);
        forceStopLayout = (LinearLayout) view.findViewById(R.id.linear_stop);
        appsList = (RecyclerView) view.findViewById(R.id.rv_vip);
        profileSpinner = (Spinner) view.findViewById(R.id.vip_perfis);
        autoTurnOnSpinner = (Spinner) view.findViewById(R.id.vip_auto_turn_on);
        chargerSwitch = (SwitchCompat) view.findViewById(R.id.vip_disable_when_charger);
    }

    /**
     * Unboxes each Boolean in list order, because setMultiChoiceItems takes a primitive array.
     */
    private boolean[] toBooleanArray(List<Boolean> boolList) {
        final boolean[] primitives = new boolean[boolList.size()];
        int index = 0;
        for (boolean value : boolList) {
            primitives[index++] = value;
        }
        return primitives;
    }

    @Override
    public void onResume() {
        super.onResume();

        ultraSwitch.setOnCheckedChangeListener(null);
        // execForOutput falls back to "0", so the switch is checked only when the property reads
        // exactly "1".
        ultraSwitch.setChecked(ShellUtils.execForOutput("getprop hebf.vip_enabled", "0").equals("1"));
        ultraSwitch.setText(ultraSwitch.isChecked() ? R.string.on : R.string.off);
        // The listener is attached after the restore, so setting the initial state does not call
        // BatterySaverToggle again.
        ultraSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ultraSaverEnabled = true;
                BatterySaverToggle.toggle(true, getActivity());
                Snackbar.make(saverSwitch, R.string.ultra_snack_on, Snackbar.LENGTH_SHORT).show();
                ultraSwitch.setText(R.string.on);
            } else {
                ultraSaverEnabled = false;
                BatterySaverToggle.toggle(false, getActivity());
                Snackbar.make(saverSwitch, R.string.ultra_snack_off, Snackbar.LENGTH_SHORT).show();
                ultraSwitch.setText(R.string.off);
            }
        });

        // This only ever sets the flag to true; it goes back to false only when the user turns the
        // switch off.
        if (ultraSwitch.isChecked()) {
            ultraSaverEnabled = true;
        }

        // Checked on every resume, because the grant can change while the fragment is paused. When
        // permission is missing, unchecking the switch fires its listener, which saves
        // "disable_data_enabled" as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = true;
            //noinspection ConstantConditions
            if (!Settings.System.canWrite(getContext())) {
                canWrite = false;
                dataSwitch.setChecked(false);
            }
            dataSwitch.setEnabled(canWrite);
        }
    }

    /**
     * When nothing is stored, the default set gives the single "android" marker row. A stored
     * empty set gives an empty array, and the list then has no rows.
     */
    private void loadAppList() {
        Set<String> baseSet = new HashSet<>();
        baseSet.add("android");
        Set<String> packagesSet = prefs.getStringSet("force_stop_apps_list", baseSet);
        forceStopApps = packagesSet.toArray(new String[packagesSet.size()]);

        appsAdapter = new AppListAdapter(getContext(), forceStopApps);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        appsList.setHasFixedSize(true);
        appsList.setLayoutManager(llm);
        appsList.setAdapter(appsAdapter);
    }

    /**
     * Shows a label and an icon for each package in the array it was built with. A removal
     * replaces both this array and the fragment's forceStopApps with the shortened copy.
     */
    private class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
        private Context context;
        private String[] packages;

        AppListAdapter(Context context, String[] packages) {
            this.context = context;
            this.packages = packages;
        }

        @Override
        public int getItemCount() {
            return packages.length;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(context).inflate(R.layout.small_app_list, viewGroup, false);
            return new AppViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AppViewHolder appViewHolder, int i) {
            bindAppItem(appViewHolder, i);
        }

        /**
         * A new PackageHelper is created for each bind, and the label and icon are looked up even
         * for the "android" marker.
         */
        void bindAppItem(final AppViewHolder appViewHolder, final int position) {
            final PackageHelper helper = new PackageHelper(context);
            final String packageName = packages[position];
            final String appName = helper.getAppLabel(packageName);
            final String name = packages[position].equals("android") ? VipFragment.this.getString(R.string.nenhum) : appName;
            final Drawable icon = helper.getAppIcon(packageName);

            appViewHolder.appName.setText(name);
            appViewHolder.icon.setImageDrawable(icon);

            // Long-press removal is attached only when the list holds real selections, that is,
            // when the first entry is not the marker.
            if (!packages[0].equals("android")) {
                appViewHolder.rootLayout.setOnLongClickListener(view -> {
                    // Works from the fragment's current array. For example, with [a,b,c], a
                    // long-press on b saves {a,c}, both arrays become [a,c] and row 1 is removed.
                    List<String> newList = new ArrayList<>(Arrays.asList(forceStopApps));
                    newList.remove(packageName);
                    editor = prefs.edit();
                    Set<String> hashSet = new HashSet<>(newList);
                    editor.putStringSet("force_stop_apps_list", hashSet);
                    editor.apply();
                    Toast.makeText(VipFragment.this.getContext(), "Removed: " + helper.getAppLabel(packageName), Toast.LENGTH_SHORT).show();
                    // The shown rows and the next removal both work from the shortened list.
                    forceStopApps = newList.toArray(new String[0]);
                    packages = forceStopApps;
                    notifyItemRemoved(appViewHolder.getAdapterPosition());
                    // Returning false leaves the long-press unconsumed, so other handlers can
                    // still react to it.
                    return false;
                });
            }
        }

        /**
         * Keeps the label, icon and row root views found once when the row is inflated.
         */
        class AppViewHolder extends RecyclerView.ViewHolder {
            TextView appName;
            ImageView icon;
            LinearLayout rootLayout;

            AppViewHolder(View itemView) {
                super(itemView);
                appName = (TextView) itemView.findViewById(R.id.app_nome);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                rootLayout = (LinearLayout) itemView.findViewById(R.id.root_layout);
            }
        }
    }
}
