/*
 * Shows one wallpaper pin at full size and offers download, preview, set-as-wallpaper and share
 * actions. The pin travels as JSON under EXT_PIN in the arguments and in saved state. The bitmap
 * agents, download support and UI execution loop are fetched from the application in onCreate,
 * where the fragment also registers as a download listener until onDestroy. The image comes from
 * the downloaded copy when one is in memory or cache; otherwise the preview or thumbnail is shown
 * while the preview loads. Agent and download callbacks reach the views only by submitting work to
 * the UI loop.
 */
package com.huaban.bizhi.fragment;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadListener;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ShareHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.SystemUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;

import java.io.IOException;
import java.net.URI;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SIVLoader;
import org.brasatra.android.view.SmartImageView;
import org.brasatra.idiom.ExceptionUtils;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailFragment extends AbsFragment implements View.OnClickListener, DownloadListener {

    /**
     * Bundle key of the pin JSON, read from the arguments in onCreate and from saved state in
     * onViewStateRestored.
     */
    public static final String EXT_PIN = "pin";

    private static final Logger LOG =
            LoggerFactory.getLogger(DetailFragment.class);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readPinFromBundle(this.getArguments());

        RoseApplication rose = (RoseApplication) this.getActivity().getApplication();
        this._downloadSupport = rose.getObj(DownloadSupport.class);
        this._downloadSupport.registerListener(this);
        this._previewBitmapAgent = rose.getObj(BitmapAgent.class);
        // There are two agents: this one, looked up by name, is queried by the full picture URL,
        // while the BitmapAgent above serves previews and thumbnails.
        this._downloadedBitmapAgent = rose.getObj("local_download");
        this._uiLoop = rose.getObj("ui_loop");

        // The preview loader draws through the preview agent and the UI loop, and starts work only
        // when loadPreviewBitmap registers the image view.
        this._previewLoader =
                new SIVLoader(getActivity(),
                this._previewBitmapAgent, this._uiLoop, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the drawable so the image view no longer shows the bitmap, and unregisters so
        // download events stop reaching this fragment.
        if (this._imageView != null) {
            this._imageView.replaceDrawable(null);
        }
        this._downloadSupport.unregisterListener(this);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        readPinFromBundle(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole pin is saved as JSON so that onViewStateRestored can rebuild it through
        // readPinFromBundle.
        outState.putString(EXT_PIN, JSON.toJSONString(this._pin));
    }

    private void readPinFromBundle(final Bundle bundle) {
        if (bundle != null) {
            String pinJson = bundle.getString(EXT_PIN);
            // A bundle without the key leaves the current pin unchanged, so a restore without
            // saved state keeps the pin taken from the arguments.
            if (null != pinJson) {
                this._pin = JSON.parseObject(pinJson, Pin.class);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.detail, null);
        this._imageView = ((SmartImageView) view.findViewById(R.id.detail_image));
        this._btnDownload = ((ImageView) view.findViewById(R.id.btn_download));
        this._btnPreview = ((TextView) view.findViewById(R.id.btn_preview));
        this._btnUse = ((TextView) view.findViewById(R.id.btn_use));
        this._btnShare = ((ImageView) view.findViewById(R.id.btn_share));

        this._btnDownload.setOnClickListener(this);
        this._btnPreview.setOnClickListener(this);
        this._btnUse.setOnClickListener(this);
        this._btnShare.setOnClickListener(this);

        this.initView();
        return view;
    }

    private void initView() {
        // refreshState runs first because setImage and setOperator both read _isDownloaded.
        refreshState();
        setImage();
        setOperator();
    }

    private void setImage() {
        // Sources in order of preference: the downloaded picture in memory, then the downloaded
        // picture from cache (only when it is marked downloaded), then the preview in memory. Last
        // comes a preview load, with the thumbnail shown from memory until the preview arrives.
        if (!fillFromMemory()) {
            if (this._isDownloaded) {
                fillFromCache();
            }
            else if ( !tryRetainAndSetBitmap(genPreviewUrl(this._pin)) ) {
                loadPreviewBitmap();
                tryRetainAndSetBitmap(this._pin.getThumbUrl());
            }
        }
    }

    private boolean fillFromMemory() {
        // Returns true only if the downloaded picture was in memory and was set without error;
        // trySetBitmap releases the retained bitmap either way.
        CompositeBitmap bitmap = this._downloadedBitmapAgent.tryRetainFromMemorySync(FormatUtil.parseUri(this._pin
                .getPictureUrl()));

        if (LOG.isDebugEnabled()) {
            LOG.debug("tryRetainFromMemorySync , got bitmap? {}", bitmap != null);
        }

        return trySetBitmap(bitmap);
    }

    private void fillFromCache() {
        // Cache only, with no download: if the picture is not cached, the image view is left as it
        // is.
        this._downloadedBitmapAgent.createBitmapTransaction()
            .loadFromCacheOnly(FormatUtil.parseUri(this._pin.getPictureUrl()), null, 
                new BitmapAgent.BitmapInCacheReactor<Object>() {

            @Override
            public void onLoadFromCacheResult(Object ctx,
                    CompositeBitmap bitmap, boolean inMemoryCache)
                    throws Exception {
                if (null != bitmap) {
                    postReplaceDrawable(bitmap);
                }
            }}, null);
    }

    protected void postReplaceDrawable(final CompositeBitmap bitmap) {
        // Retaining the reactor's bitmap keeps it valid until the UI loop runs trySetBitmap, and
        // the release in trySetBitmap balances this retain.
        bitmap.retain();
        
        this._uiLoop.submit(new Runnable() {
            @Override
            public void run() {
                trySetBitmap(bitmap);
            }});
    }

    /**
     * retainFromAgent hands over a retained bitmap or null, and trySetBitmap consumes it, so the
     * caller never releases it.
     */
    private boolean tryRetainAndSetBitmap(final String url) {
        return trySetBitmap(retainFromAgent(url));
    }

    /**
     * Owns the passed bitmap: it is released in finally whether setting succeeded or threw. The
     * result is true when no exception was thrown, even if the detached check skipped the view. A
     * null bitmap returns false without touching the view.
     */
    private boolean trySetBitmap(final CompositeBitmap bitmap) {
        if (null != bitmap) {
            try {
                setBitmapToImageView(bitmap);
                return true;
            } catch (Exception e) {
                LOG.warn("exception when setBitmapToImageView for pin({}), detail:{}",
                        this._pin, ExceptionUtils.exception2detail(e));
            } finally {
                bitmap.release();
            }
        }
        return false;
    }

    private CompositeBitmap retainFromAgent(final String url) {
        CompositeBitmap bitmap = null;
        try {
            // Only the memory cache is checked; a malformed URL is logged and treated like a miss,
            // so null is returned.
            bitmap = this._previewBitmapAgent.tryRetainFromMemorySync(new URI(url));
        } catch (Exception e) {
            LOG.warn("exception when retainFromAgent for pin({}), detail:{}",
                this._pin, ExceptionUtils.exception2detail(e));
        }
        return bitmap;
    }

    private void setOperator() {
        // Only ever disables the button: a pin that is already downloaded, or still downloading,
        // cannot be started again, and nothing here re-enables it.
        if (this._isDownloaded || this._downloadSupport.isDownloading(this._pin)) {
            this._btnDownload.setEnabled(false);
            this._btnDownload.setImageResource(R.drawable.ic_tool_download_disabled);
        }
    }


    private void loadPreviewBitmap() {
        // Tags the view with a holder carrying the preview URL and the view itself, then registers
        // the view with the loader and starts the load.
        final SIVHolder viewable = new SIVHolder();
        viewable._url = genPreviewUrl(this._pin);
        viewable._view = this._imageView;

        this._imageView.setTag(viewable);

        this._previewLoader.addView(this._imageView);

        this._previewLoader.loadBitmaps();
    }

    private String genPreviewUrl(Pin pin) {
        // Pins without a preview URL fall back to the full picture URL, which is then used both
        // for the memory lookup and for loading.
        return (pin.getPreviewUrl() != null) ? pin.getPreviewUrl() : pin.getPictureUrl();
    }

    private void enableSetWallpaper(final boolean enable) {
        // Disabling also greys the label, so the button looks disabled as well as ignoring taps
        // while a wallpaper is being set.
        this._btnUse.setTextColor(getResources().getColor(enable ? R.color.white : R.color.text_disabled));
        this._btnUse.setEnabled(enable);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.btn_download:
            this.goDownload();
            // Runs after start, so the button is disabled at once if isDownloading already reports
            // the new download.
            setOperator();
            break;
        case R.id.btn_preview:
            this.onPreview();
            break;
        case R.id.btn_use:
            ToastUtil.show(getResources().getString(R.string.set_wallpaper_start));
            // The button stays disabled until doSetWallpaper reports a failure; after a success it
            // stays disabled for this view.
            enableSetWallpaper(false);
            setWallpaper();
            break;
        case R.id.btn_share:
            ShareHelper.share(this.getActivity(), this._pin);
            break;
        }
    }

    private void setWallpaper() {
        BitmapAgent.BitmapTransaction t = this._downloadedBitmapAgent.createBitmapTransaction();
        
        // Loads with the pin as context: a cached picture and a freshly downloaded one both lead
        // to doSetWallpaper, and a transaction failure passes null so that the error path runs.
        t.loadAnyway(FormatUtil.parseUri(this._pin.getPictureUrl()), this._pin,
                new BitmapAgent.BitmapReactor<Pin>() {

                    @Override
                    public void onStartLoadFromDisk(Pin ctx)
                            throws Exception {
                    }

                    @Override
                    public void onStartDownload(Pin ctx)
                            throws Exception {
                    }

                    @Override
                    public void onBitmapCached(Pin ctx,
                            CompositeBitmap bitmap, boolean inMemoryCache)
                            throws Exception {
                        doSetWallpaper(bitmap);
                    }

                    @Override
                    public void onTransportActived(Pin ctx)
                            throws Exception {
                        ToastUtil.asyncShow(getActivity().getString(R.string.use_wallpaper_setting));
                    }

                    @Override
                    public void onTransportInactived(Pin ctx)
                            throws Exception {
                    }

                    @Override
                    public void onContentTypeReceived(Pin ctx,
                            String contentType) throws Exception {
                    }

                    @Override
                    public void onProgress(Pin ctx,
                            long currentByteSize, long totalByteSize)
                            throws Exception {
                    }

                    @Override
                    public void onBitmapReceived(Pin ctx,
                            CompositeBitmap bitmap) throws Exception {
                        doSetWallpaper(bitmap);
                    }

                    @Override
                    public void onTransactionFailure(Pin ctx,
                            int failureReason) throws Exception {
                        doSetWallpaper(null);
                    }}, 
                    
                    null,
                    new TransactionPolicy()
                        .maxRetryCount(1)
                        .priority(5));
    }

    /**
     * Runs from the agent's reactor with the cached, received or null bitmap. A null bitmap, or an
     * IOException from setBitmap, falls through to the error path.
     */
    protected void doSetWallpaper(final CompositeBitmap bitmap) {
        if (null != bitmap) {
            Bitmap wallpaper = null;
            try {
                // SystemUtil builds a new bitmap from the composite one; finally recycles it after
                // setBitmap returns or throws, including on the success return.
                wallpaper = SystemUtil.enlargeHeightAndRepeatWidth(this.getActivity(), bitmap);
                try {
                    WallpaperManager.getInstance(this.getActivity()).setBitmap(wallpaper);
                    ToastUtil.asyncShow(this.getActivity().getString(R.string.use_wallpaper_succeed));
                    // Success returns here, which skips the error toast and leaves the use button
                    // disabled.
                    return;
                } catch (IOException e) {
                    LOG.warn("exception when WallpaperManager's setBitmap using bitmap({})", bitmap);
                }
            }
            finally {
                if (null != wallpaper) {
                    wallpaper.recycle();
                }
            }
        }
        
        // Called from the agent's reactor, so the toast and the button go through the UI loop.
        ToastUtil.asyncShow(this.getActivity().getString(R.string.use_wallpaper_error));
        this._uiLoop.submit(new Runnable() {
            @Override
            public void run() {
                enableSetWallpaper(true);
            }
        });
    }

    private void goDownload() {
        this._downloadSupport.start(this._pin);
    }

    private void onPreview() {
        FragmentHelper.showPreview(this.getActivity(), this._pin);
    }

    /**
     * Download reactor callback: a loaded bitmap replaces the current image on the UI loop, while
     * a null one is only logged.
     */
    private void onBitmapFinished(final Pin pin, final CompositeBitmap bitmap) {
        if (bitmap != null) {
            postSetBitmap(bitmap);
        }
        else {
            LOG.warn("bitmap of {} can't load", this._pin.getPinid());
        }
    }

    @Override
    public BitmapAgent.BitmapReactor<Pin> genBlobReactor(Pin pin) {
        // Returns a reactor only for this fragment's own pin, so downloads of other pins produce
        // no callbacks here. Of its events, only received and cached bitmaps are acted on.
        return (!this._pin.equals(pin)) ? null : new BitmapAgent.BitmapReactor<Pin>() {

            @Override
            public void onTransportInactived(Pin pin) throws Exception {
            }

            @Override
            public void onStartLoadFromDisk(Pin pin)
                    throws Exception {
            }

            @Override
            public void onProgress(Pin pin,
                    long currentByteSize, long totalByteSize) throws Exception {
            }

            @Override
            public void onTransportActived(Pin pin) throws Exception {
            }

            @Override
            public void onTransactionFailure(Pin pin,
                    int failureReason) throws Exception {
            }

            @Override
            public void onStartDownload(Pin pin)
                    throws Exception {
            }

            @Override
            public void onBitmapReceived(Pin pin,
                    CompositeBitmap bitmap) throws Exception {
                onBitmapFinished(pin, bitmap);
            }

            @Override
            public void onBitmapCached(Pin pin,
                    CompositeBitmap bitmap, boolean inMemoryCache) throws Exception {
                onBitmapFinished(pin, bitmap);
            }

            @Override
            public void onContentTypeReceived(Pin pin,
                    String contentType) throws Exception {
            }};
    }

    /**
     * Download start, progress and finish events are ignored; the finished image arrives through
     * genBlobReactor instead.
     */
    @Override
    public void onStarted(final Pin pin, final float percent) {
    }

    @Override
    public void onProgress(final Pin pin, final float percent) {
    }

    @Override
    public void onFinish(final Pin pin) {
    }

    private void postSetBitmap(final CompositeBitmap bitmap) {
        // Redraws with the downloaded bitmap, then rereads the downloaded flag before setOperator
        // so that the download button reflects the finished download.
        this._uiLoop.submit(new Runnable() {
            @Override
            public void run() {
                setBitmapToImageView(bitmap);
                refreshState();
                setOperator();
            }});
    }

    private void refreshState() {
        this._isDownloaded = this._downloadSupport.isDownloaded(this._pin);
    }

    private void setBitmapToImageView(final CompositeBitmap bitmap) {
        // Skipped when detached, yet callers still count the bitmap as set.
        if (! isDetached() ) {
            // use CompositeBitmapDrawable with resources of Fragment's host Activity
            this._imageView.replaceDrawable(new CompositeBitmapDrawable(this.getResources(), bitmap));
        }
    }

    private Pin _pin;
    private BitmapAgent _downloadedBitmapAgent;
    private BitmapAgent _previewBitmapAgent;

    private SIVLoader _previewLoader;
    private ExectionLoop _uiLoop;
    private DownloadSupport  _downloadSupport;

    private SmartImageView _imageView;
    private TextView _btnPreview;
    private TextView _btnUse;
    private ImageView _btnDownload;
    private ImageView _btnShare;

    /**
     * False until refreshState runs in initView; it is set from DownloadSupport and read by
     * setImage and setOperator.
     */
    private boolean _isDownloaded = false;
}
