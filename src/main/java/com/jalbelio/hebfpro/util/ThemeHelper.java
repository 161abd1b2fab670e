/*
 * Maps the "theme" preference to one of the app's styles and applies it to the given activity.
 */
package com.jalbelio.hebfpro.util;

import android.app.Activity;

import com.jalbelio.hebfpro.R;

/**
 * Sets the theme chosen in the "theme" preference; call before setContentView.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static void applyTheme(Activity activity) {
        // Any value not listed, including the default "light", gets AppTheme. setTheme only
        // affects views inflated after it, which is why it must come before setContentView.
        switch (AppPreferences.getInstance(activity).getString("theme", "light")) {
            case "white":
                activity.setTheme(R.style.AppTheme_White);
                break;
            case "darkness":
                activity.setTheme(R.style.AppTheme_Darkness);
                break;
            case "amoled":
                activity.setTheme(R.style.AppTheme_Amoled);
                break;
            case "green":
                activity.setTheme(R.style.AppTheme_Green);
                break;
            case "dark_green":
                activity.setTheme(R.style.AppTheme_DarkGreen);
                break;
            default:
                activity.setTheme(R.style.AppTheme);
                break;
        }
    }
}
