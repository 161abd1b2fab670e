/*
 * Wraps Settings.System writes for one Context. A denied write becomes a logged warning and a
 * false result instead of an exception.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Writes Settings.System values. Each write returns false when the app may not modify system
 * settings.
 */
public class SettingsWriter {
    private final Context context;

    public SettingsWriter(Context context) {
        this.context = context;
    }

    public boolean setBrightness(int brightness) {
        // The value is passed on unchecked.
        return putInt(Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public boolean putInt(String key, int value) {
        try {
            // On success this returns putInt's own result. A SecurityException comes when the app
            // may not write system settings.
            return Settings.System.putInt(context.getContentResolver(), key, value);
        } catch (SecurityException e) {
            Logger.logWarning("Not allowed to write system setting " + key, context);
            return false;
        }
    }
}
