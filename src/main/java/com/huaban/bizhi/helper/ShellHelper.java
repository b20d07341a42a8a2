/*
 * Ensures a shell folder exists, unpacking it from assets when allowed, and keeps the shelled
 * preference equal to whether the folder is there; isShell runs the same check, including any
 * unpacking.
 */
package com.huaban.bizhi.helper;

import android.content.Context;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.util.FileUtil;

import java.io.File;

public class ShellHelper {

    private static final String ASSETS_SHELL_FOLDER = "shell";

    public static boolean isShell(Context context) {
        return init(context) != null;
    }
    
    public static String init(Context context) {
        String path = FilePathHelper.genShellDir(context);
        if (path == null) {
            path = null;
        } else if (!shellExists(path)) {
            // Unpacks on first start, or later when the preference says a shell existed but the
            // folder is gone, so a deleted folder is restored.
            if (Constants.isFirstStart || PreferenceHelper.isShelled()){
                FileUtil.unpackAssets(context, ASSETS_SHELL_FOLDER, path);
            }
            if (shellExists(path)) {
                PreferenceHelper.setShelled(true);
            } else {
                PreferenceHelper.setShelled(false);
                path = null;
            }
        }
        return path;
    }
    
    private static boolean shellExists(String path) {
        File shelled = new File(path);
        return shelled.exists() && shelled.isDirectory();
    }
}
