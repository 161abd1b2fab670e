/*
 * Holds fixed file locations and preset values in static nested holders. Only hebfDir is stored.
 * The other members compute their result on each call, and the path getters resolve names under
 * the app's own external files directory.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AppConstants {
    public static class MemoryInfo {
        public static String getLowMemoryMinFree() {
            // The second argument is the comma-separated fallback handed to ShellUtils along with
            // the kernel minfree path.
            return ShellUtils.readFileOrDefault(new File("/sys/module/lowmemorykiller/parameters/minfree"), "0,0,0,0,0,0");
        }
    }

    public static class AppPaths {
        /**
         * Resolved once, when the class loads, against the primary external storage root.
         */
        public static final File hebfDir = new File(Environment.getExternalStorageDirectory(), "HEBF");
        public static File getTempFile(Context context) {
            return new File(context.getExternalFilesDir(null), "temp");
        }
        public static File getFstrimLogFile(Context context) {
            return new File(context.getExternalFilesDir(null), "fstrim.log");
        }
        public static File getAppLogFile(Context context) {
            return new File(context.getExternalFilesDir(null), "app.log");
        }

        /**
         * Builds a new map on every call with the same fixed values: promo off, empty price,
         * version code 29.
         */
        public static Map<String, Object> getPromoInfo(Context context) {
            final Map<String, Object> map = new HashMap<>();
            map.put("promo_on", false);
            map.put("promo_price", "");
            map.put("version_code", 29);
            return map;
        }
    }
}
