/*
 * Creates a settings backup either on the device or in the cloud from a small form prefilled with
 * the device model and name. The radio buttons switch the button's icon and show the public option
 * only for cloud backups; comments are shown only when public is checked. Without a signed-in
 * user, cloud is disabled and local is forced. A local backup reports success or failure straight
 * after the call, while the result of a cloud backup is reported later through BackupManager's
 * completion listener, which also hides the progress bar.
 */
package com.jalbelio.hebfpro.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.BackupManager;
import com.jalbelio.hebfpro.util.ThemeHelper;
import com.jalbelio.hebfpro.util.AppPreferences;

public class BackupActivity extends AppCompatActivity {

    private BackupManager backupManager;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private TextInputEditText nameInput, modelInput, deviceInput, commentsInput;
    private RadioButton localRadio, cloudRadio;
    private CheckBox publicCheck;

    /**
     * Shows a blocking dialog with the exception text, falling back to a generic sentence when the
     * message is null.
     */
    private void error(String error) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.failed)
                .setMessage(error == null ? "Failed to complete one of the operations" : error)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_backup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String theme = AppPreferences.getInstance(this).getString("theme", "light");
        if (theme.equals("white")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccentWhite));
            toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.darkness));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_theme);
        }

        bindViews();

        // Model and device fields start from the build properties, and the user can edit them
        // before saving.
        modelInput.setText(Build.MODEL);
        deviceInput.setText(Build.DEVICE);

        backupManager = new BackupManager(this);
        // Other codes only hide the progress bar.
        backupManager.setOnCompleteListener((operationId, success) -> {
            progressBar.setVisibility(View.GONE);
            switch (operationId) {
                case BackupManager.CREATE:
                    Snackbar.make(fab, success ? R.string.backup_created : R.string.backup_failure, Snackbar.LENGTH_LONG).show();
                    break;
                case BackupManager.PUBLISH:
                    Snackbar.make(fab, success ? "Published" : "Failed to publish", Snackbar.LENGTH_LONG).show();
                    break;
                case BackupManager.RESTORE:
                    Snackbar.make(fab, success ? R.string.data_restored : R.string.data_restore_failed, Snackbar.LENGTH_LONG).show();
                    break;
            }
        });

        localRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                // The button is hidden and shown again around the icon change, so the switch is
                // animated.
                fab.hide();
                fab.setImageResource(R.drawable.ic_backup_local);
                fab.show();
                // Local mode hides the public option and the comments, and clears public, so a
                // later switch to cloud starts as non-public.
                publicCheck.setVisibility(View.GONE);
                findViewById(R.id.backup_comments_layout).setVisibility(View.GONE);
                publicCheck.setChecked(false);
            }
        });

        cloudRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                fab.hide();
                fab.setImageResource(R.drawable.ic_backup);
                fab.show();
                // Only the checkbox comes back here; the comments stay hidden until public is
                // checked.
                publicCheck.setVisibility(View.VISIBLE);
            }
        });

        publicCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            findViewById(R.id.backup_comments_layout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        if (App.getCurrentUser() == null) {
            // Fall back to local-only backups
            localRadio.setChecked(true);
            cloudRadio.setChecked(false);
            // Disabling cloud keeps the user from selecting it while no user is signed in.
            cloudRadio.setEnabled(false);
        }

        fab.setOnClickListener(view -> {
            progressBar.setVisibility(View.VISIBLE);
            // Name, model and device are trimmed; the comment is passed as typed.
            String name = nameInput.getText().toString().trim(), model = modelInput.getText().toString().trim();
            String device = deviceInput.getText().toString().trim(), comment = commentsInput.getText().toString();

            boolean isLocal = localRadio.isChecked();
            if (isLocal) {
                try {
                    // On this path the success snackbar and the hiding of the bar happen here as
                    // soon as the call returns without throwing.
                    backupManager.createLocalBackup(name, model, device);
                    Snackbar.make(fab, R.string.backup_created, Snackbar.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(fab, R.string.backup_failure, Snackbar.LENGTH_LONG).show();
                    error(e.getMessage());
                }
            } else {
                try {
                    // On success the progress bar is not hidden here; the completion listener
                    // registered above hides it and shows the result when it runs.
                    backupManager.createCloudBackup(name, model, device, comment, publicCheck.isChecked());
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(fab, R.string.backup_failure, Snackbar.LENGTH_LONG).show();
                    error(e.getMessage());
                }
            }
        });
    }

    /**
     * Must run before any field is used; onCreate calls it right after setContentView.
     */
    private void bindViews() {
        fab = findViewById(R.id.backup_fab);
        progressBar = findViewById(R.id.backup_progress);
        nameInput = findViewById(R.id.backup_name);
        modelInput = findViewById(R.id.backup_device_model);
        deviceInput = findViewById(R.id.backup_device_name);
        commentsInput = findViewById(R.id.backup_comments);
        localRadio = findViewById(R.id.backup_radio_local);
        cloudRadio = findViewById(R.id.backup_radio_cloud);
        publicCheck = findViewById(R.id.backup_public);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home simply closes the screen, with no other step.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
