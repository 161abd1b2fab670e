/*
 * Lists shell scripts kept by the app and lets the user add, create, edit, run, flag for boot,
 * inspect and delete them. onCreate builds the scripts list from the saved "user_scripts" set plus
 * the .sh files found in scriptsDir. The same list object backs ScriptsAdapter, so each add or
 * remove on it is followed by notifyDataSetChanged. addScriptFromPath and addScript bring a script
 * in, copy it, create its log file and save the whole list back to preferences. A run goes through
 * runScriptWithTimeout, which hands a ScriptTask to a one-thread executor, waits up to ten seconds
 * on another thread and reports back on the UI thread; ScriptTask writes each run's output into
 * the script's .log file.
 */
package com.jalbelio.hebfpro.activity.advanced;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a_2;
import com.a.a.c_2;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.FileUtils;
import com.jalbelio.hebfpro.util.InputDialogs;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.jalbelio.hebfpro.util.ShellUtils;
import com.jalbelio.hebfpro.util.ThemeHelper;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

/**
 * Holds the screen's state; scripts is one list shared with ScriptsAdapter and changed by
 * addScript and by the delete action.
 */
public class ScriptsRunner extends AppCompatActivity {
    FloatingActionsMenu fabMenu;
    FloatingActionButton fabAddFromStorage, fabCreate;
    File scriptsDir;
    RecyclerView.Adapter scriptsAdapter;
    RecyclerView recyclerView;
    List<File> scripts;
    TextView emptyView;
    /**
     * addedScripts is rebuilt from the whole list before each save under "user_scripts";
     * bootScripts holds the full paths flagged for boot and is saved whole under
     * "user_scripts_on_boot" after every change.
     */
    Set<String> addedScripts, bootScripts;
    /**
     * Set by the create flow's name dialog and read later, when its content dialog is confirmed.
     */
    private String scriptName;
    PrefsManager prefs;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_scripts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String theme = AppPreferences.getInstance(this).getString("theme", "light");
        // Only the "white" theme needs the toolbar colours and back arrow swapped; the default
        // read here is "light".
        if (theme.equals("white")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccentWhite));
            toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.darkness));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_theme);
        }

        // PrefsManager holds the script paths and the boot set, while the one-time hint flag
        // further down uses AppPreferences.
        prefs = PrefsManager.getInstance(getApplicationContext());
        // Scripts and their .log files live in the app's private files folder, where no other app
        // can add or change a script that is then run as root.
        scriptsDir = new File(getFilesDir() + "/scripts");
        addedScripts = new HashSet<>();
        bootScripts = new HashSet<>();
        // Copied into a new set, so the later add and remove calls change this activity's own set,
        // which is then saved whole.
        bootScripts.addAll(prefs.getStringSet("user_scripts_on_boot", bootScripts));
        emptyView = (TextView) findViewById(R.id.scripts_no_script_added);

        scripts = new ArrayList<>();
        Set<String> rawList = prefs.getStringSet("user_scripts", new HashSet<>());
        // Saved paths whose file is gone are skipped, so they get no row; the stored set itself
        // stays as it is until addScript next rewrites it.
        for (String path : rawList) {
            File file = new File(path);
            if (file.isFile() && file.exists()) {
                scripts.add(file);
            }
        }

        // listFiles returns null when the folder doesn't exist yet, as on the first start, since
        // it is only made further down; the loop then throws and the catch leaves the list with
        // just the saved entries. contains uses File equality, so a script already saved under the
        // same path is not listed twice.
        try {
            //Add from all files on scriptsDir
            for (File file : scriptsDir.listFiles()) {
                if (file.isFile() && file.getName().endsWith(".sh")) {
                    if (!scripts.contains(file)) scripts.add(file);
                }
            }
        } catch (Exception ignored) {}

        recyclerView = (RecyclerView) findViewById(R.id.scripts_rv);
        // The adapter keeps this same list, not a copy, which is why later changes to scripts only
        // need a notifyDataSetChanged.
        scriptsAdapter = new ScriptsAdapter(this, scripts);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        android.support.v7.widget.DividerItemDecoration itemDecoration = new android.support.v7.widget.DividerItemDecoration(recyclerView.getContext(), llm.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(scriptsAdapter);

        // addScriptFromPath hides the empty view again after an add, and deleting the last row
        // shows it.
        if (scriptsAdapter.getItemCount() == 0) emptyView.setVisibility(View.VISIBLE);

        fabMenu = (FloatingActionsMenu) findViewById(R.id.scripts_fab);
        fabAddFromStorage = (FloatingActionButton) findViewById(R.id.scripts_fab_add_from_storage);
        fabCreate = (FloatingActionButton) findViewById(R.id.scripts_fab_create);

        if (!scriptsDir.exists()) {
            if (!scriptsDir.mkdirs())
                Snackbar.make(fabMenu, "Failed to create scripts folder", Snackbar.LENGTH_LONG).show();
        }

        // This local AppPreferences shadows the PrefsManager field for the rest of onCreate. The
        // flag is written before the hint is shown, so the hint is not shown again on a later
        // start even if it is dismissed early.
        AppPreferences prefs = AppPreferences.getInstance(this);
        if (!prefs.getBoolean("tap_target_scripts", false)) {
            prefs.putBoolean("tap_target_scripts", true);
            showTapTarget();
        }

        fabAddFromStorage.setOnClickListener(v -> {
            fabMenu.collapse();
            // Below KitKat the button only collapses the menu. The result chosen in the dialog
            // goes to addScriptFromPath, which makes all the checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                a_2 properties = new a_2();
                properties.b(getString(android.R.string.cancel));
                properties.a(getString(R.string.select));
                properties.c(getString(R.string.script_select_hint));

                c_2 filePickerDialog = new c_2.a()
                        .a(this)
                        .a(getFragmentManager())
                        .a(true)
                        .a(properties)
                        .b(true)
                        .a("file")
                        .a();

                filePickerDialog.a();
                filePickerDialog.a(this::addScriptFromPath);
            }
        });

        fabCreate.setOnClickListener(v -> {
            fabMenu.collapse();

            // Replaced by the trimmed input once a name is entered.
            scriptName = getString(android.R.string.untitled);
            new InputDialogs.InputBuilder(this)
                    .setTitleRes(R.string.name)
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .setCancelListener((dialog, which) -> {})
                    .setListener(input -> {
                        scriptName = input.trim();
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_big_text, null);
                        android.support.v7.app.AlertDialog.Builder contentBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                        contentBuilder.setTitle(R.string.create);
                        contentBuilder.setView(dialogView);
                        EditText content = (EditText) dialogView.findViewById(R.id.dialog_edit_big_text);
                        // The field starts with the shebang that the Done handler checks for; text
                        // without it is refused with a warning and nothing is written.
                        content.setText("#!/system/bin/sh\n\n");
                        contentBuilder.setPositiveButton(R.string.done, (dialog1, which1) -> {
                            String text = content.getText().toString();
                            if (text.startsWith("#!/system/bin/sh")) {
                                //Add script
                                final File file = new File(scriptsDir + "/" + scriptName + ".sh");
                                try {
                                    file.createNewFile();
                                } catch (IOException ignored) {
                                }
                                final int listed = scripts.size();
                                addScriptFromPath(file.toString());
                                // A rejected name leaves the script already listed untouched.
                                if (scripts.size() == listed) return;
                                try {
                                    // The file is opened with append false, so it holds exactly
                                    // the dialog text plus one trailing newline.
                                    text = text + "\n";
                                    FileOutputStream fos = new FileOutputStream(file, false);
                                    fos.write(text.getBytes());
                                    fos.close();
                                } catch (IOException e) {
                                    Snackbar.make(fabMenu, "Failed: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            } else
                                Snackbar.make(fabMenu, R.string.script_shebang_warning, Snackbar.LENGTH_INDEFINITE).show();
                        });
                        contentBuilder.setNegativeButton(android.R.string.cancel, (dialog2, which2) -> {
                        });
                        contentBuilder.show();
                    }).show();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts like the back key, which just finishes the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showTapTarget() {
        // The two sub-buttons are hidden while the hint points at the menu and are shown again
        // when it is dismissed, by the user or otherwise.
        fabAddFromStorage.setVisibility(View.GONE);
        fabCreate.setVisibility(View.GONE);
        TapTargetView.showFor(this,
                TapTarget.forView(fabMenu, getString(R.string.add), getString(R.string.tap_target_scripts))
                        .drawShadow(false)
                        .cancelable(true),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetDismissed(TapTargetView tapTargetView, boolean userInitiated) {
                        fabAddFromStorage.setVisibility(View.VISIBLE);
                        fabCreate.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void addScriptFromPath(String path) {
        // Only paths ending in ".sh" are taken; anything else gets the select hint.
        if (path.endsWith(".sh")) {
            boolean sameName = false;
            File file = new File(path);
            // Names are compared, not paths, so a/x.sh is refused while b/x.sh is listed, as both
            // would be copied to the same path in scriptsDir. The loop does not stop at the first
            // match.
            for (File f : scripts) {
                if (f.getName().equals(file.getName())) {
                    sameName = true;
                    Snackbar.make(fabMenu, R.string.same_name_error, Snackbar.LENGTH_LONG).show();
                }
            }

            if (sameName) return;
            // Passes whenever the path exists, since isFile implies exists.
            if (file.isFile() || file.exists()) {
                String copyPath = scriptsDir + "/" + file.getName();
                // The script is copied into scriptsDir through the shell and handed to the app's
                // user, so it can still be edited. If the copy shows up, the list keeps the copy;
                // otherwise it keeps the original path.
                ShellUtils.execForOutput("cp " + shellQuote(file.toString()) + " " + shellQuote(copyPath)
                        + " && chown " + Process.myUid() + ":" + Process.myUid() + " " + shellQuote(copyPath), "");
                File dest = new File(copyPath);
                // addScript runs before notifyDataSetChanged so the new row is in the list when
                // the adapter redraws.
                addScript(dest.isFile() ? dest : file);
                scriptsAdapter.notifyDataSetChanged();
                if (emptyView.getVisibility() == View.VISIBLE)
                    emptyView.setVisibility(View.GONE);
            } else
                Snackbar.make(fabMenu, "Failed to add " + path, Snackbar.LENGTH_LONG).show();
        } else
            Snackbar.make(fabMenu, R.string.script_select_hint, Snackbar.LENGTH_LONG).show();
    }

    private void addScript(File file) {
        // Added to the shared list first, so the set saved below includes it.
        scripts.add(file);
        // Started without waiting for it; 744 gives the owner read, write and execute and everyone
        // else read only.
        ShellUtils.runAsync("chmod 744 " + shellQuote(file.toString()));
        File log = logFileFor(file);
        try {
            // createNewFile also returns false when the log already exists, which is logged the
            // same way as a failure; in both cases the script stays added.
            boolean created = log.createNewFile();
            if (!created)
                Logger.logError("Could not create log file for " + file.getName(), this);
        } catch (IOException e) {
            Logger.logError("Could not create log file for " + file.getName() + ": " + e.getMessage(), this);
        }

        // The saved set is rebuilt from the whole list, so scripts found by scanning scriptsDir in
        // onCreate end up in "user_scripts" too.
        List<String> updatedList = new ArrayList<>();
        for (File script : scripts) updatedList.add(script.toString());
        addedScripts.clear();
        addedScripts.addAll(updatedList);

        prefs.putStringSet("user_scripts", addedScripts);
    }

    private void appendCommand(String command, File file) {
        // command is put inside double quotes without shellQuote, so the caller must escape its $,
        // " and \. The Java "\n" is a real line break inside that argument, and echo -e writes the
        // command and a blank line to the end of the script.
        ShellUtils.execForOutput("busybox echo -e \"" + command + "\n\" >> " + shellQuote(file.toString()), "");
    }

    private File logFileFor(File file) {
        // Script x.sh gets its log at x.sh.log in the same folder; the run, log view, delete and
        // last-run time all use this path.
        return new File(file + ".log");
    }

    // Wraps a value in single quotes so the shell takes it literally
    private static String shellQuote(String value) {
        // Each ' is closed, escaped and reopened: it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Row adapter over the activity's scripts list; as an inner class it uses the activity's
     * bootScripts, prefs, fabMenu and logFileFor directly.
     */
    private class ScriptsAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<File> files;

        ScriptsAdapter (Context context, List<File> files) {
            this.context = context;
            this.files = files;
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Every row uses list_item_script; viewType is passed along but not used.
         */
        public ScriptViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_script, parent, false);
            return new ScriptViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
            bindScript((ScriptViewHolder) vh, i);
        }

        public void bindScript(ScriptViewHolder holder, int i) {
            File file = files.get(i);
            // A listed file that no longer exists gets placeholder text and hidden action buttons,
            // so it can't be run, edited or deleted from its row.
            if (file.isFile()) {
                // A recycled holder may carry another script's flag and hidden buttons.
                holder.bootFlagView.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.runButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
                // Full paths are compared, the same strings that the boot toggle saves.
                for (String name : bootScripts) {
                    if (name.equals(file.toString())) holder.bootFlagView.setVisibility(View.VISIBLE);
                }
                holder.nameView.setText(file.getName());
                // The time shown is that of the log, which every run rewrites.
                holder.lastRunView.setText(String.format(getString(R.string.script_last_run), DateFormat.getDateTimeInstance().format(new Date(logFileFor(file).lastModified()))));
                holder.editButton.setOnClickListener(v -> {
                    // An unreadable or empty file is shown as a placeholder text, which then also
                    // gets the shebang line put in front.
                    String text = FileUtils.readFile(file);
                    if (TextUtils.isEmpty(text)) text = "Failed to read file";
                    String content = text;
                    if (!content.startsWith("#!/system/bin/sh"))
                        content = "#!/system/bin/sh\n" + content;
                    final String finalContent = content;
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_big_text, null);
                    android.support.v7.app.AlertDialog.Builder contentBuilderCreate = new android.support.v7.app.AlertDialog.Builder(ScriptsRunner.this);
                    contentBuilderCreate.setTitle(file.getName());
                    contentBuilderCreate.setView(dialogView);
                    EditText contentCreate = (EditText) dialogView.findViewById(R.id.dialog_edit_big_text);
                    contentCreate.setText(finalContent);
                    contentBuilderCreate.setPositiveButton(R.string.done, (di, wi) -> {
                        String editedContent = contentCreate.getText().toString();
                        // Same shebang rule as when creating; the dialog is dismissed before the
                        // write, so a failed write is reported only through the Snackbar.
                        if (editedContent.startsWith("#!/system/bin/sh")) {
                            di.dismiss();
                            try {
                                FileOutputStream fos = new FileOutputStream(file, false);
                                fos.write(editedContent.getBytes());
                                fos.close();
                            } catch (IOException e) {
                                Snackbar.make(fabMenu, "Failed: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        } else
                            Snackbar.make(fabMenu, R.string.script_shebang_warning, Snackbar.LENGTH_INDEFINITE).show();
                    });
                    contentBuilderCreate.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                    contentBuilderCreate.show();
                });

                holder.runButton.setOnClickListener(v -> {
                    String text = FileUtils.readFile(file);
                    if (TextUtils.isEmpty(text)) Toast.makeText(ScriptsRunner.this, R.string.failed, Toast.LENGTH_SHORT).show();
                    else {
                        // A script containing "exit" followed by a newline only gets a warning
                        // with a Close button and is not run; one containing "sleep " runs after
                        // OK is pressed; any other script runs right away.
                        if (text.contains("exit\n")) {
                            new android.support.v7.app.AlertDialog.Builder(ScriptsRunner.this)
                                    .setIcon(R.drawable.ic_warning)
                                    .setTitle(android.R.string.dialog_alert_title)
                                    .setMessage("It seems that the script already contains the \"exit\" command")
                                    .setNegativeButton(R.string.close, (dialog, which) -> {})
                                    .show();
                        } else if (text.contains("sleep ")) {
                            new android.support.v7.app.AlertDialog.Builder(ScriptsRunner.this)
                                    .setTitle(android.R.string.dialog_alert_title)
                                    .setMessage("The script apparently contains \"sleep\" commands, this can lead to timeout errors")
                                    .setNegativeButton(R.string.close, (dialog, which) -> {})
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> runScriptWithTimeout(holder, file))
                                    .show();
                        } else runScriptWithTimeout(holder, file);
                    }
                });

                holder.moreButton.setOnClickListener(v -> {
                    // Anchored to the row's more button; every item returns true, so the menu
                    // treats each click as handled.
                    PopupMenu popupMenu = new PopupMenu(context, holder.moreButton);
                    popupMenu.getMenuInflater().inflate(R.menu.popup_scripts, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(item -> {
                        String log;
                        switch (item.getItemId()) {
                            case R.id.script_set_on_boot:
                                // The flag's visibility serves as the current boot state, and the
                                // whole set is saved after each toggle.
                                if (holder.bootFlagView.getVisibility() == View.GONE) {
                                    bootScripts.add(file.toString());
                                    prefs.putStringSet("user_scripts_on_boot", bootScripts);
                                    holder.bootFlagView.setVisibility(View.VISIBLE);
                                } else {
                                    bootScripts.remove(file.toString());
                                    prefs.putStringSet("user_scripts_on_boot", bootScripts);
                                    holder.bootFlagView.setVisibility(View.GONE);
                                }
                                break;

                            case R.id.script_logs:
                                String logContent;
                                try {
                                    // A read error becomes the dialog's message instead of
                                    // stopping the menu action.
                                    logContent = FileUtils.readFile(logFileFor(file));
                                } catch (Exception e) {
                                    logContent = "Failed to read log file: " + e.getMessage();
                                }
                                new android.support.v7.app.AlertDialog.Builder(context)
                                        .setTitle(file.getName())
                                        .setMessage(logContent)
                                        .setNegativeButton(R.string.close, (dialog, which) -> {})
                                        .show();
                                break;

                            case R.id.script_delete:
                                bootScripts.remove(file.toString());
                                prefs.putStringSet("user_scripts_on_boot", bootScripts);
                                // The boot entry is dropped first, so it stays removed even if
                                // deleting the files fails. The row goes away only when the script
                                // is deleted and no log is left.
                                if (file.delete() && (logFileFor(file).delete() || !logFileFor(file).exists())) {
                                    scripts.remove(file);
                                    scriptsAdapter.notifyDataSetChanged();
                                    if (scriptsAdapter.getItemCount() == 0)
                                        emptyView.setVisibility(View.VISIBLE);
                                } else
                                    Snackbar.make(fabMenu, "Failed to delete script", Snackbar.LENGTH_LONG).show();
                                break;

                            case R.id.script_view:
                                // Only null or empty content is replaced here; the file is shown,
                                // not edited.
                                String content = FileUtils.readFile(file);
                                if (content == null || content.isEmpty())
                                    content = "Failed to read file";
                                new android.support.v7.app.AlertDialog.Builder(context)
                                        .setTitle(file.getName())
                                        .setMessage(content)
                                        .setNegativeButton(R.string.close, (dialog, which) -> {})
                                        .show();
                                break;

                            case R.id.script_insert_report_free_ram:
                                // \\$4 in the Java source becomes \$4 in the shell command, and
                                // inside appendCommand's double quotes the shell turns that into
                                // $4, so the script gets awk's $4 field. The single quotes are
                                // literal there.
                                log = "echo 'Available memory: '\n" +
                                        "busybox free -m | busybox awk '/Mem/{print \\$4}'\n" +
                                        "echo 'Cached: '\n" +
                                        "busybox free -m | busybox awk '/Mem/{print \\$7}'";
                                appendCommand(log, file);
                                break;

                            case R.id.script_insert_report_date:
                                // The escapes pass two layers: the script receives echo "$(date
                                // +%Y/%m/%d) $(date +%A), $(date +%H:%M:%S)", so the date is taken
                                // each time the script runs, not when the line is appended.
                                log = "echo \\\"\\$(date +%Y/%m/%d) \\$(date +%A), \\$(date +%H:%M:%S)\\\"";
                                appendCommand(log, file);
                                break;

                            case R.id.script_insert_action_free_ram:
                                // sync runs first so that dirty pages are written out; writing 3
                                // to vm.drop_caches asks the kernel to drop the page cache,
                                // dentries and inodes.
                                log = "echo 'Dropping caches...'\n" +
                                        "sync && busybox sysctl -wq vm.drop_caches=3\n" +
                                        "echo 'Caches dropped'";
                                appendCommand(log, file);
                                break;

                        }
                        return true;
                    });
                    popupMenu.show();
                });
            } else {
                holder.nameView.setText("#######");
                holder.lastRunView.setText("######");
                holder.moreButton.setVisibility(View.GONE);
                holder.runButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
            }
        }

        private void runScriptWithTimeout(ScriptViewHolder holder, File file) {
            // The progress bar belongs to the holder captured when Run was clicked.
            holder.progressBar.setVisibility(View.VISIBLE);
            // A new one-thread executor is made for each run; the waiting is done on a separate
            // plain thread, so future.get does not block the UI thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<String> future = executor.submit(new ScriptTask(file));

            new Thread(() -> {
                try {
                    // Waits at most 10 seconds. A timeout doesn't cancel the future, so the script
                    // can keep running in the executor and still write its log afterwards.
                    final String result = future.get(10, TimeUnit.SECONDS);
                    runOnUiThread(() -> {
                        holder.progressBar.setVisibility(View.GONE);
                        new android.support.v7.app.AlertDialog.Builder(ScriptsRunner.this)
                                .setTitle(file.getName())
                                .setMessage(result)
                                .setNegativeButton(R.string.close, (dialog, which) -> {})
                                .show();
                        // Rebinding all rows refreshes the last-run time, which the run has just
                        // changed by rewriting the log.
                        scriptsAdapter.notifyDataSetChanged();
                    });
                } catch (TimeoutException e) {
                    runOnUiThread(() -> {
                        holder.progressBar.setVisibility(View.GONE);
                        new android.support.v7.app.AlertDialog.Builder(ScriptsRunner.this)
                                .setIcon(R.drawable.ic_warning)
                                .setTitle(R.string.failed)
                                .setMessage(R.string.script_timeout_error)
                                .setNegativeButton(R.string.close, (dialog, which) -> {})
                                .show();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        holder.progressBar.setVisibility(View.GONE);
                        Snackbar.make(fabMenu, R.string.failed, Snackbar.LENGTH_LONG).show();
                    });
                }
            }).start();

            // shutdown lets the submitted run finish and then ends the executor's thread.
            executor.shutdown();
        }

        /**
         * Holds a row's views, looked up once when the row is inflated and reused on every bind.
         */
        class ScriptViewHolder extends RecyclerView.ViewHolder {
            TextView nameView, lastRunView;
            ImageView bootFlagView, moreButton, editButton, runButton;
            ProgressBar progressBar;

            ScriptViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.script_name);
                bootFlagView = (ImageView) itemView.findViewById(R.id.script_on_boot_flag);
                lastRunView = (TextView) itemView.findViewById(R.id.script_last_run);
                moreButton = (ImageView) itemView.findViewById(R.id.scripts_more);
                editButton = (ImageView) itemView.findViewById(R.id.scripts_edit);
                runButton = (ImageView) itemView.findViewById(R.id.scripts_run);
                progressBar = (ProgressBar) itemView.findViewById(R.id.script_progress);
            }
        }
    }

    /**
     * A raw Callable, so call returns Object and the Future<String> in runScriptWithTimeout gets
     * its type unchecked.
     */
    private class ScriptTask implements Callable {
        private File script;
        private ScriptTask(File script) {
            this.script = script;
        }

        public String runScript() {
            // Run through sh, so the script needs no execute bit; this output is what the run
            // dialog shows.
            String result = ShellUtils.exec("sh " + shellQuote(script.toString()));
            // String.valueOf turns a null result into "null"; the single > replaces the log, so it
            // holds only the latest run's output.
            ShellUtils.execForOutput("busybox echo " + shellQuote(String.valueOf(result)) + " > " + shellQuote(logFileFor(script).toString()), "");
            // touch sets the log's modification time, which the row shows as the last run.
            ShellUtils.execForOutput("touch " + shellQuote(logFileFor(script).toString()), "");
            return result;
        }

        @Override
        public Object call() {
            // Runs on the executor's thread, off the UI thread.
            return runScript();
        }
    }
}
