/*
 * Sets a pin as wallpaper, downloading it first when needed. work records the pin and either sets
 * it at once or starts a download and waits. The constructor registers the instance as a download
 * listener, and onFinish completes the job when the same pin finishes. Setting first tries
 * LiveWpHelper; when that declines, it applies a still bitmap: the inner pin's thumbnail decoded
 * from disk, or the downloaded picture from the agent's memory. stop must be called to unregister
 * the listener.
 */
package com.huaban.bizhi.helper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadListener;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.SystemUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;

import java.io.IOException;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.CompositeBitmap;

public class WallpaperWorker implements DownloadListener {

    private final RoseApplication app;
    private final Activity act;

    private ProgressListener progressListener;
    private final DownloadSupport downloadSupport;
    private final BitmapAgent downloadedBitmapAgent;

    /**
     * True only between starting a download in work and either its matching onFinish or a cancel.
     */
    private boolean waitForSetting = false;
    
    private Pin pin;

    public WallpaperWorker(Activity act) {
        this.act = act;

        this.app = (RoseApplication) act.getApplication();
        this.downloadSupport = this.app.getObj(DownloadSupport.class);
        this.downloadedBitmapAgent = this.app.getObj("local_download");

        this.downloadSupport.registerListener(this);
    }

    public WallpaperWorker setProgressListener(ProgressListener l) {
        this.progressListener = l;
        return this;
    }

    public interface ProgressListener {
        public void onProgress(float percent);
    }

    /**
     * Any earlier job is cancelled first, so only one pin is tracked at a time; inner pins count
     * as downloaded and never start a download.
     */
    public void work(Pin pin) {
        if (this.act != null && pin != null) {
            cancel();
            this.pin = pin;
            if (isDownloaded()) {
                setPinWallpaper();
            } else {
                this.waitForSetting = true;
                goDownload();
            }
        }
    }

    public void stop() {
        cancel();
        if (this.downloadSupport != null) {
            this.downloadSupport.unregisterListener(this);
        }
    }

    /**
     * Pauses rather than drops the current pin's download, then forgets the pin so that pin's
     * later onFinish is ignored.
     */
    public void cancel() {
        if (this.pin != null) {
            this.downloadSupport.pause(this.pin);
            this.pin = null;
        }
        this.waitForSetting = false;
    }

    private void goDownload() {
        this.downloadSupport.start(this.pin);
    }

    private void setPinWallpaper() {
        // A false from LiveWpHelper means the live route was not taken, so a start toast is shown
        // and the still route runs.
        if (!LiveWpHelper.setLiveWallpaper(this.act, this.downloadSupport.getFilePath(this.pin), this.pin)) {
            ToastUtil.show(new ToastUtil.ToastParams(this.act.getResources().getString(R.string.set_wallpaper_start)));
            if (InnerLiveHelper.isInner(this.pin)) {
                setInner();
            } else {
                setWallpaper();
            }
        }
    }

    private boolean isDownloaded() {
        return InnerLiveHelper.isInner(this.pin) || this.downloadSupport.isDownloaded(this.pin);
    }

    private void setInner() {
        final String path = InnerLiveHelper.getThumb(this.app, this.pin);
        if (path != null) {
            doSetWallpaper(BitmapFactory.decodeFile(path));
        }
    }

    /**
     * The decoded bitmap is recycled in finally, which also runs after the early return, so it is
     * freed once setBitmap is done. A null bitmap or an IOException falls through to the error
     * toast.
     */
    protected void doSetWallpaper(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                WallpaperManager.getInstance(act).setBitmap(bitmap);
                ToastUtil.show(new ToastUtil.ToastParams(act.getString(R.string.use_wallpaper_succeed)));
                onSetWallpaperDone();
                return;
            }
        } catch (IOException e) {
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        ToastUtil.show(new ToastUtil.ToastParams(act.getString(R.string.use_wallpaper_error)).setAsync(true));
        onSetWallpaperDone();
    }

    private void setWallpaper() {
        final BitmapAgent.BitmapTransaction setWallpaperTask = this.downloadedBitmapAgent.createBitmapTransaction();
        // Looks the picture up by its parsed URL, with the pin as context; the reactor hands the
        // result to doSetWallpaper(CompositeBitmap).
        setWallpaperTask.loadFromMemoryOnly(FormatUtil.parseUri(this.pin.getPictureUrl()), this.pin, new BitmapAgent.BitmapInMemoryReactor<Pin>() {
            @Override
            public void onLoadFromMemoryResult(Pin ctx, CompositeBitmap bitmap) throws Exception {
                doSetWallpaper(bitmap);
            }
        });
    }

    /**
     * The composite is scaled by SystemUtil.enlargeHeightAndRepeatWidth. Only the returned bitmap
     * is recycled in finally; the composite itself is not touched here.
     */
    protected void doSetWallpaper(CompositeBitmap bitmap) {
        Bitmap wallpaper = null;
        try {
            if (bitmap != null) {
                wallpaper = SystemUtil.enlargeHeightAndRepeatWidth(act, bitmap);
                WallpaperManager.getInstance(act).setBitmap(wallpaper);
                ToastUtil.show(new ToastUtil.ToastParams(act.getString(R.string.use_wallpaper_succeed)).setAsync(true));
                onSetWallpaperDone();
                return;
            }
        } catch (IOException e) {
        } finally {
            if (wallpaper != null) {
                wallpaper.recycle();
            }
        }
        ToastUtil.show(new ToastUtil.ToastParams(act.getString(R.string.use_wallpaper_error)).setAsync(true));
        onSetWallpaperDone();
    }
    
    private void onSetWallpaperDone() {
        
    }

    @Override
    public void onStarted(Pin pin, float percent) {
    }

    @Override
    public void onProgress(Pin pin, float percent) {
        if (this.progressListener != null) {
            this.progressListener.onProgress(percent);
        }
    }

    @Override
    public BitmapAgent.BitmapReactor<Pin> genBlobReactor(Pin pin) {
        return null;
    }

    @Override
    public void onFinish(Pin pin) {
        // Matches against the tracked pin by equals, so finished downloads of other or cancelled
        // pins are ignored. The pending toast is cancelled before setting.
        if (pin.equals(this.pin) && waitForSetting) {
            ToastUtil.cancel();
            setPinWallpaper();
            waitForSetting = false;
        }
    }
}
