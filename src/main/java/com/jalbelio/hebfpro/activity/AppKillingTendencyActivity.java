/*
 * Lets the user pick a running process and set its oom_score_adj through a root shell, then hands
 * the value, pid and a delay to TendencyService. onCreate wires the views and starts a background
 * thread that lists processes with su and puts the last chosen one at the top of the spinner
 * before filling it on the UI thread. Two seek bars map progress to a tendency from -1000 to 1000
 * and a delay from 10 to 60 seconds, and store their raw progress when a drag ends. Any spinner
 * selection after the first writes the value under /proc and starts the service from a worker
 * thread.
 */
package com.jalbelio.hebfpro.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.ThemeHelper;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.ShellUtils;
import com.jalbelio.hebfpro.service.TendencyService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class AppKillingTendencyActivity extends AppCompatActivity {
    Spinner spinnerApps;
    AppCompatSeekBar tendencySeekBar;
    AppCompatSeekBar delaySeekBar;
    TextView currentTendencyText;
    TextView currentDelayText;
    /**
     * Seconds passed to the service as "segundos"; kept in step with the delay bar as 2 * progress
     * + 10.
     */
    public int delaySeconds = 20;
    /**
     * Counts every spinner selection, including the one fired when the adapter is first set, which
     * the listener skips by requiring a count above 1.
     */
    public int selectionCount = 0;
    boolean ignoreSelection = false;
    /**
     * Formatted tendency text (for example "-250"), written into oom_score_adj and sent to the
     * service as "valor".
     */
    public String tendencyValue;
    AppPreferences settings;
    List<String> appNames;

    /**
     * Runs one command in a su shell and returns each output line as a list entry. "exit" is
     * written after the command so the shell ends and the reads below reach end of stream. Any
     * exception yields a one-item list holding the sentinel "No valid active apps", which the
     * spinner listener refuses to act on.
     */
    public List<String> loadActiveApps() {
        List<String> appList = new ArrayList<>();
        try {
            Process p = Runtime.getRuntime().exec("su");
            OutputStream outputStream = p.getOutputStream();
            InputStream errorStream = p.getErrorStream();
            InputStream inputStream = p.getInputStream();

            // Takes the ninth column of ps output and keeps only names starting with one of the
            // listed prefixes, so kernel threads and other processes without such a prefix drop
            // out.
            String command = "ps | busybox awk '{print $9}' | grep -E '^(com|org|info|biz|net|edu|gov|co|eu|de|br|jp|en|us|tv)'\n";

            outputStream.write(command.getBytes());
            outputStream.write("exit\n".getBytes());
            outputStream.flush();
            outputStream.close();

            String line;
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = stdInput.readLine()) != null) {
                appList.add(line);
            }

            stdInput.close();
            BufferedReader stdError = new BufferedReader(new InputStreamReader(errorStream));
            while ((line = stdError.readLine()) != null) {
                Log.e("HEBF", line);
            }
            stdError.close();

            // Waits for the shell only after both streams have been read to the end.
            p.waitFor();
            p.destroy();
        } catch (Exception ignored) {
            appList = new ArrayList<>();
            appList.add("No valid active apps");
            return appList;
        }
        return appList;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so a'b becomes 'a'\''b' and reaches pgrep as one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public void onBackPressed() {
        // Only finishes the activity; the toolbar's home button also comes through here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_akt);
        settings = AppPreferences.getInstance(getApplicationContext());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String theme = settings.getString("theme", "light");

        if (theme.equals("white")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccentWhite));
            toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.darkness));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_theme);
        }
        currentTendencyText = findViewById(R.id.tendencia_atual);
        currentDelayText = findViewById(R.id.atraso_atual);
        tendencySeekBar = findViewById(R.id.seektend);
        delaySeekBar = findViewById(R.id.seekdeley);
        tendencySeekBar.setMax(200);
        delaySeekBar.setMax(25);
        spinnerApps = findViewById(R.id.spinner_apps);

        new Thread(() -> {
            appNames = loadActiveApps();
            // The saved process name (or "select") is appended last, so after the reverse it sits
            // at index 0 and is what the spinner shows first.
            appNames.add(settings.getString("tendencia_processo_selecionado", "select"));
            Collections.reverse(appNames);
            ArrayAdapter<String> adapterApps = new ArrayAdapter<>(
                    AppKillingTendencyActivity.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    appNames);
            runOnUiThread(() -> {
			    spinnerApps.setAdapter(adapterApps);

                // The animated setProgress(int, boolean) overload exists only from API 24
                // (Nougat), so older releases use the plain one.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                    tendencySeekBar.setProgress(settings.getInt("tendency_value", 100), true);
                    delaySeekBar.setProgress(settings.getInt("tendency_delay", 4), true);
                } else {
                    tendencySeekBar.setProgress(settings.getInt("tendency_value", 100));
                    delaySeekBar.setProgress(settings.getInt("tendency_delay", 4));
                }
                // Defaults trace as tendency progress 100 → 10 * 100 - 1000 = 0, and delay
                // progress 4 → 2 * 4 + 10 = 18 seconds.
                double tendency = 10 * tendencySeekBar.getProgress() - 1000;
                double delay = 2 * delaySeekBar.getProgress() + 10;
                DecimalFormat df = new DecimalFormat("###.#");
                // Set here too, since setProgress reports no change when the saved progress is
                // the bar's current one.
                tendencyValue = df.format(tendency);
                delaySeconds = (int) delay;
                currentTendencyText.setText(df.format(tendency));
                currentDelayText.setText(df.format(delay) + "s");
            });
        }).start();

        tendencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0..200 maps to -1000..1000 in steps of 10; for example, 75 gives -250.
                double tendency = 10 * i - 1000;
                DecimalFormat df = new DecimalFormat("###.#");

                tendencyValue = df.format(tendency);
                currentTendencyText.setText(tendencyValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settings.putInt("tendency_value", seekBar.getProgress());
            }
        });

        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                double delay = 2 * i + 10;
                DecimalFormat df = new DecimalFormat("###.#");
                // The pattern prints whole numbers with no decimal part (18.0 → "18"), so parseInt
                // succeeds.
                delaySeconds = Integer.parseInt(df.format(delay));
                currentDelayText.setText(df.format(delay) + "s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settings.putInt("tendency_delay", seekBar.getProgress());
            }
        });

        spinnerApps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, final View view, final int i, long l) {
                selectionCount++;
                // Ignora a primeira seleção do Spinner
                if (selectionCount > 1 && !ignoreSelection && !(appNames.get(i)).matches("No valid active apps")) {
                    new Thread(() -> {
                        // The shell and file work run off the UI thread; the name is quoted so it
                        // reaches pgrep as a single argument.
                        String processPid = ShellUtils.execForOutput("busybox pgrep " + shellQuote(appNames.get(i)), "0");
                        // trim strips the trailing newline of the command output before the pid
                        // becomes part of the /proc path.
                        String sysFsTask = "/proc/" + processPid.trim() + "/oom_score_adj";
                        ShellUtils.runAsync("busybox echo \"" + tendencyValue + "\" > " + sysFsTask);

                        Bundle args = new Bundle();
                        args.putString("valor", tendencyValue);
                        // The pid is sent untrimmed, unlike the one used in the path above.
                        args.putString("pid", processPid);
                        args.putInt("segundos", delaySeconds);
                        Intent serviceIntent = new Intent(AppKillingTendencyActivity.this, TendencyService.class);
                        serviceIntent.putExtras(args);
                        startService(serviceIntent);

                        // The choice is saved so the next launch shows it at the top of the list.
                        runOnUiThread(() -> {
                            settings.putString("tendencia_processo_selecionado", appNames.get(i));
                            Snackbar.make(spinnerApps, appNames.get(i) + " selected", Snackbar.LENGTH_SHORT).show();
                        });
                    }).start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the home button through the same path as the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
