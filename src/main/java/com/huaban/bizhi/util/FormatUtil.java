/*
 * Formats byte counts as K or M strings, converts dip and sp values to pixels with the system
 * display metrics, and parses URIs and colours, returning null or a fallback on malformed input.
 */
package com.huaban.bizhi.util;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;

public class FormatUtil {
    /**
     * 根据byte 的大小来格式化字符串，K,M
     *
     * @param size byte的大小
     * @return 字符串形式的值
     */
    @SuppressLint("DefaultLocale")
    public static String getSizeString(int size) {
        DecimalFormat df;
        // Sizes under 1 MiB become whole KiB, truncated by the shift, so 1536 gives "1K"; larger
        // sizes get at most one decimal, so 1572864 gives "1.5M" and 10485760 gives "10M".
        float f = (float) size / (1024 * 1024);
        String value = "";
        if (f < 1.0) {
            value = String.format("%dK", size >> 10);
        } else {
            df = new DecimalFormat("##.#");
            value = df.format(f) + "M";
        }
        return value;
    }

    public static int pixOfDip(float dipValue) {
        // Rounds density times dips, so at density 2.0, 12.5 dip gives 25 px.
        return Math.round(getDisplayMetrics().density * dipValue);
    }

    public static int pixOfSp(float spValue) {
        // scaledDensity also carries the user's font-size setting, so sp results grow with larger
        // system text.
        return Math.round(getDisplayMetrics().scaledDensity * spValue);
    }

    private static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static URI parseUri(String srcUri) {
        URI uri = null;
        try {
            uri = new URI(srcUri);
        } catch (URISyntaxException e) {
        }
        return uri;
    }

    /**
     * Parses a colour such as "#ff8800" or "#80ff8800"; null or a malformed string gives the
     * fallback.
     */
    public static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
