/*
 * Switches the root game boost on or off. Turning on sets the property, drops caches, kills
 * background processes and posts notification 2, whose button also carries 2. Turning off only
 * resets the property and cancels the notification.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;

import com.jalbelio.hebfpro.R;

/**
 * The root game boost: the property "hebf.gb_enabled" holds its state, and turning it on frees
 * memory and kills the background apps.
 */
public final class GameBoostEnabler {
    private GameBoostEnabler() {
    }

    public static void toggle(boolean on, Context context) {
        // Each runAsync is a separate call, and the method returns before any of them finishes.
        ShellUtils.runAsync("setprop hebf.gb_enabled " + (on ? 1 : 0));
        if (on) {
            BatteryOptimizer.freeMemory();
            ShellUtils.runAsync("am kill-all");
            Notifications.post(context, 2, R.drawable.ic_whatshot, "Game Booster",
                    context.getString(R.string.game_on), true, context.getString(R.string.disable), 2);
        } else {
            Notifications.cancel(context, 2);
        }
    }
}
