/*
 * Turns a pin into the app's own live wallpaper. setLiveWallpaper picks a resource folder and
 * passes it to callSetting: the given one for live pins, a generated config folder for still
 * pictures when the force-live preference is on, or the bundled res folder for inner pins.
 * callSetting stores the folder with LiveFolder and broadcasts a reload. It then tries to select
 * CombineWP2DService directly through hidden WallpaperManager API, and opens the system screens
 * when that fails.
 */
package com.huaban.bizhi.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;
import com.widget.wp2d.LiveFolder;
import com.widget.wp2d.combine.CombineWP2DService;

import java.io.File;
import java.lang.reflect.Method;

public class LiveWpHelper {

    private static final String PROPERTIES_CONFIG = "properties.config";

    private static final String DEFAULT_PIC = "mypicture.jpg";
    private static final String[] configs = new String[] {
            "scrolllayer_animation.enable=true",
            "scrolllayer_animation.layers_define=mypicture.jpg, 200",
            "scrolllayer_animatoin.max_offset_step=2" };

    /**
     * Returns false when live wallpapers are unsupported or a non-live pin arrives without
     * force-live, so the caller can fall back to a still wallpaper; otherwise it returns true once
     * callSetting has been called.
     */
    public static boolean setLiveWallpaper(Activity act, String resFolder, Pin pin) {
        boolean result = false;
        if (isLiveSupported(act)) {
            String path = resFolder;
            if (!PinHelper.isLive(pin)) {
                if (!PreferenceHelper.isForceLive()) {
                    return result;
                }
                path = genConfigFile(act, path);
            }

            // Inner pins override the earlier path with their unpacked res folder.
            if (InnerLiveHelper.isInner(pin)) {
                path = InnerLiveHelper.getRes(act, pin);
            }
            callSetting(act, path);
            result = true;
        }
        return result;
    }

    private static boolean isLiveSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
    }

    // Writes the config file into the download dir and returns that dir
    private static String genConfigFile(Context context, String picFile) {
        String configDir;
        String downloadDir = FilePathHelper.genDownloadDir(context);
        // downloadDir is joined directly with the config name, so it is expected to end with a
        // separator.
        if (downloadDir == null || picFile == null) {
            configDir = null;
        } else {
            configDir = downloadDir;
            try {
                // without its config the dir is no wallpaper: null, as when there is no dir
                if (!FileUtil.writeFile(downloadDir + PROPERTIES_CONFIG, makeConfig(picFile), false)) {
                    configDir = null;
                }
            } catch (Exception e) {
            }
        }
        return configDir;
    }

    /**
     * Builds three lines joined by newlines with no trailing one, swapping the default picture
     * name for the file name of picFile: /sd/dl/a.jpg gives layers_define=a.jpg, 200. A path with
     * no separator is used whole, since lastIndexOf returns -1 and the substring starts at 0.
     */
    private static String makeConfig(String picFile) {
        StringBuilder sb = new StringBuilder(configs[0]);
        sb.append("\n")
                .append(configs[1].replace(DEFAULT_PIC,
                        picFile.substring(picFile.lastIndexOf(File.separator) + 1)));
        sb.append("\n").append(configs[2]);
        return sb.toString();
    }

    public static void callSetting(Activity act, String structPath) {
        // A null path, as from a failed config write, does nothing at all.
        if (structPath != null) {
            LiveFolder.setPath(act, structPath);
            
            // 通知动态壁纸重新读取属性，重绘图层结构
            act.sendBroadcast(new Intent("com.widget.wp2d.base.RELOAD_LIVE"));
            //直接设置
            if(setDirectly(act)){
                ToastUtil.show(new ToastUtil.ToastParams(act.getString(R.string.use_wallpaper_succeed)));
            }
            else{
                //跳转到设置页面
                jumpToSettingActivity(act);
            }
        }
    }

    /**
     * Opens the live wallpaper preview for CombineWP2DService. If starting it throws, for example
     * because no activity handles that action, it falls back to the general live wallpaper
     * chooser. If that also throws, it shows a long toast pointing the user to the system list.
     */
    @SuppressLint("InlinedApi")
    private static void jumpToSettingActivity(Context context) {
        boolean succeed = true;
        try {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(
                    context, CombineWP2DService.class));
            context.startActivity(intent);
        } catch (Exception e) {
            succeed = false;
        }
        if (!succeed) {
            try {
                Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "请前往系统动态壁纸选择", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Selects CombineWP2DService through the hidden IWallpaperManager.setWallpaperComponent by
     * reflection. Any Throwable, such as a missing method or a refused call, is printed and
     * reported as false, so callSetting opens the settings screen instead.
     */
    private static boolean setDirectly(Context context) {
        boolean succeed = true;
        try {
            // Reflection for the IWallpaperManager service
            Method getIWallpaperManager = WallpaperManager.class
                    .getMethod("getIWallpaperManager");
            getIWallpaperManager.setAccessible(true);
            Object oiwm = getIWallpaperManager.invoke(
                    WallpaperManager.getInstance(context));

            Method setWallpaperComponent = Class
                    .forName("android.app.IWallpaperManager").getMethod(
                            "setWallpaperComponent",
                            ComponentName.class);
            setWallpaperComponent.setAccessible(true);
            setWallpaperComponent.invoke(oiwm, new ComponentName(context,
                    CombineWP2DService.class));
        } catch (Throwable t) {
            t.printStackTrace();
            succeed = false;
        }
        return succeed;
    }
}
