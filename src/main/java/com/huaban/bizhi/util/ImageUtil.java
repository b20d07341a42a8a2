package com.huaban.bizhi.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap effects.
 */
public class ImageUtil {

    /**
     * Returns a blurred copy of the bitmap: three passes of a box blur of the given radius, each
     * run across the rows and then down the columns. The source bitmap is left as it is.
     */
    public static Bitmap blur(final Context context, final Bitmap src, final int radius) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        final int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        final int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, radius, 1, w);
            boxBlur(tmp, pixels, h, w, radius, w, 1);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blurs lines of length len; a line starts every lineStep pixels and its pixels are step
     * apart.
     */
    private static void boxBlur(final int[] in, final int[] out, final int len, final int lines,
            final int r, final int step, final int lineStep) {
        final int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            final int base = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                final int p = in[base + clamp(i, len) * step];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                final int add = in[base + clamp(i + r + 1, len) * step];
                final int sub = in[base + clamp(i - r, len) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(final int i, final int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
