/*
 * Reads and sets the system wallpaper and builds bitmaps sized to the wallpaper dimensions that
 * WallpaperManager reports, which are queried afresh on each call. The builders either centre the
 * image on black, one of them also tiling it sideways, or scale it to the desired height and tile
 * copies sideways to fill the width. The deprecated setSystemWallpaper path shows a toast and runs
 * WallpaperRunner on a new thread to resize and apply the bitmap. A main-thread Handler then
 * toasts the outcome.
 */
package com.huaban.bizhi.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huaban.wallpaper.R;

import java.io.IOException;

import org.brasatra.android.bitmap.CompositeBitmap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtil {

    /**
     * Fits _bitmap to the wallpaper size, applies it, and posts a Boolean result to _handler; with
     * no handler set, the result is dropped.
     */
    @Deprecated
    static class WallpaperRunner implements Runnable {

        public WallpaperRunner(Context context, String path) {
            this._context = context;
        }

        public WallpaperRunner setHandler(Handler h) {
            this._handler = h;
            return this;
        }

        public WallpaperRunner(Context context, Bitmap bitmap) {
            this._bitmap = bitmap;
            this._context = context;
        }

        @Override
        public void run() {
            Bitmap wallpaper = this._bitmap;
            if (null != wallpaper) {
                wallpaper = enlargeHeightAndRepeatWidth(_context, wallpaper);
                try {
                    WallpaperManager.getInstance(_context).setBitmap(wallpaper);
                    this.sendMessage(true);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached on a null bitmap or an IOException from setBitmap; both report false.
            this.sendMessage(false);
        }

        private void sendMessage(boolean isSucceed) {
            if (null != this._handler) {
                Message msg = this._handler.obtainMessage();
                msg.obj = isSucceed;
                this._handler.sendMessage(msg);
            }
        }

        Handler _handler;
        Bitmap _bitmap;
        Context _context;
    }

    public static int getSdkVer() {
        return Build.VERSION.SDK_INT;
    }

    public static Bitmap getSystemWallpaper(Context context) {
        // 先得到WallPaperManager对象
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

        return ((BitmapDrawable) wallpaperManager.getDrawable()).getBitmap();
    }

    // 放在线程中
    @Deprecated
    public static void setSystemWallpaper(final Context context, int drawableRes) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Presetting inDensity overrides the density of the resource's drawable folder, so the
        // decoder scales from the dpi ScreenUtil reports to the display density instead.
        opts.inDensity = ScreenUtil.getScreenDpi(context);
        setSystemWallpaper(context, BitmapFactory.decodeResource(context.getResources(), drawableRes, opts));
    }

    @Deprecated
    public static void setSystemWallpaper(final Context context, Bitmap bitmap) {
        // A null context or bitmap returns silently, with no toast.
        if (null != context && null != bitmap) {
            WallpaperRunner wallpaperRunner = new WallpaperRunner(context, bitmap);
            // Uses the main looper so the result toasts run on the UI thread, even though the
            // runner posts from a worker thread.
            wallpaperRunner.setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (null != msg.obj) {
                        Boolean isSucceed = (Boolean) msg.obj;
                        if (isSucceed)
                            ToastUtil.show(context.getString(R.string.use_wallpaper_succeed));
                        else
                            ToastUtil.show(context.getString(R.string.use_wallpaper_error));
                    }
                }
            });
            // The long "setting" toast appears first; the shared Toast is later retitled with the
            // outcome.
            ToastUtil.show(context.getString(R.string.use_wallpaper_setting), true);
            new Thread(wallpaperRunner).start();
        }
    }

    /**
     * Logs input and desired sizes at info level; the isInfoEnabled guards skip building the
     * argument array when info is off.
     */
    private final static Logger LOG =
            LoggerFactory.getLogger(SystemUtil.class.getCanonicalName());

    /**
     * Read from WallpaperManager on each call; the platform gives 0 or less when no minimum has
     * been suggested.
     */
    public static int getDesiredWallpaperWidth(final Context context) {
        return WallpaperManager.getInstance(context).getDesiredMinimumWidth();
    }

    public static int getDesiredWallpaperHeight(final Context context) {
        return WallpaperManager.getInstance(context).getDesiredMinimumHeight();
    }

    @Deprecated
    public static Bitmap ensureImageSize(final Context context, Bitmap bitmap) {
        // density is only logged and plays no part in the sizing.
        float density = ScreenUtil.getScreenDensity(context);
        int desiredWidth = getDesiredWallpaperWidth(context);
        int desiredHeight = getDesiredWallpaperHeight(context);

        if (LOG.isInfoEnabled()) {
            LOG.info("density={} -- bitmap:w={},h={} -- desired:w={},h={}",
                    density,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    desiredWidth,
                    desiredHeight);
        }
        // Only an image that is short in some dimension is redrawn; otherwise the same Bitmap
        // object is returned. A desired size of 960x800 with a 480x900 image gives left 240 and
        // top -50, so a negative offset crops the dimension where the image is larger.
        if (bitmap.getWidth() < desiredWidth || bitmap.getHeight() < desiredHeight) {
            Bitmap i = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(i);
            c.drawColor(android.graphics.Color.BLACK);
            int left = (desiredWidth - bitmap.getWidth()) / 2;
            int top = (desiredHeight - bitmap.getHeight()) / 2;
            c.drawBitmap(bitmap, left, top, null);
            bitmap = i;
        }
        return bitmap;
    }

    @Deprecated
    public static Bitmap enlargeHeightAndRepeatWidth(final Context context, Bitmap bitmap) {
        int desiredWidth = getDesiredWallpaperWidth(context);
        int desiredHeight = getDesiredWallpaperHeight(context);
        if (LOG.isInfoEnabled()) {
            LOG.info(" bitmap:w={},h={} -- desired:w={},h={}",
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    desiredWidth,
                    desiredHeight);
        }

        // RGB_565 has no alpha, and any area left undrawn stays black.
        Bitmap i = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(i);
        int startX = desiredWidth;
        float startY = (desiredHeight - bitmap.getHeight()) / 2;

        // An image shorter than desired gets a canvas scaled so its height fills desiredHeight,
        // and startX becomes the visible width in image units; a taller image stays unscaled and
        // is centred, cropped top and bottom.
        float scale = (float) desiredHeight / bitmap.getHeight();
        if (scale > 1.0f) {
            startX = (int) (desiredWidth / scale);
            c.scale(scale, scale, 0, 0);
            startY = 0;
        }
        // For a desired size of 960x800 and a 300x400 image, scale is 2, startX is 480 and left is
        // 90. One copy goes right at 389 and one left at -209, then both loops stop because 689 is
        // not below 480 and -509+300 is not above 0.
        int left = (startX - bitmap.getWidth()) / 2;
        if (left > 0) {
            // Copies start one pixel inside the centre copy's edges, so neighbours overlap by a
            // pixel; do-while draws at least one copy per side, since left > 0 means both sides
            // have a gap.
            int stopRight = left - 1 + bitmap.getWidth();
            do {
                c.drawBitmap(bitmap, stopRight, startY, null);
                stopRight += bitmap.getWidth();
            } while (stopRight < startX);
            int stopLeft = left + 1 - bitmap.getWidth();
            do {
                c.drawBitmap(bitmap, stopLeft, startY, null);
                stopLeft -= bitmap.getWidth();
            } while (stopLeft + bitmap.getWidth() > 0);
        }
        // The centre copy is drawn last, over the one-pixel overlaps; when left <= 0 it is the
        // only copy, cropped on both sides.
        c.drawBitmap(bitmap, left, startY, null);
        return i;
    }

    /**
     * Same layout as the Bitmap overload, drawn through CompositeBitmap.draw at each offset, with
     * startY kept as an int.
     */
    public static Bitmap enlargeHeightAndRepeatWidth(final Context context, CompositeBitmap bitmap) {
        int desiredWidth = getDesiredWallpaperWidth(context);
        int desiredHeight = getDesiredWallpaperHeight(context);

        if (LOG.isInfoEnabled()) {
            LOG.info(" bitmap:w={},h={} -- desired:w={},h={}",
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    desiredWidth,
                    desiredHeight);
        }

        Bitmap i = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(i);

        int startX = desiredWidth;
        int startY = (desiredHeight - bitmap.getHeight()) / 2;

        float scale = (float) desiredHeight / bitmap.getHeight();
        if (scale > 1.0f) {
            startX = (int) (desiredWidth / scale);
            c.scale(scale, scale, 0, 0);
            startY = 0;
        }

        int left = (startX - bitmap.getWidth()) / 2;
        if (left > 0) {
            int stopRight = left - 1 + bitmap.getWidth();
            do {
                bitmap.draw(c, stopRight, startY, null);
                stopRight += bitmap.getWidth();
            } while (stopRight < startX);

            int stopLeft = left + 1 - bitmap.getWidth();
            do {
                bitmap.draw(c, stopLeft, startY, null);
                stopLeft -= bitmap.getWidth();
            } while (stopLeft + bitmap.getWidth() > 0);
        }
        bitmap.draw(c, left, startY, null);

        return i;
    }

    @Deprecated
    public static Bitmap ensureImageSize(final Context context, CompositeBitmap bitmap) {
        float density = ScreenUtil.getScreenDensity(context);
        int desiredWidth = getDesiredWallpaperWidth(context);
        int desiredHeight = getDesiredWallpaperHeight(context);

        if (LOG.isInfoEnabled()) {
            LOG.info("density={} -- bitmap:w={},h={} -- desired:w={},h={}",
                    density,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    desiredWidth,
                    desiredHeight);
        }

        // An image short in some dimension is centred on black, without scaling, and tiled edge to
        // edge sideways, and the while loops may add no copies. A desired width of 960 with a
        // 400-wide image gives left 280, one copy right at 680 and one left at -120.
        if (bitmap.getWidth() < desiredWidth || bitmap.getHeight() < desiredHeight) {
            Bitmap i = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(i);
            c.drawColor(android.graphics.Color.BLACK);
            int left = (desiredWidth - bitmap.getWidth()) / 2;
            int top = (desiredHeight - bitmap.getHeight()) / 2;
            bitmap.draw(c, left, top, null);
            int stopRight = left + bitmap.getWidth();
            while (stopRight < desiredWidth) {
                bitmap.draw(c, stopRight, top, null);
                stopRight += bitmap.getWidth();
            }
            int stopLeft = left - bitmap.getWidth();
            while (stopLeft + bitmap.getWidth() > 0) {
                bitmap.draw(c, stopLeft, top, null);
                stopLeft -= bitmap.getWidth();
            }

            return i;
        } else {
            // An image already large enough is still copied into a new RGB_565 bitmap of its own
            // size, so a fresh Bitmap is always returned.
            Bitmap i = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas c = new Canvas(i);
            bitmap.draw(c, 0, 0, null);
            return i;
        }
    }

}
