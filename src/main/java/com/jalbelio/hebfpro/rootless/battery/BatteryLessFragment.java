/*
 * Shows the battery's level, temperature and detail rows, along with quick toggles for Bluetooth,
 * Wi-Fi, sync and location, buttons that apply or restore the wallpaper, and a saver switch.
 * stateReceiver is registered in onResume and unregistered in onPause, and it redraws the battery
 * views and toggle icons from broadcasts. Turning the switch on checks permissions on a worker
 * thread, then on a second worker thread turns off master sync, kills a fixed list of apps, lowers
 * the screen timeout and brightness through settingsWriter, and schedules a job. After that,
 * applyBatterySaver runs on the UI thread and shows either a charging dialog or the app picker.
 * The "improve_battery_less" preference stores the saver state, which the switch, both dialogs,
 * onPause and onDestroy all read or write.
 */
package com.jalbelio.hebfpro.rootless.battery;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.adapter.AppListAdapter;
import com.jalbelio.hebfpro.fragments.BaseFragment;
import com.jalbelio.hebfpro.model.AppInfo;
import com.jalbelio.hebfpro.service.GameJobService;
import com.jalbelio.hebfpro.service.OverlayWindowService;
import com.jalbelio.hebfpro.service.vip.MyAccessibilityService;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BatteryOptimizer;
import com.jalbelio.hebfpro.util.GameBoosterNotification;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PackageHelper;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.SettingsWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity field used throughout is not declared here, so it comes from BaseFragment. It is
 * used both on the UI thread and from worker threads.
 */
public class BatteryLessFragment extends BaseFragment {
    /**
     * The view fields are null until bindViews runs from onCreateView, and they are reassigned
     * each time the view is created.
     */
    SwitchCompat saverSwitch;
    ListView listView;
    ProgressBar progressBar;
    TextView temperatureText;
    TextView levelText;
    Button showMoreButton;
    TextView bluetoothToggle;
    TextView syncToggle;
    TextView wifiToggle;
    TextView locationToggle;
    ImageView wallpaperView;

    private BluetoothAdapter bluetoothAdapter;
    private WifiManager wifiManager;
    private LocationManager locationManager;
    /**
     * Stays null until the first ACTION_BATTERY_CHANGED builds it. It outlives the view, so
     * onCreateView can attach the last battery rows to a recreated list.
     */
    ArrayAdapter<String> listAdapter;
    private WallpaperManager wallpaperManager;
    /**
     * The backup is written once by saveWallpaperBackup and read back by the restore button.
     */
    private File backupFile;
    /**
     * Tracks whether listView is shown. Only the show-more button changes it.
     */
    private boolean expanded = false;
    /**
     * Holds "improve_battery_less" and "game_booster_less", which are read and written from the UI
     * thread and from worker threads.
     */
    private PrefsManager preferences;
    private AppPreferences appPrefs;
    /**
     * Stays null until onResume creates it, so the saver switch handlers and applyBatterySaver
     * depend on onResume having run.
     */
    private SettingsWriter settingsWriter;

    /**
     * Handles battery, Bluetooth, Wi-Fi and, on KitKat and later, location mode broadcasts. Each
     * action has its own if block, and the location icon step runs first for all of them.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager fields are fetched again on every broadcast, so the click handlers use
            // whatever this last found.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            wifiManager = (WifiManager) activity.getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            locationManager = (LocationManager) activity.
                    getSystemService(Context.LOCATION_SERVICE);

            String action = intent.getAction();

            // Any broadcast without an action is ignored before any view is touched.
            if (action == null) return;

            // res is used only by the Bluetooth and Wi-Fi branches.
            Resources res = getActivity().getResources();

            // The location icon is refreshed for every action, before the per-action checks.
            // MODE_CHANGED_ACTION, registered in onResume on KitKat and later, has no branch of its
            // own and is handled only by this step. A null or empty provider list shows location as
            // off.
            String locationProvidersAllowed = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Drawable locationIcon;

            if (locationProvidersAllowed != null && !locationProvidersAllowed.equals("")) {
                locationIcon = getActivity().getResources()
                        .getDrawable(R.drawable.ic_location_on);
            } else {
                locationIcon = getActivity().getResources()
                        .getDrawable(R.drawable.ic_location_off);

            }

            locationToggle.setCompoundDrawablesWithIntrinsicBounds(null, locationIcon, null, null);

            // ACTION_BATTERY_CHANGED is sticky, so registering in onResume delivers the last one
            // at once and fills these views without waiting for a change.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Dividing a float by an int gives a fraction. For example, level 57 and scale 100
                // give 0.57, shown as 57%. When both extras are absent, -1 / -1 gives 1.0, which
                // shows as 100%.
                float percent = level / scale;

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                // The extra is in tenths of a degree, so a reading of 312 becomes 31.2.
                float temperature = (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;

                // Broadcasts can arrive while the fragment is detached, and getResources would
                // throw then, so all view work waits for this check.
                if (isAdded() && getActivity() != null) {
                    String tempStr = String.format(getResources().getString(R.string.temperature),
                            String.valueOf(temperature) + " \u00baC");

                    temperatureText.setText(tempStr);
                    // The int cast truncates, so 0.579 shows as 57, not 58. Every threshold below
                    // uses the same truncated value.
                    levelText.setText(((int) (percent * 100)) + "%");
                    progressBar.setProgress((int) (percent * 100));
                    // The colour rules are: 90 and above is green, 16 to 30 is orange, and 15 and
                    // below is red. A value from 31 to 89 matches none of them. For example, 50
                    // keeps whatever colour the last matching update set.
                    if ((int) (percent * 100) >= 90) {
                        levelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                        progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#2e7d32"), PorterDuff.Mode.SRC_IN);
                    }
                    if ((int) (percent * 100) > 15 && (int) (percent * 100) <= 30) {
                        progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#ff6d00"), PorterDuff.Mode.SRC_IN);
                        levelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning_stroke_color));

                    }
                    if ((int) (percent * 100) <= 15) {
                        progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                        levelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    }

                    // Arrays.asList returns fixed-size lists backed by the resource arrays.
                    // batteryInfo is only ever changed with set, which such a list allows, while
                    // add would throw.
                    List<String> statusTexts = Arrays.asList(getResources().getStringArray(R.array.bateria_status));
                    List<String> healthTexts = Arrays.asList(getResources().getStringArray(R.array.bateria_saude));
                    List<String> sourceTexts = Arrays.asList(getResources().getStringArray(R.array.bateria_conectado));
                    // batteryInfo rows are 0 status, 1 power source, 2 health, 3 technology, 4
                    // voltage and 5 scale. The resources need at least 6 rows here, 4 in
                    // statusTexts, 7 in healthTexts and 3 in sourceTexts, or get throws.
                    List<String> batteryInfo = Arrays.asList(getResources().getStringArray(R.array.bateria));

                    // A charging status with a plug value other than AC, USB or, from API 17,
                    // wireless leaves row 1 with no suffix.
                    if (isCharging) {
                        batteryInfo.set(0, (batteryInfo.get(0)) + " " + statusTexts.get(0));
                        if (acCharge) {
                            batteryInfo.set(1, batteryInfo.get(1) + " " + sourceTexts.get(0));
                        } else if (usbCharge) {
                            batteryInfo.set(1, batteryInfo.get(1) + " " + sourceTexts.get(1));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                                chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                            batteryInfo.set(1, batteryInfo.get(1) + " " + sourceTexts.get(2));
                        }
                    } else {
                        // When the status is NOT_CHARGING, both this branch and the check below
                        // run. Row 0 then gets statusTexts 1 and then 2, and row 1 gets
                        // statusTexts 2 twice.
                        batteryInfo.set(0, (batteryInfo.get(0)) + " " + statusTexts.get(1));
                        batteryInfo.set(1, batteryInfo.get(1) + " " + statusTexts.get(2));
                    }
                    // FULL also counts as charging above, so a full battery gets statusTexts.get(0)
                    // and then statusTexts.get(3) appended to row 0.
                    if (status == BatteryManager.BATTERY_STATUS_FULL) {
                        batteryInfo.set(0, (batteryInfo.get(0)) + " " + statusTexts.get(3));
                    }
                    if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                        batteryInfo.set(0, (batteryInfo.get(0)) + " " + statusTexts.get(2));
                        batteryInfo.set(1, (batteryInfo.get(1)) + " " + statusTexts.get(2));
                    }
                    // Each health constant maps to a fixed healthTexts index: GOOD 0, COLD 1, DEAD
                    // 2, OVERHEAT 3, OVER_VOLTAGE 4, UNKNOWN 5, UNSPECIFIED_FAILURE 6. The default
                    // of 0 matches no BatteryManager health constant, so a missing extra leaves
                    // row 2 with no suffix.
                    switch (health) {
                        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                            batteryInfo.set(2, batteryInfo.get(2) + " " + healthTexts.get(5));
                            break;
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            batteryInfo.set(2, batteryInfo.get(2) + " " + healthTexts.get(0));
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            batteryInfo.set(2, batteryInfo.get(2) + " " + healthTexts.get(3));
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            batteryInfo.set(2, batteryInfo.get(2) + " " + healthTexts.get(2));
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            batteryInfo.set(2, batteryInfo.get(2) + " " + healthTexts.get(4));
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            batteryInfo.set(2, batteryInfo.get(2) + " " + healthTexts.get(6));
                            break;
                        case BatteryManager.BATTERY_HEALTH_COLD:
                            batteryInfo.set(2, batteryInfo.get(2) + " " + healthTexts.get(1));
                            break;
                    }
                    Bundle bundle = intent.getExtras();

                    // "technology" is the key behind BatteryManager.EXTRA_TECHNOLOGY. If the extra
                    // is absent, string concatenation appends the text "null".
                    batteryInfo.set(3, batteryInfo.get(3) + " " + bundle.getString("technology"));
                    batteryInfo.set(4, batteryInfo.get(4) + " " + intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
                    // The scale is read again here with a default of 0 rather than the -1 used for
                    // the percent.
                    batteryInfo.set(5, batteryInfo.get(5) + " " + intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
                    // A new adapter is built on every battery broadcast and kept in listAdapter so
                    // onCreateView can reattach it.
                    listAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_small, batteryInfo);
                    listView.setAdapter(listAdapter);
                }
            }
            // Every Bluetooth broadcast re-enables the toggle first. Only the default branch,
            // reached by an unknown state or the ERROR fallback, disables it again.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                bluetoothToggle.setEnabled(true);
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothToggle.setCompoundDrawablesWithIntrinsicBounds(null,
                                res.getDrawable(R.drawable.ic_bluetooth_off), null, null);
                        bluetoothToggle.setText(R.string.bluetooth);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothToggle.setCompoundDrawablesWithIntrinsicBounds(null,
                                res.getDrawable(R.drawable.ic_bluetooth_on), null, null);
                        bluetoothToggle.setText(R.string.bluetooth);
                        break;
                    // The transitional states change only the label and keep the previous icon
                    // until STATE_ON or STATE_OFF arrives.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothToggle.setText(R.string.enabling);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothToggle.setText(R.string.loading);
                        break;
                    default:
                        bluetoothToggle.setCompoundDrawablesWithIntrinsicBounds(null,
                                res.getDrawable(R.drawable.ic_bluetooth_off), null, null);
                        bluetoothToggle.setText(R.string.bluetooth);
                        bluetoothToggle.setEnabled(false);
                        break;
                }

            }
            // This branch reads the state from wifiManager at handling time, not from the
            // broadcast's extra.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                wifiToggle.setEnabled(true);

                // Returning here skips nothing else, since the Wi-Fi block is the last step of
                // onReceive.
                if (wifiManager == null) {
                    wifiToggle.setEnabled(false);
                    wifiToggle.setCompoundDrawablesWithIntrinsicBounds(null,
                            res.getDrawable(R.drawable.ic_wifi_off), null, null);
                    wifiToggle.setText("Wi-Fi");
                    return;
                }

                switch (wifiManager.getWifiState()) {
                    // Any other value disables the toggle.
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiToggle.setCompoundDrawablesWithIntrinsicBounds(null,
                                res.getDrawable(R.drawable.ic_wifi_on), null, null);
                        wifiToggle.setText("Wi-Fi");
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiToggle.setText(R.string.loading);
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        wifiToggle.setCompoundDrawablesWithIntrinsicBounds(null,
                                res.getDrawable(R.drawable.ic_wifi_off), null, null);
                        // The platform's own unknown-name string labels the toggle for the UNKNOWN
                        // state.
                        wifiToggle.setText(android.R.string.unknownName);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiToggle.setText(R.string.enabling);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiToggle.setCompoundDrawablesWithIntrinsicBounds(null,
                                res.getDrawable(R.drawable.ic_wifi_off), null, null);
                        wifiToggle.setText("Wi-Fi");
                        break;
                    default:
                        wifiToggle.setEnabled(false);
                        wifiToggle.setCompoundDrawablesWithIntrinsicBounds(null,
                                res.getDrawable(R.drawable.ic_wifi_off), null, null);
                        wifiToggle.setText("Wi-Fi");
                        break;
                }
            }
        }
    };
    /**
     * The toggle direction comes from the live isWifiEnabled value. The icon is picked from
     * whether setWifiEnabled returned true, and the receiver later corrects it when the state
     * broadcast arrives.
     */
    private View.OnClickListener wifiClickListener = view -> {
        if (wifiManager == null) {
            Snackbar.make(wifiToggle, "Unable to get Wi-Fi service", Snackbar.LENGTH_LONG).show();
            return;
        }
        // icon starts as ic_wifi_off. If the setWifiEnabled call returns false, that value is
        // kept, so the off icon is shown whichever direction failed.
        Drawable icon = getActivity().getResources()
                .getDrawable(R.drawable.ic_wifi_off);

        if(wifiManager.isWifiEnabled()) {
            if (wifiManager.setWifiEnabled(false)) {
                icon = getActivity().getResources()
                        .getDrawable(R.drawable.ic_wifi_off);
            } else {
                Snackbar.make(wifiToggle, "Unable to disable Wi-Fi", Snackbar.LENGTH_LONG).show();
            }
        } else {
            if (wifiManager.setWifiEnabled(true)) {
                icon = getActivity().getResources()
                        .getDrawable(R.drawable.ic_wifi_on);
            } else {
                Snackbar.make(wifiToggle, "Unable to enable Wi-Fi", Snackbar.LENGTH_LONG).show();
            }
        }
        wifiToggle.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

    };

    /**
     * When the drawable already wraps a bitmap, that same Bitmap object is returned rather than a
     * copy. Any other drawable is rendered into a new ARGB_8888 bitmap at its intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // Drawables with no intrinsic size report a value of zero or below, such as -1 for a
        // colour. Those get a 1x1 bitmap so createBitmap does not throw on the size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the canvas size makes the drawable fill the whole bitmap. Without
        // it, a drawable with empty bounds would draw nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Runs only on Lollipop and later, where JobScheduler exists, and does nothing on older
     * versions. The job uses fixed id 65, so scheduling again replaces the pending job instead of
     * adding another.
     */
    private void scheduleGameJob(boolean activate, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        PrefsManager prefs = PrefsManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, GameJobService.class);

        JobInfo.Builder builder = new JobInfo.Builder(65, componentName);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // This is a one-shot job that may run no sooner than 900000 ms (15 minutes) and must run
        // by 1200000 ms (20 minutes) after scheduling.
        builder.setMinimumLatency(15 * 60 * 1000);
        builder.setOverrideDeadline(20 * 60 * 1000);
        builder.setRequiresCharging(false);

        if (jobScheduler != null) {
            if (activate) {
                jobScheduler.schedule(builder.build());
                prefs.putBoolean("is_game_job_scheduled", true);
            } else {
                // cancelAll cancels every job this app has scheduled, not only id 65.
                jobScheduler.cancelAll();
                prefs.putBoolean("is_game_job_scheduled", false);
            }
        } else {
            // Without a JobScheduler, "is_game_job_scheduled" keeps its previous value.
            Logger.logError("Could not schedule job game service", context);
        }
    }

    /**
     * setBitmap runs on the calling thread, which is a worker thread in both callers. Only the
     * preview update is posted through activity.runOnUiThread. Returns false only for an IOException.
     */
    private boolean applyWallpaper(Bitmap bitmap) {
        try {
            wallpaperManager.setBitmap(bitmap);
            // wallpaperView is a view, so it may only be touched on the UI thread. Reading
            // getDrawable after setBitmap shows the wallpaper just set.
            activity.runOnUiThread(() -> wallpaperView.setImageDrawable(wallpaperManager.getDrawable()));
            return true;
        } catch (IOException e) {
            Logger.logError("Failed to set wallpaper: " + e.getMessage(), getActivity());
            return false;
        }
    }

    /**
     * Toggles the system battery saver through BatteryOptimizer, but only when the battery is
     * neither charging nor full. applyBatterySaver calls it while power save is off, and the
     * switch-off path calls it while power save is on, so in both cases it flips the current mode.
     */
    private void restoreDefaults() {
        boolean isCharging = false;
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver reads the sticky battery intent without registering anything, so
        // nothing needs to be unregistered.
        Intent batteryStatus = getActivity().registerReceiver(null, iFilter);

        if (batteryStatus == null) return;

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
            isCharging = true;

        if (!isCharging) BatteryOptimizer.toggleBatterySaver(getActivity());
    }

    /**
     * Runs on the UI thread after the switch turns on, and only while the fragment is visible.
     * Charging is checked from the sticky battery intent, and a null intent makes this return
     * before any setting or dialog.
     */
    private void applyBatterySaver() {
        IntentFilter batFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getActivity().registerReceiver(null, batFilter);
        if (batteryStatus == null) return;
        boolean isCharging = false;

        int charging = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (charging == BatteryManager.BATTERY_STATUS_CHARGING || charging == BatteryManager.BATTERY_STATUS_FULL)
            isCharging = true;

        if (isCharging) {
            // Throughout this class the pairs are fixed: brightness 150 with timeout 100000 when
            // the saver is off, and brightness 0 with timeout 6000 when it is on.
            settingsWriter.setBrightness(150);
            settingsWriter.putInt("screen_off_timeout", 100000);

            // While charging, the screen settings go back to the off values first. The dialog then
            // decides: cancel undoes the saver, and continue opens the app picker and reapplies
            // the saver values.
            android.support.v7.app.AlertDialog.Builder charge = new android.support.v7.app.AlertDialog.Builder(getActivity());
            charge.setTitle("Run, Barry, RUN!");
            charge.setMessage(R.string.charging_dialog);
            charge.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // Unchecking the switch, which is on at this point, also fires its listener, which
                // repeats the reset of brightness, timeout and the preference on a worker thread.
                saverSwitch.setChecked(false);
                setSyncEnabled(true);
                // Cancelling also turns on master sync and asks Bluetooth to turn off.
                setBluetoothEnabled(false);
                settingsWriter.setBrightness(150);
                settingsWriter.putInt("screen_off_timeout", 100000);
                BatteryOptimizer.setImproveBattery(false, getActivity());
                preferences.putBoolean("improve_battery_less", false);
            });
            charge.setPositiveButton(R.string.continue_alert, (dialog, which) -> {
                showAppPicker();

                settingsWriter.setBrightness(0);
                settingsWriter.putInt("screen_off_timeout", 6000);
            });
            charge.show();
        } else {
            // When not charging, the system battery saver is switched on through restoreDefaults
            // if it is off. Any exception from the power manager is logged, and the app picker
            // still opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                try {
                    if (!powerManager.isPowerSaveMode()) {
                        restoreDefaults();
                    }
                } catch (Exception e) {
                    Logger.logException(e, getActivity());
                }
            }
            showAppPicker();
            // The switch is already on when called from its listener, so this call changes nothing
            // and fires nothing.
            saverSwitch.setChecked(true);
        }
    }

    /**
     * Installed packages, labels and icons are loaded on a worker thread. The dialog is only built
     * and shown on the UI thread after loading finishes, so a slow package scan delays it.
     */
    private void showAppPicker() {
        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final View view = getLayoutInflater().inflate(R.layout.dialog_list_force_stop_apps, null);
        dialog.setTitle(R.string.choose_package_game);
        dialog.setView(view);

        new Thread(() -> {
            PackageHelper packageHelper = new PackageHelper(getActivity());
            List<String> installedPackages = packageHelper.getInstalledPackages();
            List<AppInfo> listOfInstalledApps = new ArrayList<>();
            List<AppInfo> listOfPopularInstalledApps = new ArrayList<>();
            String[] popularApps = {
                    "com.gbwhatsapp",
                    "com.facebook.katana",
                    "com.facebook.orca",
                    "com.android.stk",
                    "com.zhiliaoapp.musically",
                    "com.whatsapp",
                    "com.snapchat.android",
                    "com.twitter.android",
                    "com.instagram.android",
                    "com.tumblr",
                    "com.pinterest",
                    "com.badoo.mobile",
                    "com.tinder",
                    "com.skype.raider"
            };

            // The popular list keeps only those fixed package names that are installed. The full
            // loop below adds the same packages again as separate AppInfo objects, so a pick in
            // one list is not selected in the other.
            for (String packageName : popularApps) {
                if (installedPackages.contains(packageName)) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setPackageName(packageName);
                    appInfo.setLabel(packageHelper.getAppLabel(packageName));
                    appInfo.setIcon(packageHelper.getAppIcon(packageName));

                    listOfPopularInstalledApps.add(appInfo);
                }
            }

            for (String packageName : installedPackages) {
                AppInfo appInfo = new AppInfo();
                appInfo.setPackageName(packageName);
                appInfo.setLabel(packageHelper.getAppLabel(packageName));
                appInfo.setIcon(packageHelper.getAppIcon(packageName));

                listOfInstalledApps.add(appInfo);
            }

            // String.compareTo is case-sensitive, so labels starting with an uppercase letter sort
            // before lowercase ones.
            Collections.sort(listOfPopularInstalledApps, (o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));
            Collections.sort(listOfInstalledApps, (o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));

            // UI work is skipped when the activity is gone or finishing by the time loading finishes.
            if (isActivityAlive()) {
                activity.runOnUiThread(() -> {
                    RecyclerView rv = (RecyclerView) view.findViewById(R.id.force_stop_apps_rv);
                    rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

                    final AppListAdapter popularAppsAdapter = new AppListAdapter(activity, listOfPopularInstalledApps);
                    final AppListAdapter installedAppsAdapter = new AppListAdapter(activity, listOfInstalledApps);
                    // The popular list is shown first. The switch in the dialog swaps between the
                    // two adapters, and each adapter keeps its own selection.
                    rv.setAdapter(popularAppsAdapter);

                    SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.force_stop_apps_switch);
                    switchCompat.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        if (isChecked) {
                            rv.setAdapter(installedAppsAdapter);
                        } else {
                            rv.setAdapter(popularAppsAdapter);
                        }
                    });

                    // The selection is read from the list shown and stored under "force_stop_set"
                    // even when empty. The overlay service and the force-stop run only for a
                    // non-empty selection.
                    dialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                        // Only the adapter on screen when OK is tapped counts. Apps picked in the
                        // other list are dropped.
                        Set<AppInfo> selectedApps = ((AppListAdapter) rv.getAdapter()).getSelectedApps();
                        Set<String> packages = new HashSet<>();

                        for (AppInfo app : selectedApps)
                            packages.add(app.getPackageName());

                        appPrefs.putStringSet("force_stop_set", packages);
                        if (!selectedApps.isEmpty()) {
                            // onDestroy reads MyAccessibilityService.running to decide whether to
                            // stop the overlay service started here.
                            MyAccessibilityService.setRunning(true);
                            Intent overlay = new Intent(getActivity(), OverlayWindowService.class);
                            getActivity().startService(overlay);

                            BatteryOptimizer.forceStopApps(activity, selectedApps);
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, (dialog1, which) -> {});
                    dialog.show();
                });
            }
        }).start();

    }

    /**
     * An existing regular backup file is kept as is, so later calls never replace the wallpaper
     * saved the first time with one this fragment applied.
     */
    private void saveWallpaperBackup() {
        if (backupFile.exists() && backupFile.isFile()) return;

        Drawable originalWallpaper = wallpaperManager.getDrawable();
        Bitmap wallParsed = drawableToBitmap(originalWallpaper);

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(backupFile);
            // The image is written as JPEG at quality 100. An exception while opening or writing
            // is logged, and the stream is still closed in finally.
            wallParsed.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (Exception e) {
            Logger.logException(e, getActivity());
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
                Logger.logException(e, getActivity());
            }
        }

    }

    /**
     * Returns whatever enable() or disable() returns, or false when there is no adapter. Because
     * the condition is activate && !isEnabled(), asking to enable while Bluetooth is already on
     * goes to disable().
     */
    private boolean setBluetoothEnabled(boolean activate) {
        if (bluetoothAdapter == null) {
            Snackbar.make(bluetoothToggle, "Unable to get Bluetooth service", Snackbar.LENGTH_LONG).show();
            return false;
        }

        return activate && !bluetoothAdapter.isEnabled() ? bluetoothAdapter.enable() : bluetoothAdapter.disable();
    }

    /**
     * Must run first in onCreateView, because every later setup step and the receiver use these
     * fields.
     */
    private void bindViews(View view) {
        saverSwitch = (SwitchCompat) view.findViewById(R.id.vip_saver_less);
        listView = (ListView) view.findViewById(R.id.lv_btt);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_btt);
        temperatureText = (TextView) view.findViewById(R.id.btt_temperatura);
        levelText = (TextView) view.findViewById(R.id.btt_nivel);
        showMoreButton = (Button) view.findViewById(R.id.show_more);
        bluetoothToggle = (TextView) view.findViewById(R.id.toggle_bluetooth_less);
        syncToggle = (TextView) view.findViewById(R.id.toggle_sync_less);
        wifiToggle = (TextView) view.findViewById(R.id.toggle_wifi_less);
        locationToggle = (TextView) view.findViewById(R.id.toggle_location_less);
        wallpaperView = (ImageView) view.findViewById(R.id.battery_less_current_wall);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds the views, fetches the managers and preferences, wires every listener, and saves a
     * wallpaper backup if none exists yet. Battery rows and toggle icons are filled later, by
     * onResume and the receiver.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_battery_less, container, false);
        bindViews(view);

        // The backup lives in the app's external files directory under a fixed name, so it
        // survives between runs.
        backupFile = new File(getActivity().getExternalFilesDir(null), "wall.jpeg");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wallpaperManager = WallpaperManager.getInstance(activity.getApplicationContext());
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        appPrefs = AppPreferences.getInstance(getActivity());
        // AppUtils is set up here, before the saver switch can call hasRequiredPermissions.
        AppUtils.init(getActivity());
        preferences = PrefsManager.getInstance(getActivity());

        // While a finger is down, the parent is told not to intercept, so the list can scroll
        // inside a scrolling parent. The event is passed to the list by hand and always reported
        // as consumed.
        listView.setOnTouchListener((list, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    list.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    list.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            list.onTouchEvent(event);
            return true;
        });

        // On first creation listAdapter is still null. After the view is recreated, this
        // reattaches the last battery rows.
        listView.setAdapter(listAdapter);

        // With no adapter or manager, the toggle stays disabled. The Bluetooth click listener
        // relies on that, since it calls bluetoothAdapter.isEnabled() without a null check.
        if (bluetoothAdapter == null)
            bluetoothToggle.setEnabled(false);
        if (wifiManager == null)
            wifiToggle.setEnabled(false);

        showMoreButton.setOnClickListener(v -> {
            if (expanded) {
                listView.setVisibility(View.GONE);
                showMoreButton.setText(getString(R.string.more));
                expanded = false;
            } else {
                listView.setVisibility(View.VISIBLE);
                showMoreButton.setText(getString(R.string.less));
                expanded = true;
            }
        });

        // The listener is removed while the stored state is restored, so loading the saved value
        // does not start the enable or disable work. It is attached again right after.
        saverSwitch.setOnCheckedChangeListener(null);
        saverSwitch.setChecked(preferences.getBoolean("improve_battery_less", false));
        saverSwitch.setOnCheckedChangeListener((buttonView, activate) -> {
            if (activate) {
                // The permission check runs on a worker thread, and its result is applied through
                // activity.runOnUiThread. Without permission the switch goes back off and permission is
                // requested.
                new Thread(() -> {
                    boolean granted = AppUtils.hasRequiredPermissions(activity);

                    activity.runOnUiThread(() -> {
                        if (!granted) {
                            saverSwitch.setChecked(false);
                            AppUtils.requestRequiredPermissions(activity);
                            return;
                        }

                        new Thread(() -> {
                            Snackbar snackbar = Snackbar.make(saverSwitch, R.string.loading,
                                    Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();

                            // The preference is stored as true before the settings writes. If a
                            // write fails, unchecking the switch on the UI thread fires the off
                            // branch, which stores false again.
                            preferences.putBoolean("improve_battery_less", true);

                            // The sync icon is not updated here. onResume redraws it from the
                            // master sync state.
                            ContentResolver.setMasterSyncAutomatically(false);

                            BatteryOptimizer.freeMemory();
                            // These are the same fourteen package names as popularApps in
                            // showAppPicker, so a change to one list should be made in both.
                            BatteryOptimizer.killBackgroundApps(getActivity(), new String[] {
                                    "com.gbwhatsapp",
                                    "com.facebook.katana",
                                    "com.facebook.orca",
                                    "com.android.stk",
                                    "com.zhiliaoapp.musically",
                                    "com.whatsapp",
                                    "com.snapchat.android",
                                    "com.twitter.android",
                                    "com.instagram.android",
                                    "com.tumblr",
                                    "com.pinterest",
                                    "com.badoo.mobile",
                                    "com.tinder",
                                    "com.skype.raider"});

                            // Each failed write resets the switch and hides the snackbar on the UI
                            // thread, then stops before the job is scheduled or the saver dialog
                            // runs.
                            if (!settingsWriter.putInt("screen_off_timeout", 6000)) {
                                activity.runOnUiThread(() -> { saverSwitch.setChecked(false); snackbar.dismiss(); });
                                return;
                            }
                            if (!settingsWriter.setBrightness(0)) {
                                activity.runOnUiThread(() -> { saverSwitch.setChecked(false); snackbar.dismiss(); });
                                return;
                            }

                            scheduleGameJob(true, getActivity());
                            BatteryOptimizer.setImproveBattery(true, getActivity());

                            // When the fragment is not visible, the charging dialog and app picker
                            // are skipped, but the settings and job above are already in place.
                            if (isVisible()) {
                                activity.runOnUiThread(BatteryLessFragment.this::applyBatterySaver);
                            }

                            // Turning the saver on clears the game booster flag and refreshes its
                            // notification.
                            if (preferences.getBoolean("game_booster_less", false)) {
                                preferences.putBoolean("game_booster_less", false);
                                GameBoosterNotification.refreshNotification(false, getActivity());
                            }

                            snackbar.dismiss();
                        }).start();
                    });
                }).start();
            } else {
                // Resets the screen values, clears the saver and preference, and cancels the
                // scheduled job, all off the UI thread.
                new Thread(() -> {
                    settingsWriter.setBrightness(150);
                    settingsWriter.putInt("screen_off_timeout", 100000);
                    BatteryOptimizer.setImproveBattery(false, getActivity());

                    preferences.putBoolean("improve_battery_less", false);
                    scheduleGameJob(false, getActivity());

                    if (isVisible()) {
                        activity.runOnUiThread(() -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                                try {
                                    // restoreDefaults acts only when not charging, so while
                                    // charging the system saver is left on.
                                    if (powerManager.isPowerSaveMode()) restoreDefaults();
                                } catch (Exception e) {
                                    Logger.logException(e, getActivity());
                                    Toast.makeText(getActivity(), "Failed to check default battery saver", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        // Location opens the system settings instead of switching directly. The receiver updates
        // the icon when the mode changes.
        locationToggle.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));

        // The new sync state is the reverse of the live master sync value, so repeated taps
        // alternate.
        syncToggle.setOnClickListener(v -> setSyncEnabled(!ContentResolver.getMasterSyncAutomatically()));

        bluetoothToggle.setOnClickListener(v -> {
            if (bluetoothAdapter.isEnabled()) {
                // A successful call returns silently. The receiver redraws the icon when the state
                // broadcast arrives.
                if (setBluetoothEnabled(false)) return;

                Snackbar.make(bluetoothToggle, "Unable to disable bluetooth", Snackbar.LENGTH_LONG).show();
            } else {
                if (setBluetoothEnabled(true)) return;

                Snackbar.make(bluetoothToggle, "Unable to enable bluetooth", Snackbar.LENGTH_LONG).show();
            }
        });
        wifiToggle.setOnClickListener(wifiClickListener);

        ImageView applyWall = (ImageView) view.findViewById(R.id.battery_less_apply_wall);
        ImageView restoreWall = (ImageView) view.findViewById(R.id.battery_less_restore_wall);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.battery_wall_progress);
        pb.setIndeterminate(true);

        wallpaperView.setImageDrawable(wallpaperManager.getDrawable());

        // The backup is taken while the view is built, before either wallpaper button can be
        // tapped.
        saveWallpaperBackup();

        applyWall.setOnClickListener(v -> {
            pb.setVisibility(View.VISIBLE);

            new Thread(() -> {
                // The bundled R.drawable.wall image is decoded and set on a worker thread. The
                // progress bar is hidden through the UI thread only while activity is still set.
                Bitmap wallParsed = BitmapFactory.decodeResource(getResources(), R.drawable.wall);
                boolean applied = applyWallpaper(wallParsed);
                int message = applied ? R.string.wallpaper_set : R.string.wallpaper_set_failure;
                Snackbar.make(applyWall, message, Snackbar.LENGTH_LONG).show();

                if (activity != null) {
                    activity.runOnUiThread(() -> pb.setVisibility(View.GONE));
                }
            }).start();
        });

        applyWall.setOnLongClickListener(v -> {
            Toast.makeText(getActivity(), R.string.apply, Toast.LENGTH_SHORT).show();
            return true;
        });
        restoreWall.setOnClickListener(v -> {
            pb.setVisibility(View.VISIBLE);
            new Thread(() -> {
                // decodeFile returns null when the backup is missing or cannot be decoded. That
                // case is logged and reported with the same failure message as a failed set.
                Bitmap wallBitmap = BitmapFactory.decodeFile(backupFile.toString());
                boolean applied = false;
                if (wallBitmap != null) {
                    applied = applyWallpaper(wallBitmap);
                } else {
                    Logger.logError("Failed to create wallpaper bitmap from the backup", getActivity());
                }

                int message = applied ? R.string.wallpaper_restored : R.string.wallpaper_set_failure;
                // Both wallpaper buttons show their result snackbar anchored to applyWall.
                Snackbar.make(applyWall, message, Snackbar.LENGTH_LONG).show();

                if (activity != null) {
                    activity.runOnUiThread(() -> pb.setVisibility(View.GONE));
                }
            }).start();
        });
        restoreWall.setOnLongClickListener(v -> {
            Toast.makeText(getActivity(), R.string.restore, Toast.LENGTH_SHORT).show();
            return true;
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver registered here is unregistered in onPause(). The two must stay paired,
        // since unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        }

        getActivity().registerReceiver(stateReceiver, intentFilter);
        // A new SettingsWriter is made on every resume, and it is the one the switch handlers use.
        settingsWriter = new SettingsWriter(getActivity());

        // The current Bluetooth, Wi-Fi and sync states are read here, because the receiver only
        // reports changes that happen after registration.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Resources res = getActivity().getResources();

        Drawable bluetooth = res.getDrawable(bluetoothAdapter != null && bluetoothAdapter.isEnabled() ? R.drawable.ic_bluetooth_on : R.drawable.ic_bluetooth_off);
        Drawable wifi = res.getDrawable(wifiManager != null && wifiManager.isWifiEnabled() ? R.drawable.ic_wifi_on : R.drawable.ic_wifi_off);
        Drawable sync = res.getDrawable(ContentResolver.getMasterSyncAutomatically() ? R.drawable.ic_sync_on : R.drawable.ic_sync_off);

        bluetoothToggle.setCompoundDrawablesWithIntrinsicBounds(null, bluetooth, null, null);
        wifiToggle.setCompoundDrawablesWithIntrinsicBounds(null, wifi, null, null);
        syncToggle.setCompoundDrawablesWithIntrinsicBounds(null, sync, null, null);

        // The overlay service is stopped whenever this fragment resumes.
        getActivity().stopService(new Intent(getActivity(), OverlayWindowService.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        // This unregisters the receiver that onResume registered.
        getActivity().unregisterReceiver(stateReceiver);

        // The switch is brought in line with the preference. setChecked fires the listener only
        // when the state actually changes, which would redo the enable or disable work.
        if (preferences.getBoolean("improve_battery_less", false)) {
            saverSwitch.setChecked(true);
            BatteryOptimizer.setImproveBattery(true, getActivity());
        } else {
            saverSwitch.setChecked(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The overlay service is stopped only when MyAccessibilityService.running is false.
        if (!MyAccessibilityService.running) {
            getActivity().stopService(new Intent(getActivity(), OverlayWindowService.class));
        }

        // Both branches pass the value just read, so master sync keeps its state and only the icon
        // is redrawn.
        if (ContentResolver.getMasterSyncAutomatically()) {
            setSyncEnabled(true);
        } else {
            setSyncEnabled(false);
        }

        // Unlike onPause, this passes false to setImproveBattery while leaving the stored
        // preference as true.
        if (preferences.getBoolean("improve_battery_less", false)) {
            saverSwitch.setChecked(true);
            BatteryOptimizer.setImproveBattery(false, getActivity());
        } else {
            saverSwitch.setChecked(false);
        }
    }

    /**
     * The icon is chosen from the argument, not read back, so it shows the requested state even if
     * the system keeps a different one.
     */
    private void setSyncEnabled(boolean activate) {
        Drawable sync = activate ? getActivity().getResources().getDrawable(R.drawable.ic_sync_on)
                : getActivity().getResources().getDrawable(R.drawable.ic_sync_off);

        ContentResolver.setMasterSyncAutomatically(activate);
        syncToggle.setCompoundDrawablesWithIntrinsicBounds(null, sync, null, null);
    }
}
