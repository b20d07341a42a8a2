/*
 * Locates the app-private files and cache directories and the external storage root; the lookups
 * that catch exceptions return null rather than throwing.
 */
package com.huaban.bizhi.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 获取外部存储卡和内部存储空间
 *
 */
public abstract class ESDUtil {
    public static File getFilesDirectory(Context context, String path) {
        // Resolves path under the app's private files directory and, if it is absent, creates it
        // and its parents as a directory; the result of mkdirs is ignored.
        File localFiles = context.getFileStreamPath(path);
        if (!localFiles.exists())
            localFiles.mkdirs();
        return localFiles;
    }

    public static File getFilesDirectory(Context context) {
        try {
            return context.getFilesDir();
        } catch (Exception e) {
        }
        return null;
    }

    public static File getExtSDcardDirectory() {
        try {
            // A read-only mount counts as unavailable and gives null.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return Environment.getExternalStorageDirectory();
        } catch (Exception e) {

        }
        return null;
    }

    public static File getCacheDirectory(Context context) {
        try {
            return context.getCacheDir();
        } catch (Exception e) {

        }
        return null;
    }
}
