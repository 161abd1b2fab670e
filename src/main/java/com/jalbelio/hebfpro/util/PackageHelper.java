/*
 * Builds lists of installed apps, either as plain package-name strings from PackageManager or as
 * AppInfo records parsed from root shell "pm list packages" output. queryPackages runs the chosen
 * listing and fills each AppInfo with icon, label and version from PackageManager, then sets the
 * enabled and system flags by checking membership in the disabled and system lists, which are
 * built the same way. Failed lookups fall back to a default icon, an "unknown" label or an empty
 * version instead of throwing.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.jalbelio.hebfpro.model.AppInfo;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class PackageHelper {

    private Context context;
    private PackageManager packageManager;

    public PackageHelper(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    /**
     * The type is passed straight into the pm command: "-3" gives third-party apps, "" gives all.
     * Each call runs three shell listings and does icon, label and version lookups for every
     * system and disabled package as well as for the listed ones.
     */
    private List<AppInfo> queryPackages(String type) {
        List<AppInfo> packages = new ArrayList<>();
        List<AppInfo> disabledAppsLabels = getDisabledApps();
        List<AppInfo> systemApps = getSystemApps();
        // cut -c 9- drops the first eight characters of each line, the "package:" prefix pm
        // prints, leaving the package name.
        String output = ShellUtils.exec("pm list packages -l " + type + " | busybox cut -c 9-");

        BufferedReader reader = new BufferedReader(new StringReader(output));
        String packageName;

        try {
            while ((packageName = reader.readLine()) != null) {
                // Blank lines in the shell output are skipped.
                if (!packageName.equals("")) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setPackageName(packageName);
                    appInfo.setIcon(getAppIcon(packageName));
                    appInfo.setLabel(getAppLabel(packageName));
                    appInfo.setVersionName(getVersionName(packageName));
                    // Both flags rely on List.contains, so they follow AppInfo's equals; an app
                    // counts as enabled unless an equal entry is in the disabled list.
                    appInfo.setEnabled(!disabledAppsLabels.contains(appInfo));
                    appInfo.setIsSystemApp(systemApps.contains(appInfo));

                    packages.add(appInfo);
                }
            }

        } catch (Exception e) {
            AppInfo appInfo = new AppInfo();
            appInfo.setLabel("App name not found");
            appInfo.setPackageName("error");
            packages.add(0, appInfo);
        }

        return packages;
    }

    public Drawable getAppIcon(String pkgName) {
        try {
            return packageManager.getApplicationIcon(pkgName);
        } catch (Exception e) {
            Logger.logException(e, context);
        }
        // Reached only after a failed lookup, which is logged; callers get the platform's default
        // app icon instead of an exception.
        return ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
    }

    /**
     * Package names of every installed app.
     */
    public List<String> getInstalledPackages() {
        List<String> packages = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }

    public List<String> getLauncherPackages() {
        List<String> launcherPackages = new ArrayList<>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Apps that have a launcher activity
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
        // One entry per resolved launcher activity, so a package with several launcher activities
        // appears several times.
        for (ResolveInfo resolveInfo : resolveInfos) {
            launcherPackages.add(resolveInfo.activityInfo.applicationInfo.packageName);
        }

        return launcherPackages;
    }

    public String getAppLabel(String pkgName) {
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(pkgName, 0);
            if (ai != null) {
                // The cast assumes the label is a String; if it is not, the ClassCastException is
                // caught and "unknown" is returned, as for a missing package.
                return (String) packageManager.getApplicationLabel(ai);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    public List<AppInfo> getThirdPartyApps() {
        return queryPackages("-3");
    }

    public String getVersionName(String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Empty string when the package is not installed.
        return "";
    }

    public List<AppInfo> getDisabledApps() {
        List<AppInfo> packages = new ArrayList<>();
        String output = ShellUtils.exec("pm list packages -l -d | busybox cut -c 9-");
        BufferedReader reader = new BufferedReader(new StringReader(output));
        String packageName;

        try {
            while ((packageName = reader.readLine()) != null) {
                if (!packageName.equals("")) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setPackageName(packageName);
                    appInfo.setIcon(getAppIcon(packageName));
                    appInfo.setLabel(getAppLabel(packageName));
                    appInfo.setVersionName(getVersionName(packageName));
                    // Every entry here is disabled, since the -d listing only returns disabled
                    // packages.
                    appInfo.setEnabled(false);

                    packages.add(appInfo);
                }
            }

        } catch (Exception e) {
            AppInfo appInfo = new AppInfo();
            appInfo.setLabel("App name not found");
            appInfo.setPackageName("error");
            packages.add(0, appInfo);
        }

        return packages;
    }

    /**
     * "-s" lists every system package, enabled or disabled.
     */
    public List<AppInfo> getSystemApps() {
        List<AppInfo> packages = new ArrayList<>();
        String output = ShellUtils.exec("pm list packages -l -s | busybox cut -c 9-");
        BufferedReader reader = new BufferedReader(new StringReader(output));
        String packageName;

        try {
            while ((packageName = reader.readLine()) != null) {
                if (!packageName.equals("")) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setPackageName(packageName);
                    appInfo.setIcon(getAppIcon(packageName));
                    appInfo.setLabel(getAppLabel(packageName));
                    appInfo.setVersionName(getVersionName(packageName));
                    // Enabled is set true even for disabled system apps; queryPackages takes the
                    // enabled state from the disabled list instead.
                    appInfo.setEnabled(true);
                    appInfo.setIsSystemApp(true);

                    packages.add(appInfo);
                }
            }

        } catch (Exception e) {
            AppInfo appInfo = new AppInfo();
            appInfo.setLabel("App name not found");
            appInfo.setPackageName("error");
            packages.add(0, appInfo);
        }

        return packages;
    }

    public List<AppInfo> getAllApps() {
        return queryPackages("");
    }
}
