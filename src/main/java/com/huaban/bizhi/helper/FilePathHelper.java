/*
 * Builds absolute paths for the app's cache, temp, download, shell and live-wallpaper folders and
 * record files. Each path is one root joined to fixed segments. The root is chosen once from
 * Constants.rootDir, either the app's internal files directory or a per-package folder on external
 * storage, and then cached for every later call. Folder segments end in a separator and file names
 * do not, so a folder path can have a name appended directly.
 */
package com.huaban.bizhi.helper;

import android.content.Context;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.util.ESDUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePathHelper {

    private static final Logger LOG = LoggerFactory.getLogger(FilePathHelper.class.getCanonicalName());

    private static final String DIR_ORG = "huaban";

    private static final String DIR_TEMP = "temp" + File.separator;

    private static final String DIR_BLOB = "blob" + File.separator;

    private static final String DIR_META = "meta" + File.separator;

    private static final String DIR_SPRES = "spresh" + File.separator;

    private static final String DIR_DOWNLOAD = "download" + File.separator;

    private static final String DIR_CACHE = "cache" + File.separator;

    private static final String DIR_IMAGE = "image" + File.separator;

    private static final String DIR_SIGNAL = "signal" + File.separator;

    private static final String DIR_SHELL = "shell" + File.separator;

    private static final String DIR_LIVE_INNER = "inner" + File.separator;

    private static final String DIR_LIVE_PREVIEW = "livepreview" + File.separator;

    private static final String FILE_DOWN_REC = "downloadrecord.data";

    private static final String FILE_LIKE_REC = "likerecord.data";

    private static final String FILE_SPRES_REC = "spreshrecord.data";

    /**
     * Cached on the first genPath call and never recomputed, so a change to Constants.rootDir
     * after that has no effect.
     */
    private static String rootPath;

    public static String genCacheDir(final Context context) {
        return genPath(context, DIR_CACHE);
    }

    public static String genImageCacheDir(final Context context) {
        return genPath(context, DIR_CACHE, DIR_IMAGE);
    }

    public static String genSignalCacheDir(final Context context) {
        return genPath(context, DIR_CACHE, DIR_SIGNAL);
    }

    public static String genSignalCachePath(final Context context, final String signal) {
        // Dashes in the signal name become underscores: "a-b" maps to root + "cache/signal/a_b".
        return genPath(context, DIR_CACHE, DIR_SIGNAL, signal.replace('-', '_'));
    }

    public static String genRepoTempDir(final Context context) {
        return genPath(context, DIR_TEMP);
    }

    public static String genRepoMetaDir(final Context context) {
        return genPath(context, DIR_TEMP, DIR_META);
    }

    public static String genRepoBlobDir(final Context context) {
        return genPath(context, DIR_TEMP, DIR_BLOB);
    }

    public static String genDownloadDir(final Context context) {
        return genPath(context, DIR_DOWNLOAD);
    }

    /**
     * The unpacked default live package, used as a live wallpaper folder, so it ends in a separator.
     */
    public static String genShellDir(final Context context) {
        return genPath(context, DIR_SHELL);
    }

    /**
     * Holds one folder per built-in live package, named by its pin id.
     */
    public static String genLiveInnerDir(final Context context) {
        return genPath(context, DIR_LIVE_INNER);
    }

    /**
     * Holds the downloaded preview videos of live pins, one file per pin id.
     */
    public static String genLivePreviewDir(final Context context) {
        return genPath(context, DIR_LIVE_PREVIEW);
    }

    public static String getLivePreviewFile(final Context context, final String pinid) {
        return genPath(context, DIR_LIVE_PREVIEW, pinid);
    }

    public static String getDownRecFile(Context c) {
        return genPath(c, DIR_DOWNLOAD, FILE_DOWN_REC);
    }

    public static String getLikeRecFile(Context c) {
        return genPath(c, DIR_TEMP, FILE_LIKE_REC);
    }

    public static String getSpreshRecFile(Context c) {
        return genPath(c, DIR_TEMP, FILE_SPRES_REC);
    }

    public static String genSpreshDir(Context c) {
        return genPath(c, DIR_TEMP, DIR_SPRES);
    }

    /**
     * Concatenates the root and the segments with no separators added, so each folder constant
     * carries its own trailing one. Example: (DIR_CACHE, DIR_IMAGE) gives root + "cache/image/".
     */
    private static String genPath(final Context context, final String... paths) {
        if (rootPath == null) {
            rootPath = getRootPath(context);
        }
        LOG.debug("root path=" + rootPath);

        // With no SD card the cached root is empty, so every gen and get method returns null from
        // then on.
        if (rootPath.isEmpty()) {
            return null;
        }

        final StringBuilder sb = new StringBuilder(rootPath);
        if (null != paths && paths.length > 0) {
            for (String path : paths) {
                sb.append(path);
            }
        }

        return sb.toString();
    }

    private static String getRootPath(final Context context) {
        // Only DIR_PHONE selects internal storage; any other value goes to external storage.
        switch (Constants.rootDir) {
        case Constants.DIR_PHONE:
            return getPhonePath(context);
        default:
            return getSdcardPath(context);
        }
    }

    private static String getSdcardPath(Context context) {
        final File sdcardDir = ESDUtil.getExtSDcardDirectory();
        if (sdcardDir == null) {
            LOG.warn("has no SD card!");
            // An empty root is returned instead of null, so genPath caches it and does not look
            // again.
            return new String();
        }
        // Result has the form <sd>/huaban/<package name>/ and ends in a separator.
        return new StringBuilder(sdcardDir.getAbsolutePath()).append(File.separator).append(DIR_ORG).append(File.separator)
                .append(context.getPackageName()).append(File.separator).toString();
    }

    private static String getPhonePath(Context context) {
        // The app's internal files directory plus a trailing separator.
        return new StringBuilder(ESDUtil.getFilesDirectory(context).getAbsolutePath()).append(File.separator).toString();
    }
}
