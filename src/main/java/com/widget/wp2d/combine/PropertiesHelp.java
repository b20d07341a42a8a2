/*
 * Loads and writes a java.util.Properties configuration named properties.config. readConfig first
 * looks in a directory from LiveFolder, the system path or the preview path depending on
 * isSystemUse, then falls back to the app's assets, and returns whatever loaded, possibly an empty
 * Properties, with errors swallowed. getValueString strips trailing '#' comments from values, and
 * writeConfig rebuilds a file from the defaults in Config.sList.
 */
package com.widget.wp2d.combine;

import android.content.Context;

import com.widget.wp2d.LiveFolder;
import com.widget.wp2d.base.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class PropertiesHelp {

    public final static String CONFIG_FILE = "properties.config";
    /**
     * Matches optional spaces or tabs, a '#' and the rest of the value, so "10 # ms" becomes "10".
     */
    public final static String STRIP_COMMENT = "[ \t]*\\#.*$";

    public static String getResPath(Context context, boolean isSystemUse) {
        if (isSystemUse) {
            return LiveFolder.getPath(context);
        }
        return LiveFolder.getPreviewPath(context);
    }

    public static Properties readConfig(Context context, boolean isSystemUse) {
        Properties p = new Properties();
        InputStream is = null;
        try {
            String path = getResPath(context, isSystemUse);
            // Only the directory is checked; a missing file inside it makes FileInputStream throw,
            // which is swallowed so the assets are tried next.
            if (path != null && (new File(path)).exists()) {
                is = new FileInputStream (new File(path, CONFIG_FILE));
                MyLog.e("succeed, load config from " + path);
            }
        } catch (Exception e) {
            //ignore it
        }
        if (is == null) {
            try {
                MyLog.e(" load config from assets");
                is = context.getAssets().open(CONFIG_FILE);
            } catch (IOException e) {
            }
        }
        if(is != null) {
            try {
                // Load errors are ignored, and the stream is closed in either case.
                p.load(is);
            } catch (Exception e) {
            } finally{
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }
        return p;
    }

    public static String getValueString(Properties p, String key, String defaultValue) {
        // The default also passes through the comment stripper; a missing key with a null default
        // makes getProperty return null, and replaceAll then throws NullPointerException.
        return p.getProperty(key, defaultValue).replaceAll(STRIP_COMMENT, "");
    }

    /**
     * Writes each Config.sList entry with its default value, replacing any existing file; errors
     * are only printed, and null is returned in every case.
     */
    public static PropertiesHelp writeConfig(String path) {
        Properties p = new Properties();
        for (int i = 0; i < Config.sList.size(); i++) {
           p.put(Config.sList.get(i).key(), Config.sList.get(i).defaultValue());
        }
        try {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
                f.createNewFile();
            } else {
                f.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(f)) {
                p.store(out, "Store at: " + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void dump(Properties properties) {
        Set<Entry<Object, Object>> set = properties.entrySet();
        Iterator<Entry<Object, Object>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Entry<Object, Object> entry = iterator.next();
            // Casts each key and value to String, so a non-String entry throws ClassCastException.
            String print = "key: " + (String) entry.getKey() + " value: " + (String) entry.getValue();
            System.out.println(print);
        }
    }
}
