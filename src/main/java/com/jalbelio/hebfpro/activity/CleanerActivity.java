/*
 * Builds three cleanable entries with their current sizes, shows them through
 * DirectoryCleanerAdapter, and on the clean button deletes the paths held in the adapter's static
 * selection. Sizing and deleting run on a worker thread. The result and a reload go back to the UI
 * thread. Because every reload clears the selection, nothing stays checked after a clean.
 */
package com.jalbelio.hebfpro.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.adapter.DirectoryCleanerAdapter;
import com.jalbelio.hebfpro.model.StorageDirectory;
import com.jalbelio.hebfpro.util.AppConstants;
import com.jalbelio.hebfpro.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the folders worth cleaning: the apps' caches on shared storage and on the data partition,
 * and the app's own temp folder. The selected ones are deleted on "clean".
 */
public class CleanerActivity extends ToolbarActivity {
    private RecyclerView recyclerView;
    private TextSwitcher detailsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_cleaner);

        detailsView = findViewById(R.id.cleaner_storage_details);
        detailsView.setFactory(() -> new TextView(this));
        recyclerView = findViewById(R.id.cleaner_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.cleaner_clean).setOnClickListener(this::clean);
        loadDirectories();
    }

    private void loadDirectories() {
        // The adapter keeps the selection in a static list, so an earlier screen's choice is
        // dropped here.
        DirectoryCleanerAdapter.getSelectedPaths().clear();
        detailsView.setCurrentText("0 KB");
        String sharedData = Environment.getExternalStorageDirectory() + "/Android/data";
        String appData = Environment.getDataDirectory() + "/data";
        File temp = AppConstants.AppPaths.getTempFile(this);

        List<StorageDirectory> directories = new ArrayList<>();
        // The shown size sums only the cache subfolders matched by the glob, not the whole data
        // folder the entry's File points to.
        directories.add(new StorageDirectory("Apps' cache (shared storage)", new File(sharedData),
                FileUtils.getPathSize(sharedData + "/*/cache")));
        directories.add(new StorageDirectory("Apps' cache (data)", new File(appData),
                FileUtils.getPathSize(appData + "/*/cache")));
        directories.add(new StorageDirectory("HEBF temp files", temp, FileUtils.getPathSize(temp.toString())));
        recyclerView.setAdapter(new DirectoryCleanerAdapter(this, directories));
    }

    private void clean(View button) {
        // Copied before the thread starts, so the reload that clears the static selection cannot
        // change the list being deleted.
        List<String> paths = new ArrayList<>(DirectoryCleanerAdapter.getSelectedPaths());
        new Thread(() -> {
            long freed = 0;
            for (String path : paths) {
                // The size is measured before deleting and is counted only if deletePath reports
                // success, so a failed path adds nothing to the freed total.
                long size = FileUtils.getPathSize(path);
                if (FileUtils.deletePath(path)) freed += size;
            }
            final long total = freed;
            runOnUiThread(() -> {
                // Integer division by 1024 rounds down to whole KB; for example 1500 bytes shows
                // as 1 KB, and anything under 1024 bytes shows as 0 KB.
                Snackbar.make(button, "Freed " + total / 1024 + " KB", Snackbar.LENGTH_LONG).show();
                loadDirectories();
            });
        }).start();
    }
}
