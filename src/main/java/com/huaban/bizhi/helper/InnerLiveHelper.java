/*
 * Manages live wallpapers bundled in assets. initList unpacks them into the inner live folder on
 * first start and turns each entry there into a Pin, filling the shared static list. Every other
 * lookup goes through getPath, which yields a folder only for pins in that list. Thumb and preview
 * files are found by name prefix inside a pin's folder, and res is a subfolder of it.
 */
package com.huaban.bizhi.helper;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class InnerLiveHelper {

    private static final String ASSETS_LIVE_FOLDER = "inner";
    private static final String RES = "res" + File.separator;
    private static final String VIDEO = "video";
    private static final String THUMB = "thumb";

    /**
     * Null until initList runs; isInner treats null as no inner pins.
     */
    private static List<Pin> data;

    public static List<Pin> getList(Context context) {
        return data;
    }

    public static boolean isInner(Pin pin) {
        return data != null && data.contains(pin);
    }

    public static String getThumb(Context context, Pin pin) {
        return filterPath(context, pin, THUMB);
    }

    public static String getPreview(Context context, Pin pin) {
        return filterPath(context, pin, VIDEO);
    }

    public static String getRes(Context context, Pin pin) {
        final String path = getPath(context, pin);
        return path != null ? (path + RES) : null;
    }

    public static void delete(Context context, Pin pin) {
        FileUtil.deleteFile(getPath(context, pin));
        data.remove(pin);
    }

    public static Drawable genInnerDrawable(Context context, Pin pin) {
        final String thumbPath = getThumb(context, pin);
        if (thumbPath != null) {
            try {
                return new BitmapDrawable(null, thumbPath);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Returns the folder path plus the first name starting with filter. For example, folder /x/42/
     * holding thumb.jpg gives /x/42/thumb.jpg. The result is null when the pin is not inner, the
     * folder can't be listed or nothing matches; with several matches, the one picked follows
     * listing order.
     */
    private static String filterPath(Context context, Pin pin, final String filter) {
        String result = null;
        final String path = getPath(context, pin);

        if (path != null) {
            String[] fileNames = new File(path).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(filter);
                }
            });
            if (fileNames != null && fileNames.length > 0) {
                result = path + fileNames[0];
            }
        }
        return result;
    }

    private static String getPath(Context context, Pin pin) {
        if (isInner(pin)) {
            String path = FilePathHelper.genLiveInnerDir(context);
            if (path != null) {
                // The trailing separator lets callers append names directly: inner dir /x and pin
                // id 42 give /x/42/, and getRes then gives /x/42/res/.
                return path + File.separator + pin.getPinid() + File.separator;
            }
        }
        return null;
    }

    public static void initList(Context context) {
        data = new ArrayList<Pin>();

        String path = FilePathHelper.genLiveInnerDir(context);
        if (path != null) {
            // Assets are unpacked only on first start; later runs just rescan what is already on
            // disk.
            if (Constants.isFirstStart) {
                FileUtil.unpackAssets(context, ASSETS_LIVE_FOLDER, path);
            }
            File inner = new File(path);
            if (inner.exists() && inner.isDirectory()) {
                File[] subDirs = inner.listFiles();

                if (subDirs != null) {
                    for (File file : subDirs) {
                        // Each entry of the folder becomes one Pin carrying only its id, which is
                        // the entry name.
                        data.add(new Pin().setPinid(file.getName()));
                    }
                }
            }
        }
    }
}
