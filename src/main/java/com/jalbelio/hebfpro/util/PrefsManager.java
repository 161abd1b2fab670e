/*
 * Wraps the private "Application" SharedPreferences file with typed put and get calls. Each put
 * goes through one shared editor and is applied at once, asynchronously, except putStringSet,
 * which commits synchronously. getInt and getLong also read a value stored under the other integer
 * type.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefsManager  {

    private static PrefsManager instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences("Application", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Each call builds a new manager while instance is null; every such manager has its own editor
     * over the same preferences file.
     */
    public static PrefsManager getInstance(Context context) {
        if (instance == null) {
            return new PrefsManager(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public void remove(String key) {
        editor.remove(key).apply();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        editor.putStringSet(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        try {
            // Reads the key as a long first, with Long.MIN_VALUE as the absent sentinel; a value
            // stored as int makes getLong throw ClassCastException, which the catch turns into an
            // int read.
            Long prov = prefs.getLong(key, Long.MIN_VALUE);
            if (prov instanceof Long && prov == Long.MIN_VALUE) {
                return prefs.getInt(key, defValue);
            } else if (prov instanceof Long) {
                // A stored long is narrowed to its low 32 bits: 5000000000L comes back as
                // 705032704.
                return (int) ((long) prov);
            } else if ((Object) prov instanceof Integer) {
                return (Integer) (Object) prov;
            } else {
                return defValue;
            }
        } catch (Exception e) {
            return prefs.getInt(key, defValue);
        }
    }

    public long getLong(String key, long defValue) {
        try {
            // Mirror of getInt: an int value is widened to long, and a value stored as long makes
            // getInt throw, so the catch reads it as a long.
            Integer prov = prefs.getInt(key, Integer.MIN_VALUE);
            if (prov instanceof Integer && prov == Integer.MIN_VALUE) {
                return prefs.getLong(key, defValue);
            } else if (prov instanceof Integer) {
                return (int) prov;
            } else if ((Object) prov instanceof Long) {
                return (Long) (Object) prov;
            } else {
                return defValue;
            }
        } catch (Exception e) {
            return prefs.getLong(key, defValue);
        }
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
}
