/*
 * Holds one installed app's package name, display name, icon and a boolean flag, set by the
 * constructor and changed through setters.
 */
package com.melsavik.flash.on.call.sms.model;

import android.graphics.drawable.Drawable;

public class InstalledAppsData extends Base {

    Drawable appIcon;
    boolean defaultValue;
    String appName;
    String packageName;

    /**
     * The package name comes first and the display name second; both are strings, so swapped
     * arguments still compile.
     */
    public InstalledAppsData(String packageName, String appName, Drawable appIcon, boolean defaultValue) {
        this.packageName = packageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.defaultValue = defaultValue;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
