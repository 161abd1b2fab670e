/*
 * Wraps the default SharedPreferences with one-call getters and setters. Each setter opens and
 * applies its own editor, so settings written in a row are separate writes. Callers that need one
 * batched change use getPreferences and edit it directly.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * The app's default shared preferences, a second store beside PrefsManager's "Application" file.
 */
public class AppPreferences {
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds a new wrapper on every call. The SharedPreferences object underneath is shared within
     * the process, so all wrappers see each other's writes.
     */
    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public void putString(String key, String value) {
        // apply changes memory at once and writes to disk later, so a process that dies right away
        // may lose the change.
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValues) {
        // The returned set must not be changed in place; callers copy it first, as
        // unlockAchievement does.
        return prefs.getStringSet(key, defValues);
    }
}
