/*
 * Lets the user browse the /proc/sys tree as a list, open one entry to edit its value, and apply
 * the new value by piping a busybox sysctl -w command into a su shell. The fields currentPath,
 * key, value and command are shared state that the list click handler, navigateUp, resetEditor and
 * the text watchers on the path and value fields each rebuild, and helperText always shows the
 * command as it would run. Applying runs through a confirmation dialog, then runCommand on a
 * background thread, then showLastResult on the UI thread, which returns to the root listing on
 * success.
 */
package com.jalbelio.hebfpro.activity.advanced;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.ThemeHelper;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.FileUtils;
import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.ShellUtils;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Sysctl extends AppCompatActivity {

	Toolbar toolbar;
	ListView listView;
	ArrayAdapter<File> adapter;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place, so every change
	 * must be followed by refreshList for the ListView to redraw.
	 */
	List<File> files;
	TextView helperText;
	ImageView oneLevelUpButton;
	RelativeLayout editLayout;
	EditText editValue, currentDirField;
	Button applyButton;
	/**
	 * Last line of su output, written by the worker thread and later prefixed with success or
	 * error text by showLastResult.
	 */
	String lastResult;

	/**
	 * Full command line written to su, but also used as a flag: when empty, a directory's key is
	 * taken from its own name instead of from its path below /proc/sys/.
	 */
	private String command = "";
	private String currentPath = "/proc/sys/";
	/**
	 * Static, so key and value outlive this activity instance and are shown again by onCreate when
	 * the screen is reopened in the same process.
	 */
	private static String key = "";
	/**
	 * Holds the shell-quoted form of the edit field text, set by the value watcher.
	 */
	private static String value = "";
	/**
	 * Set by runCommand on the worker thread and read by showLastResult on the UI thread to choose
	 * the message prefix.
	 */
	private boolean commandSucceeded = true;

	/**
	 * Installed while a file is being edited, where the button shows a close icon; it drops the
	 * edit and returns to the root listing.
	 */
	private View.OnClickListener oneLevelUpClickListener = view -> resetEditor();

	/**
	 * finishAtRoot is true only for the back key, so the on-screen button at the root shows a
	 * toast instead of closing the screen.
	 */
	private View.OnClickListener createOneLevelUpListener(final boolean finishAtRoot) {
		return view -> navigateUp(finishAtRoot);
	}

	private void navigateUp(boolean finishAtRoot) {
		if (currentPath.equals("/proc/sys/") || currentPath.equals("/proc/sys")) {
			if (finishAtRoot) {
				finish();
			} else {
				Toast.makeText(this, "Impossible", Toast.LENGTH_SHORT).show();
			}
		} else {
			final File current = new File(currentPath);
			// The parent is the path without its last segment, so /proc/sys/net/ipv4 becomes
			// /proc/sys/net.
			final File parent = current.getParentFile();
			if (parent.isDirectory()) {
				currentPath = parent.toString();
				files.clear();
				Collections.addAll(files, parent.listFiles());
				refreshList();
				// The key is the part of the path after /proc/sys/ with slashes turned into dots,
				// so /proc/sys/net gives "net"; for /proc/sys itself the split yields only one
				// element, parts[1] throws, and the catch clears the key.
				final String[] parts = currentPath.split ("/proc/sys/");
				String parentKey;
				try {
					command = parts [1].replaceAll("/", ".");
					parentKey = parts [1].replaceAll("/", ".");
				} catch (ArrayIndexOutOfBoundsException e) {
					command = "";
					parentKey = "";
				}
				// Setting the path field fires its watcher, which lists the directory again and
				// rebuilds key and command; helperText is written after that so this preview is
				// the one left on screen.
				currentDirField.setText(parent.toString());
				helperText.setText("busybox sysctl -w " + parentKey + "= ");
			} else {
				Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Opens a directory by listing it, or opens a file by reading its value into the editor and
	 * switching from the list to the edit layout.
	 */
	private void changeDirectory(final String path) {
		files.clear();
		final File f = new File(path);
		if (f.isDirectory()) {
			if (f.canRead()) {
				Collections.addAll(files, f.listFiles());
				currentPath = path;
				currentDirField.setText(currentPath);
				// A non-empty command means the key comes from the relative path, so
				// /proc/sys/net/ipv4 becomes "net.ipv4"; otherwise the directory name alone is
				// used.
				if (!command.matches("")) {
					String[] parts = currentPath.split ("/proc/sys/");
					try {
						key = parts [1].replaceAll("/", ".");
						command = String.format("busybox sysctl -w %s=%s", key, value);
					} catch (ArrayIndexOutOfBoundsException e) {
						command = "";
					}
				} else {
					key = f.getName();
					command = String.format("busybox sysctl -w %s=%s", key, value);
				}
				helperText.setText(command);
			} else {
				Toast.makeText(this, "Failed to read " + f.toString(), Toast.LENGTH_LONG).show();
				Logger.logWarning("[SYSCTL] Failed to read " + f.toString(), this);
			}
		} else if (f.isFile()) {
			// Setting the edit text fires the value watcher, which quotes it into value; the
			// command below therefore uses the current file content until the user edits it.
			final String currValue = FileUtils.readFile(f).trim();
			editValue.setHint(currValue);
			editValue.setText(currValue);
			currentPath = path;
			currentDirField.setText(currentPath);
			final String [] parts = currentPath.split ("/proc/sys/");
			key = parts [1].replaceAll ("/", ".");
			command = String.format("busybox sysctl -w %s=%s", key, value);
			helperText.setText(command);
			listView.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			// The navigation button turns into a red close button that discards the edit instead
			// of going up a level.
			oneLevelUpButton.setImageResource(R.drawable.ic_close);
			oneLevelUpButton.setColorFilter(ContextCompat.getColor(this, R.color.red));
			oneLevelUpButton.setOnClickListener(oneLevelUpClickListener);
			AppPreferences prefs = AppPreferences.getInstance(this);
			// The tutorial runs only the first time a file is opened, as the preference flag is
			// set before it is shown.
			if (!prefs.getBoolean("tap_target_sysctl", false)) {
				prefs.putBoolean("tap_target_sysctl", true);
				showTapTarget();
			}
		}
		refreshList();
	}

	/**
	 * When /proc/sys can't be listed directly, the names come from an ls run through ShellUtils,
	 * one File per output line.
	 */
	private void loadRootFiles() {
		files.clear();
		File sysctl = new File("/proc/sys");
		if (sysctl.canRead()) {
			Collections.addAll(files, sysctl.listFiles());
		} else {
			final String [] list = ShellUtils.exec("ls /proc/sys").split("\\n");
			for  (int i = 0; i < list.length; i++) {
				files.add(new File("/proc/sys/" + list[i]));
			}
		}
	}

	/**
	 * Points first at the close button and then at the apply button; cancelable(false) keeps the
	 * user from skipping a step.
	 */
	private void showTapTarget() {
		new TapTargetSequence(this)
				.targets(
						TapTarget.forView(oneLevelUpButton, getString(android.R.string.cancel), getString(R.string.tap_target_sysctl_cancel)).drawShadow(false).cancelable(false).outerCircleColor(android.R.color.white),
						TapTarget.forView(applyButton, getString(R.string.apply), getString(R.string.tap_target_sysctl_apply)).drawShadow(false).cancelable(false).outerCircleColor(android.R.color.white)).start();
	}

	private void refreshList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Wraps the text in single quotes and replaces each quote with '\'' so the shell takes it
	 * literally; for example it's becomes 'it'\''s'.
	 */
	private static String shellQuote(CharSequence s) {
		return "'" + s.toString().replace("'", "'\\''") + "'";
	}

	/**
	 * Returns to list mode at /proc/sys, clearing the edit text, key, value and command so the
	 * next selection starts from the root.
	 */
	private void resetEditor() {
		editValue.setText("");
		editLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		loadRootFiles();
		refreshList();
		// Cleared after the edit text is emptied, because that setText fires the value watcher and
		// rebuilds command.
		command = "";
		currentPath = "/proc/sys/";
		currentDirField.setText(currentPath);
		key = "";
		value = "";
		helperText.setText(String.format("busybox sysctl -w %s=%s", key, value));
		oneLevelUpButton.setImageResource(R.drawable.ic_chevron_left);
		oneLevelUpButton.setColorFilter(Color.parseColor("#20607d8b"));
		oneLevelUpButton.setOnClickListener(createOneLevelUpListener(false));
	}

	/**
	 * Bind views to variables.
	 */
    private void bindViews() {
        listView = (ListView)findViewById(R.id.sysctl_lv);
        currentDirField = (EditText)findViewById(R.id.sysctl_current_dir);
        helperText = (TextView)findViewById(R.id.sysctl_helper_text);
        oneLevelUpButton = (ImageView)findViewById(R.id.sysctl_one_level_up_dir);
        editLayout = (RelativeLayout)findViewById(R.id.sysctl_layout_edit_value);
        editValue = (EditText)findViewById(R.id.sysctl_edit_value);
        applyButton = (Button)findViewById(R.id.sysctl_apply);
    }

	/**
	 * Starts su, writes the command followed by exit, and closes stdin so the shell ends after one
	 * command.
	 */
	private String runCommand() {
		String result = "";
		commandSucceeded = true;
		try {
			final Process p = Runtime.getRuntime().exec("su");
			final OutputStream stdin = p.getOutputStream();
			final InputStream stderr = p.getErrorStream();
			final InputStream stdout = p.getInputStream();

            /*
             * Escrevendo o comando
             */
			stdin.write((command + "\n").getBytes());
			stdin.write("exit\n".getBytes());
			stdin.flush();
			stdin.close();

            /*
             * Lendo a saída (out)
             */
			final BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
			String read;
			while ((read = br.readLine()) != null) {
				// Only the last stdout line is kept, so an empty output leaves result as an empty
				// string.
				result = read;
			}
			Logger.logInfo("[SYSCTL] " + result, this);
			br.close();

			// Stdout is drained fully before stderr is read.
			final BufferedReader br1 = new BufferedReader(new InputStreamReader(stderr));
			String error;
			while ((error = br1.readLine()) != null) {
				// Any stderr line marks the command as failed and replaces result, so the last
				// error line is what the user sees.
				result = error;
				commandSucceeded = false;
				Logger.logError("[SYSCTL] error output of '" + command + "': " + error, this);
			}
			br1.close();
			// The process is awaited only after both streams are drained.
			p.waitFor();
			p.destroy();
		} catch (final Exception e) {
			commandSucceeded = false;
			Logger.logException(e, this);
		}

		return  result;
	}

	/**
	 * Prefixes lastResult with the outcome of the last runCommand and shows it in a snackbar.
	 */
	private void showLastResult() {
		if (commandSucceeded) {
			lastResult = getString(R.string.value_set) + ": " + lastResult;
			// On success the editor is closed and the root list reloaded; on failure the edit
			// stays open so the value can be corrected.
			resetEditor();
		} else {
			lastResult = getString(R.string.error) + ": " + lastResult;
		}
		Snackbar.make(applyButton, lastResult, Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		// Back steps up one directory and closes the screen only when already at /proc/sys.
		navigateUp(true);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this);
		setContentView(R.layout.activity_sysctl);
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The white theme needs darker toolbar text and its own back arrow.
		if (AppPreferences.getInstance(this).getString("theme", "light").equals("white")) {
			toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccentWhite));
			toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.darkness));
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_theme);
		}

		bindViews();
		// Shows any key and value left in the static fields by an earlier instance.
		helperText.setText(String.format("busybox sysctl -w %s=%s", key, value));

		files = new ArrayList<>();
		loadRootFiles();

		// Preparando o diretorio principal do Sysctl.
		currentDirField.setText(currentPath);

		adapter = new FileListAdapter(this, files);
		listView.setAdapter(adapter);

		// Acao de clique na lista
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// Each item is a File, whose toString gives the path passed on to changeDirectory.
			String selectedFile = listView.getItemAtPosition(position).toString();
			changeDirectory(selectedFile);
		});
		
		editValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke quotes the whole text again and rebuilds the preview, so command
				// always matches the field.
				value = shellQuote(s);
				command = String.format("busybox sysctl -w %s=%s", key, value);
				helperText.setText(command);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Puts the cursor at the end of the path so typing extends it.
		Selection.setSelection(currentDirField.getText(), currentDirField.getText().length());
		currentDirField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Paths outside /proc/sys are replaced by /proc/sys; that setText fires this
				// watcher again, which then passes and lists the root.
				if (!s.toString().startsWith("/proc/sys")) {
					currentDirField.setText("/proc/sys");
					Selection.setSelection(currentDirField.getText(), currentDirField.getText().length());
				} else {
					File f;
					files.clear();
					f = new File(s.toString());
					if (f.isDirectory()) {
						if (f.canRead()) {
							// Typing a directory path while a file is open switches back to the
							// list and clears key and value.
							if (listView.getVisibility() == View.GONE) {
								listView.setVisibility(View.VISIBLE);
								editLayout.setVisibility(View.GONE);
								key = "";
								value = "";
								helperText.setText(String.format("busybox sysctl -w %s=%s", key, value));
								oneLevelUpButton.setImageResource(R.drawable.ic_chevron_left);
								oneLevelUpButton.setColorFilter(Color.parseColor("#20607d8b"));
								oneLevelUpButton.setOnClickListener(createOneLevelUpListener(false));
							}
							Collections.addAll(files, f.listFiles());
							currentPath = s.toString();
							if (!command.matches("")) {
								String[] parts = currentPath.split ("/proc/sys/");
								try {
									key = parts [1].replaceAll("/", ".");
									command = String.format("busybox sysctl -w %s=%s", key, value);
								} catch (ArrayIndexOutOfBoundsException e) {
									command = "";
								}
							} else {
								key = f.getName();
								command = String.format("busybox sysctl -w %s=%s", key, value);
							}
							helperText.setText(command);
						} else {
							Toast.makeText(Sysctl.this, "Failed to read " + f.toString(), Toast.LENGTH_LONG).show();
							Logger.logWarning("[SYSCTL] Failed to read " + f.toString(), Sysctl.this);
						}
					} else if (f.isFile()) {
						// Typing a file path opens the editor the same way a list click does, but
						// without the tutorial.
						final String currValue = FileUtils.readFile(f).trim();
						editValue.setHint(currValue);
						editValue.setText(currValue);
						currentPath = s.toString();
						final String [] parts = currentPath.split ("/proc/sys/");
						key = parts [1].replaceAll ("/", ".");
						command = String.format("busybox sysctl -w %s=%s", key, value);
						helperText.setText(command);
						listView.setVisibility(View.GONE);
						editLayout.setVisibility(View.VISIBLE);
						oneLevelUpButton.setImageResource(R.drawable.ic_close);
						oneLevelUpButton.setColorFilter(ContextCompat.getColor(Sysctl.this, R.color.red));
						oneLevelUpButton.setOnClickListener(oneLevelUpClickListener);
					}
					refreshList();
				}
			}
		});
		
		oneLevelUpButton.setOnClickListener(createOneLevelUpListener(false));
		applyButton.setOnClickListener(v -> {
            AlertDialog.Builder dialog;
            // Blank or whitespace-only values get a warning dialog instead of the apply
            // confirmation.
            if (!editValue.getText().toString().trim().matches("")) {
                dialog = new AlertDialog.Builder(this)
                        .setTitle("Sysctl")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage(getString(R.string.confirmation_message))
                        .setPositiveButton(R.string.apply, (dialog1, which) -> new Thread(() -> {
                            // runCommand blocks until the su process exits, so it runs off the UI
                            // thread and the result is shown back on it.
                            lastResult = runCommand();
                            runOnUiThread(this::showLastResult);
                        }).start());
            } else {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.warning))
                        .setIcon(R.drawable.ic_warning)
                        .setMessage(getString(R.string.blank_value_warning))
                        .setPositiveButton("OK", (dialog13, which) -> showLastResult());
            }
            // Both dialogs share a cancel button that only dismisses them.
            dialog.setNegativeButton(R.string.cancelar, (dialog1, which) -> {
            }).show();
        });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Renders each File as a row whose icon shows whether it is a directory or a file.
	 */
	private class FileListAdapter extends ArrayAdapter<File> {
		private final List<File> files;
		private final Context context;
		
		FileListAdapter(final Context context, final List<File> files) {
			super(context, R.layout.list_item_directory, files);
			this.context = context;
			this.files = files;
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is not reused.
			final View rowView = layoutInflater.inflate(R.layout.list_item_directory, parent, false);
			final TextView label = (TextView) rowView.findViewById (R.id.label);
			final ImageView icon = (ImageView) rowView.findViewById (R.id.icon);
			label.setText(files.get(position).getName());
			final File file = files.get (position);
			if (file.isDirectory()) {
				icon.setImageResource(R.drawable.ic_folder);
			} else if (file.isFile()) {
				// Only file rows get their label set to a normal typeface; directory rows keep the
				// layout's styling.
				label.setTypeface(null, Typeface.NORMAL);
				icon.setImageResource(R.drawable.ic_file);
			}
			return rowView;
		}
	}

}
