/*
 * Shows live CPU state and lets the user change the governor, the minimum and maximum frequency,
 * and which cores are online. A Handler loop is armed in onResume and cancelled in onPause; each
 * tick calls refreshInfo, which reads CpuInfo and /proc/cpuinfo on a new thread and then applies
 * the results on the UI thread. The first refresh builds one switch per core and fills the
 * hardware card, and later refreshes update those switches and reveal the content. The dialogs
 * write choices through CpuInfo and save them in PrefsManager, using the governors and frequencies
 * arrays from the latest refresh.
 */
package com.jalbelio.hebfpro.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.CpuTunerActivity;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.CpuInfo;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CpuManagerFragment extends BaseFragment {
    private ProgressBar progressBar, usageProgressBar;
    private LinearLayout coresLayout, landLayout,
            governorLayout, minFreqLayout, maxFreqLayout, tunablesLayout;
    private NestedScrollView scrollView;
    private CardView hardwareCard;
    private TextView overallFreqText, minFreqText, maxFreqText, governorText, processorNameText, processorPlatformText;
    private SwitchCompat onBootSwitch;
    /**
     * These are static, so every instance shares them; they are written on the refresh worker
     * thread and read in the UI-thread block and by the tunables Intent.
     */
    private static String currentGovernor;
    private static int minFrequency, maxFrequency;
    private Runnable updateRunnable;

    private PrefsManager prefs;
    /**
     * Decides whether the UI-thread block builds the core switches and hardware card or updates
     * views that already exist; it is cleared after the first build.
     */
    private boolean firstRun = true;
    /**
     * Filled by each refresh and read by the governor and frequency dialogs, so the dialogs list
     * whatever the last refresh found.
     */
    private String[] governors, frequencies;
    private Handler handler;
    private int coreCount;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cpu_manager, container, false);
        bindViews(v);

        // Read once per view creation; it sets the number of core switches, the loop bounds and
        // the usage bar's maximum.
        coreCount = CpuInfo.getCoreCount();
        prefs = PrefsManager.getInstance(getActivity());

        // Must run before onResume, because onResume posts to the handler and runnable created
        // here.
        setupUpdater();

        governorLayout.setOnClickListener(v1 -> {
            int checkedItem = -1;
            // A later match overwrites an earlier one; if nothing matches, checkedItem stays -1
            // and the dialog opens with no choice selected.
            for (int choice = 0; choice <= governors.length - 1; choice++) {
                if (CpuInfo.getGovernor().equals(governors[choice])) checkedItem = choice;
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.cpu_governor)
                    .setSingleChoiceItems(governors, checkedItem, (dialog, which) -> {
                        String selected = governors[which];
                        CpuInfo.setGovernor(selected);
                        prefs.putString("cpu_governor", selected);
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
                    .show();
        });

        // The listener is detached while the saved state is loaded so that setChecked does not
        // write the same value straight back to prefs.
        onBootSwitch.setOnCheckedChangeListener(null);
        onBootSwitch.setChecked(prefs.getBoolean("cpu_on_boot", false));
        onBootSwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> prefs.putBoolean("cpu_on_boot", isChecked));

        minFreqLayout.setOnClickListener(createFrequencyClickListener("min"));
        maxFreqLayout.setOnClickListener(createFrequencyClickListener("max"));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first refresh runs only after 1250 ms; the runnable then reposts itself until
        // onPause removes it.
        handler.postDelayed(updateRunnable, 1250);
    }

    @SuppressLint("SetTextI18n")
    private void refreshInfo() {
        new Thread(() -> {
            Map<String, String> platforms = CpuInfo.getHardwarePlatforms();

            // Keeps only the text after the colon on the Hardware line, e.g. a line "Hardware :
            // Foo" yields " Foo", which is later matched case-insensitively against platform
            // names.
            String hardware = ShellUtils.exec("cat /proc/cpuinfo | grep Hardware | busybox cut -d: -f2");
            currentGovernor = CpuInfo.getGovernor();
            minFrequency = CpuInfo.getMinFrequency();
            maxFrequency = CpuInfo.getMaxFrequency();

            List<Boolean> coreOnline = new ArrayList<>();
            List<Integer> coreFreq = new ArrayList<>();
            for (int i = 0; i < coreCount; i++) {
                coreOnline.add(CpuInfo.isCoreOnline(i));
                // toMhz truncates, so each entry is a whole number of MHz.
                coreFreq.add(toMhz(CpuInfo.getCurrentFrequency(i)));
            }

            governors = CpuInfo.getGovernors();
            frequencies = CpuInfo.getFrequencies();
            File tunableDir = CpuInfo.getTunablesDir(currentGovernor);

            // The worker can finish after the fragment has been detached, so UI work is skipped
            // unless it is still added and has an activity.
            if (isAdded() && activity != null) {
                activity.runOnUiThread(() -> {
                    // Sum of the current core frequencies; stays 0 until the core switches exist
                    int globalFreq = 0;
                    if (!firstRun) {
                        // The bound is the number of switches actually present rather than
                        // coreCount, so the first run, which has none yet, leaves globalFreq at 0.
                        for (int i = 0; i < coresLayout.getChildCount(); i++) {
                            globalFreq += coreFreq.get(i);
                            SwitchCompat core = (SwitchCompat) coresLayout.getChildAt(i);
                            core.setText(coreOnline.get(i) ?
                                    String.format(activity.getString(R.string.cpu_core_status_online), i, coreFreq.get(i)) :
                                    String.format(activity.getString(R.string.cpu_core_status_offline), i)
                            );
                            // Detaching the listener keeps setChecked from triggering a core
                            // write; a fresh listener is attached afterwards.
                            core.setOnCheckedChangeListener(null);
                            core.setChecked(coreOnline.get(i));
                            core.setOnCheckedChangeListener(createCoreCheckListener(i));
                        }
                    }

                    governorText.setText(currentGovernor);
                    minFreqText.setText(toMhz(minFrequency) + "MHz");
                    maxFreqText.setText(toMhz(maxFrequency) + "MHz");
                    // The bar's maximum is every core at the maximum frequency, so the summed core
                    // MHz fills it in proportion.
                    usageProgressBar.setMax(toMhz(maxFrequency) * coreCount);
                    usageProgressBar.setProgress(globalFreq);
                    // With 4 cores, a 2000 MHz maximum and cores summing to 4000 MHz, this gives
                    // 4000*100/8000 = 50%; Math.max keeps the divisor at least 1 when the maximum
                    // reads below 1 MHz.
                    overallFreqText.setText(AppUtils.formatNumber(((globalFreq * 100) / Math.max(1, toMhz(maxFrequency) * coreCount))) + "%");

                    if (firstRun) {
                        for (int i = 0; i < coreCount; i++) {
                            coresLayout.addView(createCoreSwitch(i));
                        }

                        for (Map.Entry<String, String> entry : platforms.entrySet()) {
                            String hardwareName = entry.getKey();
                            // Each platform key is tested as a substring of the Hardware text; if
                            // several match, the last entry iterated sets the name and platform
                            // text.
                            if (hardware.toLowerCase().contains(hardwareName.toLowerCase())) {
                                hardwareCard.setVisibility(View.VISIBLE);
                                processorNameText.setText(hardwareName.toUpperCase());
                                processorPlatformText.setText(entry.getValue());
                            }
                        }

                        firstRun = false;
                    } else {
                        // The spinner stays visible through the first refresh and is replaced by
                        // the content from the second refresh on; the null checks cover layouts
                        // that lack one of these views.
                        if (scrollView != null && scrollView.getVisibility() == View.GONE) scrollView.setVisibility(View.VISIBLE);
                        if (landLayout != null && landLayout.getVisibility() == View.GONE) landLayout.setVisibility(View.VISIBLE);
                        if (progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.GONE);
                    }

                    // The tunables screen opens only when CpuInfo finds a tunables directory for
                    // the current governor, and it receives that governor as the "governor" extra.
                    if (tunableDir != null) {
                        tunablesLayout.setOnClickListener(v -> {
                            Intent intent = new Intent(getActivity(), CpuTunerActivity.class);
                            intent.putExtra("governor", currentGovernor);
                            startActivity(intent);
                        });
                    } else {
                        // Only the row's first child is disabled; the row itself keeps whatever
                        // click listener an earlier refresh set.
                        tunablesLayout.getChildAt(0).setEnabled(false);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable stops the self-reposting loop, so no new refresh threads
        // start while the fragment is paused.
        handler.removeCallbacks(updateRunnable);
    }

    private View.OnClickListener createFrequencyClickListener(String whichToSet) {
        return v -> {
            String currentValue;
            String type;
            // The current value is read again from CpuInfo when the dialog opens, not taken from
            // the cached fields, and is compared as a string with the listed frequencies.
            if (whichToSet.equals("min")) {
                currentValue = String.valueOf(CpuInfo.getMinFrequency());
                type = getString(R.string.cpu_min_frequency);
            } else {
                currentValue = String.valueOf(CpuInfo.getMaxFrequency());
                type = getString(R.string.cpu_max_frequency);
            }

            int checkedItem = -1;
            for (int choice = 0; choice <= frequencies.length - 1; choice++) {
                if (currentValue.equals(frequencies[choice])) checkedItem = choice;
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(type)
                    .setSingleChoiceItems(frequencies, checkedItem, (dialog, which) -> {
                        // The chosen string goes to CpuInfo unchanged and is saved under
                        // cpu_min_freq or cpu_max_freq to match the row that was clicked.
                        String newFreq = frequencies[which];
                        if (whichToSet.equals("min")) {
                            CpuInfo.setMinFreq(newFreq);
                            prefs.putString("cpu_min_freq", newFreq);
                        } else {
                            CpuInfo.setMaxFreq(newFreq);
                            prefs.putString("cpu_max_freq", newFreq);
                        }
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
                    .show();
        };
    }

    // Core 0 is never taken offline, and turning off the last online core is refused
    private CompoundButton.OnCheckedChangeListener createCoreCheckListener(int coreNum) {
        // Online cores are counted from CpuInfo on a worker thread when the switch changes, before
        // this change is applied.
        return (buttonView, isOnline) -> new Thread(() -> {
            int onlineCores = 0;
            for (int i = 0; i < coreCount; i++) {
                if (CpuInfo.isCoreOnline(i)) ++onlineCores;
            }

            if (isOnline) {
                CpuInfo.setCoreOnline(true, coreNum);
            } else {
                // For example, with cores 0 and 1 online, switching off core 1 counts 2 and takes
                // it offline; switching off core 0 changes nothing, and the next refresh re-checks
                // its switch.
                if (onlineCores > 1) {
                    if (coreNum > 0) {
                        CpuInfo.setCoreOnline(false, coreNum);
                    }
                } else {
                    activity.runOnUiThread(() -> {
                        Toast.makeText(getActivity(), R.string.unsafe_operation, Toast.LENGTH_SHORT).show();
                        // Re-checking the switch fires this listener again with isOnline true,
                        // which calls setCoreOnline(true) for that core.
                        buttonView.setChecked(true);
                    });
                }
            }
        }).start();
    }

    private SwitchCompat createCoreSwitch(int coreNum) {
        SwitchCompat core = new SwitchCompat(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        core.setLayoutParams(params);
        core.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
        core.setOnCheckedChangeListener(createCoreCheckListener(coreNum));
        core.setPadding(0, 22, 0, 22);
        // The label shows online at 0 MHz until the next refresh sets the real state and
        // frequency.
        core.setText(String.format(getActivity().getString(R.string.cpu_core_status_online), coreNum, 0));
        return core;
    }

    private int toMhz(int frequency) {
        // Integer division truncates, e.g. 1593600 becomes 1593.
        return frequency / 1000;
    }

    // Refreshes the CPU info every 1250 ms while posted
    private void setupUpdater() {
        handler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                refreshInfo();
                // Reposting from inside run keeps a 1250 ms cycle, and each cycle starts a new
                // refresh thread.
                handler.postDelayed(this, 1250);
            }
        };
    }

    /**
     * findViewById returns null for ids missing from the inflated layout, which is why refreshInfo
     * null-checks scrollView and landLayout.
     */
    private void bindViews(View v) {
        progressBar = v.findViewById(R.id.cpu_progress);
        coresLayout = v.findViewById(R.id.cpu_layout_cores);
        usageProgressBar = v.findViewById(R.id.cpu_progress_usage);
        overallFreqText = v.findViewById(R.id.cpu_freq_overall);
        landLayout = v.findViewById(R.id.cpu_layout_land);
        scrollView = v.findViewById(R.id.fab_scroll);
        onBootSwitch = v.findViewById(R.id.cpu_on_boot);
        governorLayout = v.findViewById(R.id.cpu_layout_governor);
        tunablesLayout = v.findViewById(R.id.cpu_layout_governor_tunables);
        minFreqLayout = v.findViewById(R.id.cpu_layout_freq_min);
        maxFreqLayout = v.findViewById(R.id.cpu_layout_freq_max);
        governorText = v.findViewById(R.id.cpu_freq_governor);
        minFreqText = v.findViewById(R.id.cpu_freq_min);
        maxFreqText = v.findViewById(R.id.cpu_freq_max);
        processorNameText = v.findViewById(R.id.cpu_processor_name);
        processorPlatformText = v.findViewById(R.id.cpu_processor_platform);
        hardwareCard = v.findViewById(R.id.cpu_hardware_card);
    }
}
