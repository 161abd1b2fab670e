/*
 * Lists storage directories with their size and a checkbox, keeping a running total and a list of
 * paths to delete for the checked rows. A checkbox change records the row in checkedDirectories on
 * the UI thread, then the single-thread executor updates totalSize and the static selectedPaths
 * and posts the formatted total to the activity's storage details view. Two aggregate rows,
 * external Android/data and the data directory's data folder, expand into every app's cache folder
 * instead of their own path. Other code reads the result through getSelectedPaths.
 */
package com.jalbelio.hebfpro.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.StorageDirectory;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DirectoryCleanerAdapter extends RecyclerView.Adapter<DirectoryCleanerAdapter.DirectoryCleanerViewHolder> {
    private List<StorageDirectory> directories;
    private Activity activity;
    /**
     * Static, so the selection is shared by every adapter instance and outlives any one of them.
     */
    private static List<String> selectedPaths = new ArrayList<>();
    private long totalSize = 0;
    /**
     * Holds the checked rows so a rebound holder can show the right box state; it is only changed
     * from the checkbox listener on the UI thread.
     */
    private final Set<StorageDirectory> checkedDirectories = new HashSet<>();
    // Toggles update the total and the selected paths one at a time, in the order they were made.
    private static final ExecutorService toggleWorker = Executors.newSingleThreadExecutor();

    public DirectoryCleanerAdapter(Activity activity, List<StorageDirectory> directories) {
        this.activity = activity;
        this.directories = directories;
    }

    /**
     * Integer division truncates: 1572864 bytes is above 1048576 and prints "1 MB", while exactly
     * 1048576 falls to the KB branch as "1024 KB"; only the GB branch keeps a fraction, e.g.
     * 3221225472 gives formatDecimal(3.0) + "GB".
     */
    private String formatSize(long sizeBytes) {
        if (sizeBytes > 1073741824)
            return AppUtils.formatDecimal(((sizeBytes / 1024L) / 1024) / 1024.0) + "GB";
        else if (sizeBytes > 1048576)
            return String.valueOf((sizeBytes / 1024L) / 1024) + " MB";
        else
            return String.valueOf(sizeBytes / 1024L) + " KB";
    }

    /**
     * Returns "<dir>/<entry>/cache" for each entry of the given directory, e.g. an entry "app"
     * under /data/data gives /data/data/app/cache. A readable directory is listed in Java and only
     * subdirectories are kept; otherwise busybox ls -1 runs through the shell and every non-empty
     * output line is taken as an entry.
     */
    private static List<String> collectCachePaths(File file) {
        List<String> paths = new ArrayList<>();

        if (file.canRead()) {
            paths.addAll(Arrays.asList(
                    file.list((dir, name) -> new File(dir, name).isDirectory())));
            for (int i = 0; i < paths.size(); i++)
                paths.set(i, file + "/" + paths.get(i) + "/cache");
            return paths;
        }

        final String output = ShellUtils.exec("busybox ls -1 " + file);
        final BufferedReader in = new BufferedReader(new StringReader(output));
        try {
            String line;
            while ((line = in.readLine()) != null)
                if (!line.equals("")) paths.add(line);
        } catch (Exception ignored) {}

        for (int i = 0; i < paths.size(); i++)
            paths.set(i, file + "/" + paths.get(i) + "/cache");

        return paths;
    }

    /**
     * Returns the live list itself, so callers see later toggles.
     */
    public static List<String> getSelectedPaths() {
        return selectedPaths;
    }

    @Override
    public int getItemCount() {
        return directories == null ? 0 : directories.size();
    }

    @Override
    public DirectoryCleanerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public DirectoryCleanerViewHolder inflateHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(activity)
                .inflate(R.layout.list_item_directory_cleaner, parent, false);
        return new DirectoryCleanerViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final DirectoryCleanerViewHolder holder, final int position) {
        bindHolder(holder, position);
    }

    @SuppressLint("SetTextI18n")
    public void bindHolder(final DirectoryCleanerViewHolder holder, final int position) {
        final StorageDirectory sDir = directories.get(position);

        holder.nameView.setText(sDir.getName());
        holder.sizeView.setText(formatSize(sDir.getSize()));

        // The two aggregate rows show a wildcard path because selecting them selects the per-app
        // cache folders beneath, not the folder itself.
        if (sDir.getPath().equals(Environment.getExternalStorageDirectory() + "/Android/data")) {
            holder.pathView.setText(Environment.getExternalStorageDirectory() + "/Android/data/*/cache");
        } else if (sDir.getPath().equals(Environment.getDataDirectory() + "/data")) {
            holder.pathView.setText(Environment.getDataDirectory() + "/data/*/cache");
        } else {
            holder.pathView.setText(sDir.getPath());
        }

        // A recycled holder shows this row's own checked state, set before the listener is attached.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedDirectories.contains(sDir));
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) checkedDirectories.add(sDir); else checkedDirectories.remove(sDir);
            // The view is looked up here on the UI thread; the background task touches it only
            // inside runOnUiThread.
            final TextSwitcher sizeView = activity.findViewById(R.id.cleaner_storage_details);
            // The cache listing may run a shell command, which is why the total and path updates
            // leave the UI thread.
            toggleWorker.execute(() -> {
                if (isChecked) {
                    // Adds to total
                    totalSize += sDir.getSize();
                    if (sDir.getPath().equals(Environment.getExternalStorageDirectory() + "/Android/data") ||
                            sDir.getPath().equals(Environment.getDataDirectory() + "/data")) {
                        // The cache list is built fresh on every toggle; unchecking removes
                        // whatever the new listing returns, so it relies on the listing matching
                        // what was added on check.
                        final List<String> caches = collectCachePaths(sDir.getFile());
                        selectedPaths.addAll(caches);
                    } else {
                        selectedPaths.add(sDir.getPath());
                    }
                } else {
                    // Removes from total
                    totalSize -= sDir.getSize();
                    if (sDir.getPath().equals(Environment.getExternalStorageDirectory() + "/Android/data") ||
                            sDir.getPath().equals(Environment.getDataDirectory() + "/data")) {
                        final List<String> caches = collectCachePaths(sDir.getFile());
                        selectedPaths.removeAll(caches);
                    } else {
                        selectedPaths.remove(sDir.getPath());
                    }
                }
                // View updates must run on the UI thread, so the formatted total is posted back
                // there.
                activity.runOnUiThread(() -> sizeView.setText(formatSize(totalSize)));
            });
        });

        // Tapping the row flips the box and so goes through the same listener.
        holder.layoutView.setOnClickListener(view -> holder.checkBox.setChecked(!holder.checkBox.isChecked()));
    }

    class DirectoryCleanerViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView pathView;
        TextView sizeView;
        CheckBox checkBox;
        LinearLayout layoutView;

        DirectoryCleanerViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.directory_cleaner_name);
            pathView = itemView.findViewById(R.id.directory_cleaner_path);
            sizeView = itemView.findViewById(R.id.directory_cleaner_size);
            checkBox = itemView.findViewById(R.id.directory_cleaner_check);
            layoutView = itemView.findViewById(R.id.directory_cleaner_layout);
        }
    }
}
