/*
 * With a File extra it goes straight to confirming that file. Otherwise it lists the backups
 * folder by file name and confirms the file that was tapped. Confirming reads the backup into a
 * map and shows its name, device and date. The dialog's positive button passes that map to
 * BackupManager.restore, whose completion listener shows the toast.
 */
package com.jalbelio.hebfpro.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.BackupManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Restores a backup into the app's settings: the one in the File extra "file" (a downloaded
 * backup), or else one of the local backups, which it lists.
 */
public class ImportDataActivity extends ToolbarActivity {
    private BackupManager backupManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_import_data);
        getSupportActionBar().setTitle(R.string.restore);

        backupManager = new BackupManager(this);
        // Registered before any restore can start, so the result of every restore is reported.
        backupManager.setOnCompleteListener((operationId, success) -> Toast.makeText(this,
                success ? R.string.data_restored : R.string.data_restore_failed, Toast.LENGTH_LONG).show());

        File downloaded = (File) getIntent().getSerializableExtra("file");
        TextView info = findViewById(R.id.import_info);
        ListView list = findViewById(R.id.import_list);
        if (downloaded != null) {
            list.setVisibility(View.GONE);
            confirmRestore(downloaded, info);
        } else {
            File[] files = BackupManager.getBackupsDir().listFiles();
            // A null listing becomes an empty list, and the names below are built from this same
            // list in the same order, so a tapped position indexes the matching file.
            List<File> backups = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
            info.setText(getResources().getQuantityString(R.plurals.backups_count, backups.size(), backups.size()));
            List<String> names = new ArrayList<>();
            for (File backup : backups) names.add(backup.getName());
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener((parent, view, position, id) -> confirmRestore(backups.get(position), info));
        }
    }

    private void confirmRestore(File file, TextView info) {
        // Final so that the dialog's button lambda can capture it.
        final Map<String, ?> backup;
        try {
            backup = BackupManager.readLocalBackup(file);
        } catch (IOException e) {
            Toast.makeText(this, R.string.data_restore_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The date line is added only when the value is stored as a Long; a missing key or any
        // other type leaves it out.
        Object date = backup.get("backup_date");
        String details = backup.get("name") + "\n" + backup.get("device_model") + " (" + backup.get("device_name") + ")"
                + (date instanceof Long ? "\n" + AppUtils.getFormattedDate((Long) date, "dd/MM/yyyy, HH:mm") : "");
        info.setText(details);
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore)
                .setMessage(details)
                .setPositiveButton(R.string.restore, (dialog, which) -> backupManager.restore(backup))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
                .show();
    }
}
