/*
 * Reads icons and the list of installed apps from the PackageManager of the given Context. Each
 * icon lookup prints the stack trace of a NameNotFoundException and returns null instead of
 * throwing, so callers must accept a missing icon. getInstalledApps wraps each non-system package
 * in an InstalledApp with its label and package name but no icon.
 */
package com.huaban.bizhi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {

    /**
     * 通过手机包名 获取图标
     */
    public static Drawable getIconFromPackage(Context context, String packageName) {
        Drawable ico = null;
        try {
            ico = context.getPackageManager().getApplicationIcon(packageName);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            // The second attempt loads the icon from the package's ApplicationInfo; if the package
            // is still not found, the result is null.
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = null;
                info = pm.getPackageInfo(packageName, 0);
                ico = info.applicationInfo.loadIcon(pm);
            } catch (NameNotFoundException e1) {
                e1.printStackTrace();
                ico = null;
            }
        }
        return ico;
    }

    /**
     * 通过intent返回图标
     */
    public static Drawable getIconFromIntent(Context context, Intent intent) {
        Drawable ico = null;
        try {
            ico = context.getPackageManager().getActivityIcon(intent);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return ico;
    }

    /**
     * 获取手机上的所有 app包名，图标 ，Drawable
     */
    public static List<InstalledApp> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        List<InstalledApp> appList = new ArrayList<InstalledApp>();

        for (PackageInfo pack : packages) {
            // Drops packages flagged as system apps, including updated system apps, which keep
            // FLAG_SYSTEM; labels are resolved now, while icons stay null.
            if ((pack.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                appList.add(new InstalledApp(pack.applicationInfo.loadLabel(pm).toString(), pack.packageName, null));
            }
        }
        return appList;
    }
}
