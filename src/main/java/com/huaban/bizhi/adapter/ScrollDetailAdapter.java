/*
 * Feeds a ViewPager with one full-width image page per Pin, filling each page from the cheapest
 * bitmap source that has it. instantiateItem inflates a page, sizes its image to the picture's
 * aspect ratio and tags both the page and its image with one Holder holding the pin index. That
 * shared tag is how later calls find the pin and tell live pages from destroyed ones. fillImage
 * tries the downloaded picture in memory, then the download cache (loaded asynchronously and
 * posted to the UI loop), then the preview and thumbnail already in memory. loadAllChildrenBitmap
 * hands pages still lacking a preview to the SIVLoader.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.ColorHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.wallpaper.R;

import java.net.URI;
import java.util.List;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SIVLoader;
import org.brasatra.android.view.SmartImageView;
import org.brasatra.idiom.ExceptionUtils;
import org.brasatra.idiom.ExectionLoop;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScrollDetailAdapter extends PagerAdapter {

    private static final Logger LOG =
            LoggerFactory.getLogger(ScrollDetailAdapter.class);

    /**
     * Page positions index straight into this list, so it must not shrink while pages built from
     * it are alive.
     */
    private List<Pin> _pins;
    private final Activity _activity;

    private DownloadSupport _downloadSupport;
    /**
     * Serves fully downloaded pictures keyed by picture URL. The preview agent below serves
     * preview and thumbnail URLs and backs _imageLoader.
     */
    private BitmapAgent _downloadedBitmapAgent;
    private BitmapAgent _previewBitmapAgent;

    private ExectionLoop _uiLoop;
    private SIVLoader _imageLoader;

    public ScrollDetailAdapter(final Activity act, List<Pin> pins) {
        this._activity = act;
        this._pins = pins;

        // Every collaborator except the loader is looked up in the application's object registry,
        // by class or by string key, instead of being built here.
        final RoseApplication application = (RoseApplication)act.getApplication();
        this._downloadSupport = application.getObj(DownloadSupport.class);
        this._previewBitmapAgent = application.getObj(BitmapAgent.class);
        this._downloadedBitmapAgent = application.getObj("local_download");
        this._uiLoop = application.getObj("ui_loop");
        this._imageLoader = new SIVLoader(application, _previewBitmapAgent, this._uiLoop, null);
    }

    @Override
    public int getCount() {
        return this._pins.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity check is
        // enough.
        return view == (object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View view = View.inflate(this._activity, R.layout.cell_detail, null);
        final SmartImageView image = (SmartImageView)view.findViewById(R.id.pic_image);
        resizeImage(image, this._pins.get(position));
        image.setBackgroundColor(ColorHelper.genColor(position));
        final Holder holder = new Holder();
        holder._view = image;
        holder._pos = position;
        // One Holder goes on both views. The image's tag lets the fill methods find the pin, and
        // the page's tag lets getItemPosition and getSmartView reach the image.
        image.setTag(holder);
        this.fillImage(image);
        view.setTag(holder);
        container.addView(view);
        return view;
    }

    /**
     * Fits the picture to screen width and keeps its aspect ratio. With a 1080 px wide screen and
     * an 800x1200 pin, the height is 1080*1200/800 = 1620. If either picture dimension is not
     * positive, the height falls back to half the screen height.
     */
    private void resizeImage(final SmartImageView image, final Pin pin) {
      final int w = pin.getPictureWidth();
      final int h = pin.getPictureHeight();
      final float iw = ScreenUtil.getScreenWidth(this._activity);
      float ih = ScreenUtil.getScreenHeight(this._activity) / 2.f;
      final ViewGroup.LayoutParams params = image.getLayoutParams();
      params.width = Math.round(iw);
      if (w > 0 && h > 0) {
          ih = iw * h / w;
      }
      params.height = Math.round(ih);
    }

    @Override
    public int getItemPosition(Object object) {
        final Holder holder = (Holder)((View)object).getTag();
        // destroyItem clears the page's tag, so destroyed pages report POSITION_NONE and live
        // pages keep their index on notifyDataSetChanged.
        return null != holder ? holder._pos : POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final View view = (View)object;
        final Holder holder = (Holder)(view.getTag());
        if ( null != holder) {
            // Clearing the page's tag makes getSmartView return null for a destroyed page, so
            // setHDImage and loadAllChildrenBitmap skip it; clearing the image's tag drops a
            // bitmap still on its way to it.
            holder._view.replaceDrawable(null);
            holder._view.setTag(null);
            view.setTag(null);
        }
        container.removeView((View)object);
    }

    /**
     * Returns true when the page is covered, either set now or queued from the download cache.
     * Otherwise it sets whatever preview or thumbnail is already in memory and returns whether the
     * preview was set.
     */
    private boolean fillImage(final SmartImageView view) {
        boolean filled = false;
        final Pin pin = getPinOfView(view);
        if ( fillFromMemory(view) || fillFromDownloadCache(view)) {
            filled = true;
        } else {
            filled = tryRetainAndSetBitmap(view, pin.getPreviewUrl());
            if (!filled) {
                // The result is ignored, so a page showing only its thumbnail still returns false
                // and gets its preview queued by loadAllChildrenBitmap.
                tryRetainAndSetBitmap(view, pin.getThumbUrl());
            }
        }
        return filled;
    }

    // with no pin bound to the view, reports it as handled
    private boolean fillFromMemory(final SmartImageView view) {
        boolean loaded = true;
        final Pin pin = getPinOfView(view);
        if (null != pin) {
            final CompositeBitmap bitmap = this._downloadedBitmapAgent.tryRetainFromMemorySync(
                    FormatUtil.parseUri(pin.getPictureUrl()));
            if (LOG.isDebugEnabled()) {
                LOG.debug("tryRetainFromMemorySync , got bitmap? {}", null!=bitmap);
            }
            // trySetBitmap gives back the reference retained above, whether or not the set
            // succeeds.
            loaded = trySetBitmap(view, bitmap);
        }
        return loaded;
    }

    private Pin getPinOfView(final SmartImageView view) {
        final Holder holder = (Holder)view.getTag();
        return ((null == holder) ? null : this._pins.get(holder._pos));
    }

    /**
     * Returns true as soon as the pin is known to be downloaded, before the cache read finishes.
     * If that read finds nothing, the page keeps what it had and is not handed to the loader.
     */
    private boolean fillFromDownloadCache(final SmartImageView view) {
        boolean loaded = false;
        final Pin pin = getPinOfView(view);
        if (this._downloadSupport.isDownloaded(pin)) {
            loaded = true;
            final BitmapAgent.BitmapInCacheReactor<Pin> result =
                    new BitmapAgent.BitmapInCacheReactor<Pin>() {
                @Override
                public void onLoadFromCacheResult(final Pin forwhat,
                        final CompositeBitmap bitmap, final boolean isFromMemory)
                        throws Exception {
                    if ( null != bitmap ) {
                        postReplaceDrawable(view, bitmap);
                    }
                }};

            this._downloadedBitmapAgent.createBitmapTransaction()
                .loadFromCacheOnly(FormatUtil.parseUri(pin.getPictureUrl()), pin, result, null);
        }
        return loaded;
    }

    private void postReplaceDrawable (final SmartImageView view,
            final CompositeBitmap bitmap) {
        // Takes a reference for the hop to the UI loop, released when it runs, set or not.
        bitmap.retain();
        this._uiLoop.submit(new Runnable() {
            @Override
            public void run() {
                // A null image tag means destroyItem already ran for this page.
                if (isActive() && null != view.getTag()) {
                    trySetBitmap(view, bitmap);
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("postReplaceDrawable. cancel: is detached.");
                    }
                    bitmap.release();
                }
            }

        });
    }

    private boolean tryRetainAndSetBitmap(final SmartImageView view,
            final String url) {
        return trySetBitmap(view, retainFromAgent(url));
    }

    /**
     * Consumes one reference to the bitmap in every non-null case: released in finally after a
     * successful set or a failed one. A null bitmap returns false and changes nothing.
     */
    private boolean trySetBitmap(final SmartImageView view, final CompositeBitmap bitmap) {
        boolean setOk = false;
        if ( null != bitmap) {
            try {
                view.replaceDrawable(new CompositeBitmapDrawable(_activity.getResources(), bitmap));
                setOk = true;
            } catch (Exception e) {
                LOG.warn("exception when setBitmapToImageView , detail:{}",
                            ExceptionUtils.exception2detail(e));
            } finally {
                bitmap.release();
            }
        }
        return setOk;
    }

    /**
     * Returns a retained bitmap only if the preview agent already holds it in memory. A malformed
     * or null url, or an agent failure, is logged and yields null.
     */
    private CompositeBitmap retainFromAgent(final String url) {
        CompositeBitmap bitmap = null;
        try {
            bitmap = this._previewBitmapAgent.tryRetainFromMemorySync(new URI(url));
        } catch (Exception e) {
            LOG.warn("exception when retainFromAgent for url({}), detail:{}",
                    url, ExceptionUtils.exception2detail(e));
        }
        return bitmap;
    }

    private boolean isActive() {
        return (null != this._activity && !this._activity.isFinishing());
    }

    public void cancelLoadBitmap() {
        this._imageLoader.cancelCurrentTasks();
    }

    /**
     * Expects the page view, not the image. It cancels the loader's current tasks before posting
     * the bitmap. postReplaceDrawable retains for itself, so the caller's reference stays the
     * caller's.
     */
    public void setHDImage(final View view, final CompositeBitmap bitmap) {
        if (null != view && null != view.getTag()) {
            this.cancelLoadBitmap();
            this.postReplaceDrawable(this.getSmartView(view), bitmap);
        }
    }

    private SmartImageView getSmartView(final View itemView) {
        return (null != itemView && null != itemView.getTag())
                ? ((Holder)itemView.getTag())._view
                : null;
    }

    public void loadAllChildrenBitmap(final ViewPager pagerView) {
        if (isActive()) {
            // Visits pages only through pagerView's current children, so pages the pager has not
            // instantiated are left alone.
            for (int idx = pagerView.getChildCount() - 1; idx >= 0; idx--) {
                final SmartImageView view = getSmartView(pagerView.getChildAt(idx));
                if ( null != view && null != view.getTag()) {
                    if (!fillImage(view)) {
                        ((Holder)view.getTag())._url = getPinOfView(view).getPreviewUrl();
                        this._imageLoader.addView(view);
                    }
                }
            }
            // Starts the loads for every page queued in the loop above.
            this._imageLoader.loadBitmaps();
        }
    }

    /**
     * _pos is the index into _pins, and getItemPosition reports it as the page's position.
     */
    private class Holder extends SIVHolder {
        int          _pos;
    }
}
