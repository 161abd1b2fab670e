/*
 * createBackup snapshots the three preference stores into maps of encoded strings, plus name,
 * device and date. createLocalBackup writes that map to a file with Java object streams, and
 * createCloudBackup writes it to the database. readLocalBackup reads a file back, and restore
 * decodes each entry with put and commits store by store. The loop index picks both the STORES key
 * and, through store, the preferences, so the two orders must agree. All results reach the single
 * listener, which starts out as a no-op.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbelio.hebfpro.App;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Backs up the app's settings (the default, "Application" and "VIP" preferences) with a name, the
 * device and the date, to a file in HEBF/backups or to the user's cloud record, and restores such
 * a backup. Each value is kept as "type:value", so it comes back with its type.
 */
public class BackupManager {
    public static final int CREATE = 0, PUBLISH = -1, RESTORE = 1;
    private static final String[] STORES = {"settings_default", "settings_application", "settings_vip"};
    /** The signed-in account's own keys, which a restore leaves as they are. */
    private static final Set<String> ACCOUNT_KEYS = new HashSet<>(Arrays.asList(
            "last_user_email", "logged_with_email", "achievement_set", "auto_login"));

    public interface OnCompleteListener {
        void onComplete(int operationId, boolean success);
    }

    private final Context context;
    private OnCompleteListener listener = (operationId, success) -> { };

    public BackupManager(Context context) {
        this.context = context;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public static File getBackupsDir() {
        return new File(AppConstants.AppPaths.hebfDir, "backups");
    }

    public void createLocalBackup(String name, String model, String device) throws IOException {
        File dir = getBackupsDir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create " + dir);
        HashMap<String, Object> backup = createBackup(name, model, device);
        // Characters other than letters, digits, underscore, dot and dash become underscores. For
        // example, the name "My set!" at time 1700 gives "My_set__1700.hebf".
        File file = new File(dir, name.replaceAll("[^\\w.-]", "_") + "_" + backup.get("backup_date") + ".hebf");
        // The map holds only Strings, a Long and HashMaps of Strings, all of which Java
        // serialization can write.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(backup);
        }
    }

    /**
     * Writes the backup to "local-user/&lt;uid&gt;/backup" and, when public, to
     * "public/configs/&lt;id&gt;", the id being the date and a short random part; each write
     * reports through the listener.
     */
    public void createCloudBackup(String name, String model, String device, String comment, boolean isPublic) {
        FirebaseUser user = App.getCurrentUser();
        // Checked before any write, so without a user nothing is sent.
        if (user == null) throw new IllegalStateException("Sign in to back up to the cloud");
        HashMap<String, Object> backup = createBackup(name, model, device);
        backup.put("comment", comment);
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        database.child("local-user").child(user.getUid()).child("backup").setValue(backup)
                .addOnCompleteListener(task -> listener.onComplete(CREATE, task.isSuccessful()));
        // The in-memory user gets a copy taken before the public fields are added, so its backup
        // has no id, uid or user.
        if (App.getLocalUser() != null) App.getLocalUser().setBackup(new HashMap<>(backup));
        if (isPublic) {
            // Ids start with the date so that, like the database's own keys, they sort oldest first.
            String id = backup.get("backup_date") + "-" + UUID.randomUUID().toString().substring(0, 8);
            backup.put("id", id);
            backup.put("uid", user.getUid());
            backup.put("user", user.getDisplayName() == null ? user.getEmail() : user.getDisplayName());
            database.child("public/configs").child(id).setValue(backup)
                    .addOnCompleteListener(task -> listener.onComplete(PUBLISH, task.isSuccessful()));
        }
    }

    public static Map<String, ?> readLocalBackup(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A file holding anything other than a Map is reported as an IOException. The types of
            // keys and values are not checked here.
            return (Map<String, ?>) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not a backup: " + file.getName(), e);
        }
    }

    /**
     * Puts every stored value but the account's keys back into its preferences and reports RESTORE.
     */
    public boolean restore(Map<String, ?> backup) {
        boolean success = false;
        try {
            for (int i = 0; i < STORES.length; i++) {
                Object values = backup.get(STORES[i]);
                // A store that is missing from the backup is skipped, and its preferences stay
                // untouched.
                if (!(values instanceof Map)) continue;
                SharedPreferences.Editor editor = store(i).edit();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) values).entrySet()) {
                    // Account keys keep their current values even when the backup holds others.
                    if (ACCOUNT_KEYS.contains(String.valueOf(entry.getKey()))) continue;
                    put(editor, String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                // Each store commits on its own. An error in a later store leaves the earlier
                // stores already restored, while success ends false.
                editor.commit();
                // So true means at least one store was found and committed, with no error after
                // it.
                success = true;
            }
        } catch (RuntimeException | JSONException e) {
            Logger.logError("Could not restore the backup: " + e.getMessage(), context);
            success = false;
        }
        listener.onComplete(RESTORE, success);
        return success;
    }

    /**
     * Indexes 0, 1 and 2 follow STORES: the default preferences, PrefsManager's store and "VIP".
     */
    private SharedPreferences store(int index) {
        if (index == 0) return AppPreferences.getInstance(context).getPreferences();
        if (index == 1) return PrefsManager.getInstance(context).getPreferences();
        return context.getSharedPreferences("VIP", Context.MODE_PRIVATE);
    }

    private HashMap<String, Object> createBackup(String name, String model, String device) {
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("name", name);
        backup.put("device_model", model);
        backup.put("device_name", device);
        // Milliseconds since the epoch. The same value goes into the local file name and the
        // public id.
        backup.put("backup_date", System.currentTimeMillis());
        for (int i = 0; i < STORES.length; i++) {
            HashMap<String, String> values = new HashMap<>();
            for (Map.Entry<String, ?> entry : store(i).getAll().entrySet()) {
                values.put(entry.getKey(), encode(entry.getValue()));
            }
            backup.put(STORES[i], values);
        }
        return backup;
    }

    private static String encode(Object value) {
        // A string set becomes a JSON array, so {"a","b"} gives set:["a","b"], with the items in
        // the set's order.
        if (value instanceof Set) return "set:" + new JSONArray((Set<?>) value);
        String type = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int"
                : value instanceof Long ? "long" : value instanceof Float ? "float" : "string";
        return type + ":" + value;
    }

    private static void put(SharedPreferences.Editor editor, String key, String encoded) throws JSONException {
        // Splits at the first colon only, so "string:a:b" gives the type "string" and the value
        // "a:b".
        String type = encoded.substring(0, encoded.indexOf(':'));
        String value = encoded.substring(encoded.indexOf(':') + 1);
        switch (type) {
            case "boolean": editor.putBoolean(key, Boolean.parseBoolean(value)); break;
            case "int": editor.putInt(key, Integer.parseInt(value)); break;
            case "long": editor.putLong(key, Long.parseLong(value)); break;
            case "float": editor.putFloat(key, Float.parseFloat(value)); break;
            case "set":
                JSONArray items = new JSONArray(value);
                Set<String> set = new HashSet<>();
                for (int i = 0; i < items.length(); i++) set.add(items.getString(i));
                editor.putStringSet(key, set);
                break;
            // Tags other than the ones above, "string" among them, come back as strings.
            default: editor.putString(key, value);
        }
    }
}
