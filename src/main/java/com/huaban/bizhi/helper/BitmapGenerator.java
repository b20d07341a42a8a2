package com.huaban.bizhi.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.idiom.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between plain bitmaps, drawables, encoded bytes and CompositeBitmaps.
 */
public class BitmapGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(BitmapGenerator.class);

    /**
     * Draws the composite bitmap scaled by the given factor into a new bitmap. Null in, or a
     * scaled size of zero, gives null.
     */
    public static Bitmap genBitmapFrom(final CompositeBitmap composite, final float scale) {
        if (composite == null) {
            return null;
        }
        final int w = (int) (composite.getWidth() * scale);
        final int h = (int) (composite.getHeight() * scale);
        if (w <= 0 || h <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        composite.draw(canvas, 0, 0, null);
        return bitmap;
    }

    /**
     * Decodes encoded image bytes. Null data or a failed decode gives null.
     */
    public static CompositeBitmap genCompositeBitmap(final byte[] data) {
        CompositeBitmap bitmap = null;
        if (data != null) {
            try {
                bitmap = CompositeBitmap.decodeFrom(new ByteArrayInputStream(data), Bitmap.Config.ARGB_4444, null);
            } catch (final Throwable e) {
                LOG.warn("exception when genCompositeBitmap from bytes, detail:{}",
                        ExceptionUtils.exception2detail(e));
            }
        }
        return bitmap;
    }

    /**
     * Renders the drawable at its intrinsic size (48 pixels a side when it has none). A null
     * drawable gives null.
     */
    public static CompositeBitmap genCompositeBitmap(final Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        final int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
        final int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return genCompositeBitmap(out.toByteArray());
    }
}
