/*
 * Shows a startup logo image and keeps it current across launches. The constructor reads the last
 * saved URL-and-version record from disk. tryRetainBitmap shows that URL's image only if the
 * bitmap agent already has it cached, posting the swap to the ui_loop. update asks the server for
 * the logo, sending the saved version, and onResponse saves any new record and fetches its image
 * without showing it. leave() stops later drawable swaps, and _isInCache, set by a cache hit, lets
 * onResponse skip refetching the old image.
 */
package com.huaban.bizhi.loader;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.LogoImageRequest;
import com.huaban.bizhi.api.bean.LogoImageResponse;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.PriorityHelper;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.FormatUtil;

import java.io.File;
import java.net.URI;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.android.view.SmartImageView;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.BusinessServerAgent.SignalReactor;
import org.brasatra.rosa.api.BusinessServerAgent.SignalTransaction;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoLoader {
    private final static Logger LOG = LoggerFactory.getLogger(LogoLoader.class);

    private boolean _isViewDetached = false;
    private boolean _isInCache = false;
    /**
     * Record as read at construction; it is not replaced when saveRecord writes a new one, so a
     * new logo URL is only used by a LogoLoader built after that.
     */
    private LogoImageResponse _urlAndVersion;
    private BusinessServerAgent _bizAgent;
    private RoseApplication _app;
    private BitmapAgent _bitmapAgent;
    private ExectionLoop _uiLoop;

    public LogoLoader(RoseApplication context) {
        _app = context;
        _bizAgent = _app.getObj(BusinessServerAgent.class);
        _bitmapAgent = _app.getObj("spresh_download");
        _uiLoop = _app.getObj("ui_loop");

        _urlAndVersion = readRecord();
    }

    public void tryRetainBitmap(final SmartImageView imageView) {
        // With no saved record there is no URL to look up, so nothing is shown; update() can still
        // run and sends a null version.
        if(_urlAndVersion==null){
            if(LOG.isInfoEnabled())
            {
                LOG.info("no startup image record");
            }
            return;
        }

        final URI uri = FormatUtil.parseUri(_urlAndVersion.getFileUrl());
        if(uri != null) {
            // loadFromCacheOnly does not go to the network; a miss only logs, leaving the view's
            // existing drawable in place and _isInCache false.
            _bitmapAgent.createBitmapTransaction().loadFromCacheOnly(uri, null, new BitmapAgent.BitmapInCacheReactor<Object>() {
                @Override
                public void onLoadFromCacheResult(Object ctx, CompositeBitmap bitmap, boolean isInMemoryCache) throws Exception {
                    if (bitmap != null) {
                        postReplaceDrawable(imageView, bitmap);
                        _isInCache = true;
                    } else {
                        LOG.info("image not in cache {}", uri);
                    }
                }
            }, null);
        }
    }

    public void leave() {
        _isViewDetached = true;
    }

    protected void postReplaceDrawable(final SmartImageView imageView, final CompositeBitmap bitmap) {
        // The swap runs on the ui_loop, and _isViewDetached is checked when the task runs rather
        // than when it is posted, so a leave() in between prevents touching the view.
        _uiLoop.submit(new Runnable() {
            @Override
            public void run() {
                if (!_isViewDetached) {
                    imageView.replaceDrawable(new CompositeBitmapDrawable(_app.getResources(), bitmap));
                }
            }
        });
    }

    public void update() {
        if(LOG.isInfoEnabled()) {
            LOG.info("start Transaction LogoImageRequest");
        }

        final SignalTransaction trans = _bizAgent.createSignalTransaction();
        trans.start(buildRequest(), null, LogoImageResponse.class,
                new SignalReactor<Object, LogoImageResponse>() {
                    @Override
                    public void onResponseReceived(Object ctx, LogoImageResponse response) throws Exception {
                        if(LOG.isInfoEnabled()) {
                            LOG.info(" got response {}", response);
                        }
                        onResponse(response);
                    }

                    @Override
                    public void onTransactionFailure(Object ctx, int failureReason) throws Exception {
                        LOG.warn(" failure LogoImageRequest");
                    }
                },
                new TransactionPolicy().timeoutFromActived(Constants.TIMEOUT_SHORT).priority(PriorityHelper.SPRESH));
    }

    private LogoImageRequest buildRequest() {
        return RequestBuilder.buildBase(_app,
                new LogoImageRequest().setVersion(_urlAndVersion==null?null:_urlAndVersion.getVersion()).setSession(_app.getObj("session")));
    }

    protected void onResponse(LogoImageResponse response) {
        // Two cases: a response with a file URL is saved to disk and its image fetched; otherwise,
        // if the saved record has a URL whose image was not found in cache, that image is fetched
        // again. Example: record URL A missing from cache and a response with no URL lead to a
        // fetch of A; if A had been shown from cache, nothing happens.
        if (response != null && response.getFileUrl() != null) {
            saveRecord(response);
            loadImage(response.getFileUrl());
        }else if(_urlAndVersion != null && _urlAndVersion.getFileUrl() != null && !_isInCache){
            loadImage(_urlAndVersion.getFileUrl());
        }
    }

    private void loadImage(String imageUrl) {
        final URI uri = FormatUtil.parseUri(imageUrl);
        if (uri != null) {
            if(LOG.isInfoEnabled())
            {
                LOG.info(" go loadImage {}", imageUrl);
            }
            // No reactor is given and nothing here updates the view, so the fetched image only
            // matters to a later cache lookup in tryRetainBitmap.
            _bitmapAgent.createBitmapTransaction().loadAnyway(uri, _app, null, null,
                    new TransactionPolicy().maxRetryCount(1).priority(PriorityHelper.SPRESH).enableGzip(true));
        }else{
            LOG.warn("invalid imageUrl:" + imageUrl);
        }
    }

    private void saveRecord(LogoImageResponse data) {
        String file = FilePathHelper.getSpreshRecFile(_app);
        // Null or empty means no usable storage path, and the record is skipped; onResponse still
        // fetches the image.
        if(file != null && !file.isEmpty()) {
            if(LOG.isInfoEnabled()) {
                LOG.info("saveRecord:{}", data);
            }
            // Stored as JSON text, which readRecord parses back into a LogoImageResponse.
            FileUtil.writeFile(file, JSON.toJSONString(data), false);
        }else{
            if(LOG.isInfoEnabled()) {
                LOG.info("saveRecord cancel, no disk enable.");
            }
        }
    }

    /**
     * Returns null when there is no path, no file, or empty or unreadable content.
     */
    private LogoImageResponse readRecord() {
        LogoImageResponse result = null;
        String file = FilePathHelper.getSpreshRecFile(_app);
        if(file != null && !file.isEmpty()) {
            File recFile = new File(file);
            if(recFile != null && recFile.exists()) {
                String recData = FileUtil.readFile(file);
                if(recData != null && !recData.isEmpty()) {
                    // a truncated or corrupt record counts as none
                    try {
                        result = JSON.parseObject(recData, LogoImageResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }
}
