/*
 * Gathers device facts into a DeviceInfo through chained setters: SDK level, screen size and
 * density, brand, model, RAM and data-storage size in megabytes, and the desired wallpaper size.
 * Most readers catch failures and return a default instead, such as an empty string, 0, or the
 * EMPTY constant for telephony ids. Sizes use 1 MB = 1024 × 1024 bytes.
 */
package com.huaban.bizhi.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.huaban.bizhi.DeviceInfo;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DeviceHelper {

    @SuppressLint("DefaultLocale")
    private static final String EMPTY = "123456789ABCDEF";

    /**
     * Brand and model are cut to this many characters before being upper-cased.
     */
    private static final int MAX_LEN = 32;

    public static DeviceInfo readDeviceInfo(Context context) {
        final DeviceInfo device = new DeviceInfo();
        final DisplayMetrics display = ScreenUtil.getDisplayMetrics(context);
        device.setSdkVersion(Build.VERSION.SDK_INT).setWidth(display.widthPixels)
                .setHeight(display.heightPixels)
                .setDensityDpi(display.densityDpi).setBrand(getBrand())
                .setModel(getModel())
                .setRamSize(getRamSize(context))
                .setRomSize(getRomSize(context))
                .setDesiredWidth(SystemUtil.getDesiredWallpaperWidth(context))
                .setDesiredHeight(SystemUtil.getDesiredWallpaperHeight(context));
        return device;
    }

    @SuppressLint("DefaultLocale")
    public static String getBrand() {
        try {
            // Keeps the first 32 characters, then upper-cases them; a null BRAND throws inside the
            // try and gives "".
            return (Build.BRAND.length() > MAX_LEN ? Build.BRAND
                    .substring(0, MAX_LEN) : Build.BRAND).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("DefaultLocale")
    public static String getModel() {
        try {
            return (Build.MODEL.length() > MAX_LEN ? Build.MODEL
                    .substring(0, MAX_LEN) : Build.MODEL).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 获取 IMSI
    private static String getIMSI(Context context) {
        // getSubscriberId can throw, for example a SecurityException when phone-state permission
        // is missing; the exception is printed and the fallback is used.
        String IMSI = null;
        try {
            IMSI = getTelephonyManager(context).getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == IMSI || IMSI.isEmpty()) {
            IMSI = EMPTY;
        }
        return IMSI;
    }

    // 获取手机唯一识别码
    private static String getIMEI(Context context) {
        String deviceId = null;
        try {
            // getDeviceId has the same failure handling as getSubscriberId in getIMSI.
            deviceId = getTelephonyManager(context).getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == deviceId || deviceId.isEmpty()) {
            deviceId = EMPTY;
        }
        return deviceId;
    }

    // 1M = 1024K = 1024*1024B
    public static int getRamSize(final Context context) {
        BufferedReader reader = null;
        try {
            final FileReader fr = new FileReader("/proc/meminfo");
            reader = new BufferedReader(fr);
            // The first line of /proc/meminfo is MemTotal in kB; its second whitespace-separated
            // field divided by 1024 gives MB, so "MemTotal: 2048000 kB" yields 2000.
            return Integer.valueOf(reader.readLine().split("\\s+")[1]) / 1024;
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }

        }
        return 0;
    }

    //GetRomCapacity
    public static int getRomSize(final Context context) {
        int result = 0;
        try {
            final File dataDirectory = Environment.getDataDirectory();
            final StatFs stFs = new StatFs(dataDirectory.getPath());
            final long blockSize = stFs.getBlockSize();
            final long totalBlocks = stFs.getBlockCount();
            // The product is computed in long before the cast. Example: 4096-byte blocks ×
            // 1,000,000 blocks = 4,096,000,000 bytes → 3906 MB.
            result = (int) ((blockSize * totalBlocks) / 1024 / 1024);
        } catch (final Exception e) {
        }
        return result;
    }

    public static boolean isHoneycombEnable() {
        // True on API level 11 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
