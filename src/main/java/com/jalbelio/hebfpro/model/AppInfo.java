/*
 * Holds the fields a list of installed apps shows and filters on, set one by one after the object
 * is built. Identity rests on the package name alone, and hash-based collections use that as well.
 */
package com.jalbelio.hebfpro.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app. Two AppInfo objects are equal when their package names are, so list
 * membership finds an app whatever its other fields hold.
 */
public class AppInfo {
    /**
     * Must not change while the object sits in a HashSet or serves as a HashMap key, since
     * hashCode comes from it.
     */
    private String packageName;
    private String label;
    private String versionName;
    private Drawable icon;
    private boolean enabled;
    private boolean isSystemApp;
    private int id;
    private boolean dozeProtected;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSystemApp() {
        return isSystemApp;
    }

    public void setIsSystemApp(boolean isSystemApp) {
        this.isSystemApp = isSystemApp;
    }

    /**
     * True for apps the system keeps on the doze whitelist, which cannot be removed from it.
     */
    public boolean isDozeProtected() {
        return dozeProtected;
    }

    public void setDozeProtected(boolean dozeProtected) {
        this.dozeProtected = dozeProtected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf keeps a null package name from throwing, and two objects with null names
        // compare equal.
        return o instanceof AppInfo && String.valueOf(packageName).equals(String.valueOf(((AppInfo) o).packageName));
    }

    @Override
    public int hashCode() {
        // Matches equals: the same package name always gives the same hash.
        return String.valueOf(packageName).hashCode();
    }
}
