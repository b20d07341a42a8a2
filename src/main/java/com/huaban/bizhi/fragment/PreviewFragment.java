/*
 * Builds a full-screen wallpaper preview for one pin and overlays it with a mock of the device's
 * home screen. The pin arrives as JSON in the fragment arguments. The wallpaper is resolved in
 * order: the downloaded-image agent's memory, then its disk cache if the pin is already
 * downloaded, otherwise a network load. During a network load, the preview or thumbnail held in
 * the preview agent's memory is shown in the meantime. Every bitmap that is shown is first
 * retained and then released by trySetBitmap, so callbacks that run off the UI thread retain
 * before they post. Launcher pages and the dock come from LauncherUtil's screen info and are built
 * only when that info exists.
 */
package com.huaban.bizhi.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.PackageUtil;
import com.huaban.bizhi.util.launcher.ItemModel;
import com.huaban.bizhi.util.launcher.LauncherPage;
import com.huaban.bizhi.util.launcher.LauncherScreen;
import com.huaban.bizhi.util.launcher.LauncherUtil;
import com.huaban.wallpaper.R;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.android.view.SmartImageView;
import org.brasatra.idiom.ExceptionUtils;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewFragment extends AbsFragment {

    private static final int NUM_COLUMNS = 4;
    public static final String PIN_KEY = "pin_key";
    private static final Logger LOG = LoggerFactory
            .getLogger(PreviewFragment.class);

    /**
     * Static, so one drawable is shared by every instance; it is built from the resources of
     * whichever activity asks first.
     */
    private static BitmapDrawable DEFAULT_DRAWABLE = null;
    
    private Pin _pin;
    /**
     * Used only for synchronous memory lookups of the pin's preview and thumb URLs.
     */
    private BitmapAgent _previewBitmapAgent;
    /**
     * Holds the full picture, keyed by the pin's picture URL; it serves memory, cache-only and
     * network loads.
     */
    private BitmapAgent _downloadedBitmapAgent;
    private ExectionLoop _uiLoop;
    private DownloadSupport _downloadSupport;
    
    private View _mainView;
    private SmartImageView _imageView;
    private View _loadingTip;
    private LauncherScreen launchers;
    private LauncherPageAdapter _pageAdapter;
    private ViewPager _pager;
    private LinearLayout _bottom;
    
    /**
     * Assigned only on the network path in loadWallpaper, so it stays null when the wallpaper came
     * from memory or the disk cache.
     */
    private BitmapAgent.BitmapTransaction _loadWallpaperTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before initData and onCreateView, which read _pin's URLs.
        readPinFromBundle(getArguments());
        
        final RoseApplication context = (RoseApplication)getActivity().getApplication();
        _previewBitmapAgent = context.getObj(BitmapAgent.class);
        _downloadedBitmapAgent = context.getObj("local_download");
        _uiLoop = context.getObj("ui_loop");
        _downloadSupport = context.getObj(DownloadSupport.class);
        // Launcher info is fetched at most once per instance; a null result makes initView skip
        // the launcher overlay.
        initData();
    }
    
    private void readPinFromBundle(final Bundle bundle) {
        if (null!=bundle) {
            this._pin = JSON.parseObject(bundle.getString(PIN_KEY), Pin.class);
        }
    }
    
    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle leaves the pin read from the arguments in place.
        this.readPinFromBundle(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Stored as JSON under the same key the arguments use, so readPinFromBundle parses both.
        outState.putString(PIN_KEY, JSON.toJSONString(this._pin));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated with no parent; the caller attaches the returned view.
        this._mainView = inflater.inflate(R.layout.preview, null);
        this._imageView = (SmartImageView) this._mainView.findViewById(R.id.preview_image);
        this._loadingTip = this._mainView.findViewById(R.id.preview_tip);
        initView();
        return _mainView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field is null unless a network load was started, so a failure here is swallowed
        // rather than allowed to stop the cleanup below.
        try {
            this._loadWallpaperTask.detach();
        } catch (final Exception e) {
            
        }
        if (null!=this._imageView) {
            // Dropping the drawable lets the image view give up the bitmap; nulling the field
            // turns late UI posts into no-ops in setBitmapToImageView.
            this._imageView.replaceDrawable(null);
            this._imageView = null;
        }
        
        // Pager pages and dock icons hold SmartImageViews too, and they are cleared the same way.
        releaseAllSmartImageViewOf(this._pager);
        releaseAllSmartImageViewOf(this._bottom);
    }
    
    private static void releaseAllSmartImageViewOf(final ViewGroup viewGroup) {
        // launcher views are absent when no launcher info could be fetched
        if (null == viewGroup) {
            return;
        }
        // Walks the tree depth-first, so icons nested inside each GridView page and each
        // launcher_item layout are reached.
        for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
            final View v  = viewGroup.getChildAt(idx);
            if (v instanceof ViewGroup) {
                releaseAllSmartImageViewOf((ViewGroup)v);
            } else if (v instanceof SmartImageView) {
                ((SmartImageView)v).replaceDrawable(null);
            }
        }
    }
    
    private void initData() {
        if (this.launchers == null) {
            this.launchers = LauncherUtil.getScreenInfo(this.getActivity());
        }
    }

    private void initView() {
        fillWallpaper();

        if (launchers == null) {
            LOG.warn("can't fetch launcher items!");
            return;
        }
        // Created once and reused if the view is rebuilt, so pages already built by a previous
        // pager are not recreated from scratch.
        if (null == this._pageAdapter) {
            this._pageAdapter = new LauncherPageAdapter(this.launchers.getScrollPages());
        }
        final ViewStub viewStub = (ViewStub)this._mainView.findViewById(R.id.preview_stub);
        // The stub is inflated only when launcher info exists, which is why _pager and _bottom can
        // be null in onDestroyView.
        final View launcherLayout = viewStub.inflate();
        this._pager = (ViewPager)launcherLayout.findViewById(R.id.launcher_pager);
        this._pager.setAdapter(this._pageAdapter);
        this._bottom = (LinearLayout)launcherLayout.findViewById(R.id.launcher_bottom);
        this.initBottom(_bottom);
    }
    
    private void fillWallpaper() {
        // A memory hit ends the lookup; otherwise a downloaded pin is read from disk
        // asynchronously, and any other pin starts a network load while a smaller image is shown.
        if (!fillFromMemory()) {
            if (this._downloadSupport.isDownloaded(_pin)) {
                fillFromCache();
            } else {
                loadWallpaper();
                // The preview URL is preferred; the thumbnail is tried only when no preview is in
                // memory, and if neither is, the view stays empty until the load finishes.
                if (!tryRetainAndSetBitmap(_pin.getPreviewUrl())) {
                    tryRetainAndSetBitmap(_pin.getThumbUrl());
                }
            }
        }
    }

    private boolean fillFromMemory() {
        // tryRetainFromMemorySync hands back a retained bitmap or null; trySetBitmap balances that
        // retain.
        final CompositeBitmap bitmap = _downloadedBitmapAgent.tryRetainFromMemorySync(FormatUtil.parseUri(_pin.getPictureUrl()));
        if (LOG.isDebugEnabled()) {
            LOG.debug("tryRetainFromMemorySync , got bitmap? {}", bitmap!=null);
        }
        if (trySetBitmap(bitmap)) {
            hideLoadingTip();
            return true;
        }
        return false;
    }

    private void fillFromCache() {
        // Reads the disk cache only, with no network fallback; on a null result nothing is posted
        // and the loading tip stays visible.
        this._downloadedBitmapAgent.createBitmapTransaction()
            .loadFromCacheOnly(FormatUtil.parseUri(_pin.getPictureUrl()),null, 
                new BitmapAgent.BitmapInCacheReactor<Object> () {
    
                @Override
                public void onLoadFromCacheResult(final Object ctx, final CompositeBitmap bitmap, final boolean inMemoryCache)
                        throws Exception {
                    if (null!=bitmap) {
                        postReplaceDrawable(bitmap);
                    }
                }}, null);
    }
    
    protected void postReplaceDrawable(final CompositeBitmap bitmap) {
        // The extra retain keeps the bitmap alive until the UI loop runs, where trySetBitmap
        // releases it.
        bitmap.retain();
        this._uiLoop.submit(new Runnable() {

            @Override
            public void run() {
                trySetBitmap(bitmap);
                // The image may arrive after the fragment has left its activity, so the tip is
                // touched only while attached.
                if (getActivity()!=null && !isDetached()) {
                    hideLoadingTip();
                }
            }});
    }

    protected void hideLoadingTip() {
        this._loadingTip.setVisibility(View.GONE);
    }

    private boolean tryRetainAndSetBitmap(final String url) {
        return trySetBitmap(retainFromAgent(url));
    }

    /**
     * Returns true whenever a non-null bitmap was handed over without an exception, even if no
     * image view was there to take it; in every non-null case the bitmap is released exactly once.
     */
    private boolean trySetBitmap(final CompositeBitmap bitmap) {
        if (null!=bitmap) {
            try {
                setBitmapToImageView(bitmap);
            } catch (final Exception e) {
                LOG.warn("exception when setBitmapToImageView for pin({}), detail:{}", 
                        _pin, ExceptionUtils.exception2detail(e));
                return false;
            } finally {
                bitmap.release();
            }
            return true;
        }
        return false;
    }

    private void setBitmapToImageView(final CompositeBitmap bitmap) {
        // After onDestroyView, or once detached, the bitmap is dropped instead of being shown.
        if(null!=this._imageView && !isDetached()) {
            this._imageView.replaceDrawable(new CompositeBitmapDrawable(getResources(), bitmap));
        }
    }

    /**
     * A malformed URL or a failed lookup is logged and yields null, so the caller falls through to
     * the next URL.
     */
    private CompositeBitmap retainFromAgent(final String url) {
        CompositeBitmap previewBitmap = null;
        try {
            previewBitmap = _previewBitmapAgent.tryRetainFromMemorySync(new URI(url));
        } catch (final Exception e) {
            LOG.warn("exception when retainFromAgent for pin({}), detail:{}", 
                    _pin, ExceptionUtils.exception2detail(e));
        }
        return previewBitmap;
    }
    
    private void initBottom(final LinearLayout bottomView) {
        // The dock icons are laid side by side with equal weight; setItemIcon's result is ignored
        // here, so a dock item with no icon stays blank rather than taking the default drawable.
        final List<ItemModel> items = launchers.getBottomPage().getItems();
        
        for (final ItemModel li : items) {
            final SmartImageView child = new SmartImageView(getActivity());
            final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.weight = 1;
            child.setLayoutParams(param);
            setItemIcon(child, li);
            bottomView.addView(child);
            // Checked after adding, so the dock holds at most five icons; for example, seven items
            // give five views.
            if (bottomView.getChildCount() >= 5) {
                break;
            }
        }
    }

    /**
     * Icon sources are tried in a fixed order: raw icon bytes, then the intent URI, then the icon
     * package. The method returns false when bytes fail to decode, the intent does not parse, the
     * package gives no drawable, or no source is present.
     */
    private boolean setItemIcon(final SmartImageView child, final ItemModel li) {
        boolean iconSet = true;
        if (li.icon != null) {
            final CompositeBitmap bitmap = bitmapFromBytes(li.icon);
            if (null!=bitmap) {
                child.replaceDrawable(new CompositeBitmapDrawable(getResources(), bitmap));
            } else {
                iconSet = false;
            }
        } else if (li.intent != null) {
            try {
                // In this branch only a URI parse failure reports false; whatever drawable
                // PackageUtil returns is set.
                final Drawable iconFromIntent = PackageUtil.getIconFromIntent(getActivity(), Intent.parseUri(li.intent, 0));
                child.setImageDrawable(iconFromIntent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                iconSet = false;
            }
        } else if (li.iconPackage != null) {
            final Drawable iconFromPackage = PackageUtil.getIconFromPackage(getActivity(), li.iconPackage);
            if (iconFromPackage != null) {
                child.setImageDrawable(iconFromPackage);
            } else {
                iconSet = false;
            }
        } else {
            iconSet = false;
        }
        return iconSet;
    }

    public CompositeBitmap bitmapFromBytes(final byte[] data) {
        CompositeBitmap bitmap = null;
        if (data != null) {
            try {
                // ARGB_4444 halves the memory of an ARGB_8888 decode. Throwable is caught so a
                // decode error or out-of-memory error yields null instead of propagating.
                bitmap = CompositeBitmap.decodeFrom(new ByteArrayInputStream(data), Bitmap.Config.ARGB_4444, null);
            } catch (final Throwable e) {
                LOG.warn("exception when bitmapFromBytes for icon, detail:{}",
                        ExceptionUtils.exception2detail(e));
            }
        }
        return bitmap;
    }

    public Drawable getDefaultDrawable() {
        // Lazily decoded on first use and then kept for the life of the process.
        if (DEFAULT_DRAWABLE == null) {
            DEFAULT_DRAWABLE = new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.ic_default));

        }
        return DEFAULT_DRAWABLE;
    }
    
    private void loadWallpaper() {
        this._loadWallpaperTask = this._downloadedBitmapAgent.createBitmapTransaction();
        // loadAnyway is given the pin as callback context and a policy of one retry at priority 5;
        // a failure only leaves the placeholder shown.
        this._loadWallpaperTask.loadAnyway(FormatUtil.parseUri(_pin.getPictureUrl()),
                _pin, 
                new BitmapAgent.BitmapReactor<Pin> () {
                    @Override
                    public void onStartLoadFromDisk(final Pin ctx) throws Exception {
                    }

                    @Override
                    public void onStartDownload(final Pin ctx) throws Exception {
                    }

                    // Cached and received results both post the same way, so whichever arrives
                    // updates the image, and both may do so.
                    @Override
                    public void onBitmapCached(final Pin ctx, final CompositeBitmap bitmap, final boolean inMemoryCache) throws Exception {
                        postReplaceDrawable(bitmap);
                    }

                    @Override
                    public void onTransportActived(final Pin ctx) throws Exception {
                    }

                    @Override
                    public void onTransportInactived(final Pin ctx) throws Exception {
                    }

                    @Override
                    public void onContentTypeReceived(final Pin ctx, final String contentType) throws Exception {
                    }

                    @Override
                    public void onProgress(final Pin ctx, final long currentSize, final long totalSize) throws Exception {
                    }

                    @Override
                    public void onBitmapReceived(final Pin ctx, final CompositeBitmap bitmap) throws Exception {
                        postReplaceDrawable(bitmap);
                    }

                    @Override
                    public void onTransactionFailure(final Pin ctx, final int failureReason) throws Exception {
                    }},
                    null, new TransactionPolicy().maxRetryCount(1).priority(5));
    }

    class LauncherPageAdapter extends PagerAdapter {

        private final List<LauncherPage> _items;

        public LauncherPageAdapter(final List<LauncherPage> items) {
            this._items = items;
        }

        @Override
        public int getCount() {
            // A null page list yields an empty pager instead of an exception.
            return _items != null ? _items.size() : 0;
        }

        @Override
        public boolean isViewFromObject(final View arg0, final Object arg1) {
            // The page view itself is the key object returned by instantiateItem, so identity is
            // the match.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(final View container, final int position) {
            // This older View-typed overload casts the container and defers to the ViewGroup
            // version.
            return instantiateItem((ViewGroup)container, position);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Pages are never removed, because destroyItem does nothing, so a position below the
            // child count finds the page built earlier at that index.
            if (position < container.getChildCount()) {
                return container.getChildAt(position);
            } else {
                final LauncherGridAdapter adapter = new LauncherGridAdapter(_items.get(position).getItems());
                final GridView view = (GridView)GridView.inflate(getActivity(), R.layout.preview_grid, null);
                view.setAdapter(adapter);
                // Inserted at its own index so child order keeps matching page positions for the
                // reuse check above.
                container.addView(view, position);
                return view;
            }
        }

        @Override
        public void destroyItem(final View container, final int position, final Object object) {
            destroyItem((ViewGroup)container, position, object);
        }
        
        /**
         * Left empty on purpose so that every page stays attached to the pager and can be reused
         * by index.
         */
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
        }
    }

    class LauncherGridAdapter extends BaseAdapter {

        private List<ItemModel> _items;

        public LauncherGridAdapter(List<ItemModel> items) {
            _items = items;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = ViewGroup.inflate(getActivity(), R.layout.launcher_item, null);
            }

            ItemModel lf = getLauncherItem(position);

            setContent(view, lf);
            return view;
        }

        private void setContent(final View view, final ItemModel lf) {
            if (lf == null) {
                view.setVisibility(View.INVISIBLE);
                return;
            } else {
                // a recycled cell may have been hidden for an empty one
                view.setVisibility(View.VISIBLE);
                // The item's title is used unless the type checks below replace it or hide the
                // cell.
                String itemName = lf.title;
                final TextView itemNameView = (TextView)view.findViewById(R.id.item_name);
                // item type 2 is a folder, 4 an empty cell
                if (lf.itemType == 2) {
                    itemName = "文件夹";
                } else if (lf.itemType == 4) {
                    view.setVisibility(View.INVISIBLE);
                    return;
                }
                itemNameView.setText(itemName);

                final SmartImageView iconView = (SmartImageView)view.findViewById(R.id.item_image);
                // Cells whose icon cannot be resolved show the shared default drawable.
                if (!setItemIcon(iconView, lf)) {
                    iconView.replaceDrawable(getDefaultDrawable());
                }
            }
        }

        @Override
        public int getCount() {
            // A fixed 4 by 4 grid; cells without an item are hidden rather than dropped, so each
            // item keeps its row and column.
            return NUM_COLUMNS * 4;
        }

        private ItemModel getLauncherItem(final int position) {
            // A position is mapped to a column and row; for example, position 9 gives x = 9 % 4 =
            // 1 and y = 9 / 4 = 2.
            final int x = position % NUM_COLUMNS;
            final int y = position / NUM_COLUMNS;
            ItemModel lf = null;
            // A linear search where the first item at that cell wins; no match returns null, and
            // setContent hides that cell.
            for (final ItemModel itemModel : this._items) {
                if (itemModel.cellX == x && itemModel.cellY == y) {
                    lf = itemModel;
                    break;
                }
            }
            return lf;
        }

        @Override
        public long getItemId(final int arg0) {
            return arg0;
        }

        @Override
        public Object getItem(final int arg0) {
            // Indexes the raw item list by position, not by the cell mapping that getView uses.
            return _items != null ? _items.get(arg0) : null;
        }
    }
}
