/*
 * Holds one app's display label, package name and icon in mutable fields; the no-argument
 * constructor leaves all three null for the setters to fill.
 */
package com.huaban.bizhi.util;

import android.graphics.drawable.Drawable;

public class InstalledApp {
    private String _appName;
    private String _packageName;
    /**
     * PackageUtil.getInstalledApps stores null here.
     */
    private Drawable _drawable;

    public InstalledApp() {
        super();
    }

    public InstalledApp(String appName, String packageName, Drawable drawable) {
        super();
        _appName = appName;
        _packageName = packageName;
        _drawable = drawable;
    }

    public String getAppName() {
        return _appName;
    }

    public void setAppName(String appName) {
        _appName = appName;
    }

    public String getPackageName() {
        return _packageName;
    }

    public void setPackageName(String packageName) {
        _packageName = packageName;
    }

    public Drawable getDrawable() {
        return _drawable;
    }

    public void setDrawable(Drawable drawable) {
        _drawable = drawable;
    }

    @Override
    public String toString() {
        // The icon is left out of the text.
        return "appName=" + _appName + ",packageName=" + _packageName;
    }
}
