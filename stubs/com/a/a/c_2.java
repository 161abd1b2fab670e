/*
 * Stand-in for the file picker library that ScriptsRunner calls by these names (no registry
 * serves it): a dialog that lists the folders and files of external storage, opens a folder when
 * it is tapped and hands a tapped file's path to the listener.
 */
package com.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class c_2 {
    private final Activity activity;
    private final a_2 properties;
    private final File root = Environment.getExternalStorageDirectory();
    private b listener;

    /** Receives the path of the file the user tapped. */
    public interface b {
        void a(String path);
    }

    private c_2(Activity activity, a_2 properties) {
        this.activity = activity;
        this.properties = properties == null ? new a_2() : properties;
    }

    public void a(b listener) {
        this.listener = listener;
    }

    /** Shows the storage root. */
    public void a() {
        show(root);
    }

    private void show(File folder) {
        File[] listed = folder.listFiles();
        List<File> entries = new ArrayList<>(listed == null ? new ArrayList<>() : Arrays.asList(listed));
        entries.sort((x, y) -> x.isDirectory() != y.isDirectory()
                ? (x.isDirectory() ? -1 : 1) : x.getName().compareToIgnoreCase(y.getName()));
        boolean canGoUp = !folder.equals(root) && folder.getParentFile() != null;
        List<String> names = new ArrayList<>();
        if (canGoUp) names.add("..");
        for (File entry : entries) names.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());

        new AlertDialog.Builder(activity)
                .setTitle(properties.hint.isEmpty() ? folder.getPath() : properties.hint + "\n" + folder.getPath())
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    File chosen = canGoUp ? (which == 0 ? folder.getParentFile() : entries.get(which - 1)) : entries.get(which);
                    if (chosen.isDirectory()) show(chosen);
                    else if (listener != null) listener.a(chosen.getPath());
                })
                .setNegativeButton(properties.cancelText, (dialog, which) -> { })
                .show();
    }

    /** Builds the picker: activity, fragment manager, flags, properties and the type. */
    public static class a {
        private Activity activity;
        private a_2 properties;

        public a a(Activity activity) {
            this.activity = activity;
            return this;
        }

        public a a(FragmentManager fragmentManager) {
            return this;
        }

        public a a(boolean flag) {
            return this;
        }

        public a b(boolean flag) {
            return this;
        }

        public a a(a_2 properties) {
            this.properties = properties;
            return this;
        }

        public a a(String type) {
            return this;
        }

        public c_2 a() {
            return new c_2(activity, properties);
        }
    }
}
