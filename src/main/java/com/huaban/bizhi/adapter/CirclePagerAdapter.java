/*
 * Drives a looping banner pager over an array of pins. getCount reports Integer.MAX_VALUE whenever
 * pins exist, and every pager position is reduced modulo the pin count to pick both a pin and a
 * cached page view. Page views are SmartImageViews whose Holder tag records the last position
 * bound, and their thumbnails load through an SIVLoader. leave clears their drawables and resume
 * queues them again. A tap on a page with a promotion URL downloads or opens that URL and logs it
 * to the business server. Pages without a promotion, or flagged to show detail, open the pin
 * detail view.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.PromotionLogRequest;
import com.huaban.bizhi.api.bean.PromotionLogResponse;
import com.huaban.bizhi.helper.ColorHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PriorityHelper;
import com.huaban.bizhi.helper.PromotionHelper;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SIVLoader;
import org.brasatra.android.view.SmartImageView;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CirclePagerAdapter extends PagerAdapter implements View.OnClickListener {
    private final Activity _activity;

    private final SIVLoader _imageLoader;
    private final BusinessServerAgent _bizAgent;

    /**
     * Page views keyed by pin index. instantiateItem overwrites an entry when it has to inflate a
     * replacement view.
     */
    private final SparseArray<View> mViews = new SparseArray<View>();

    /**
     * Set by refreshData; null gives a real count of 0.
     */
    private Pin[] _pins;

    private static final Logger LOG = LoggerFactory.getLogger(CirclePagerAdapter.class);

    public CirclePagerAdapter(Activity activity) {
        _activity = activity;

        final RoseApplication app = (RoseApplication) activity.getApplication();

        _imageLoader = new SIVLoader(_activity, app.getObj(BitmapAgent.class), app.getObj("ui_loop"), null);

        _bizAgent = app.getObj(BusinessServerAgent.class);
    }

    public void refreshData(Pin[] pins) {
        // Only swaps the array; the pager is not notified here.
        _pins = pins;
    }
    
    public void resume() {
        View view;
        for (int i = 0; i < mViews.size(); i++) {
            view = mViews.valueAt(i);
            final SmartImageView siv = (SmartImageView) view;
            if (LOG.isTraceEnabled()) LOG.trace("re-gain view({})'s bitmap drawable", siv);
            // Views without a URL are skipped, and one loadBitmaps call then starts every queued
            // view.
            if (((Holder) siv.getTag())._url != null) {
                _imageLoader.addView(siv);
            } else {
                if (LOG.isTraceEnabled()) LOG.trace("this view({})'s image url is null");
            }
        }
        _imageLoader.loadBitmaps();
    }
    
    public void leave() {
        View view;
        
        if (LOG.isTraceEnabled()) LOG.trace("release mViews size:{}", mViews.size());
        for (int i = 0; i < mViews.size(); i++) {
            view = mViews.valueAt(i);
            final SmartImageView siv = (SmartImageView) view;
            if (LOG.isTraceEnabled()) LOG.trace("release view({})'s bitmap drawable", siv);
            // Clears each cached page's image; resume queues those with a URL again.
            siv.replaceDrawable(null);
        }
    }
    
    // a practically endless count lets the pager cycle through the pins
    @Override
    public int getCount() {
        // With no pins it reports one page, which instantiateItem fills with only a background
        // color and a warning, storing the view under index -1.
        return getRealCount() > 0 ? Integer.MAX_VALUE : 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (LOG.isTraceEnabled()) LOG.trace("destroyItem: position({})", position);
        ((SmartImageView) object).replaceDrawable(null);
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (LOG.isTraceEnabled()) LOG.trace("instantiateItem: position({})", position);
        View view = getViewOf(position);
        // A new view is inflated when none is cached for this pin or the cached one is still
        // attached elsewhere. With two pins, live positions 4 and 6 both map to index 0, and a
        // view can have only one parent.
        if (null == view || null != view.getParent()) {
            view = inflateItem();
            mViews.append(getIndexOf(position), view);
        }

        fillContent((SmartImageView) view, position);

        container.addView(view);
        return view;
    }

    private SmartImageView inflateItem() {
        final SmartImageView view = (SmartImageView) View.inflate(_activity, R.layout.cell_banner, null);

        final Holder holder = new Holder();
        holder.setImageView(view);
        view.setOnClickListener(this);

        return view;
    }

    private void fillContent(SmartImageView view, int position) {
        // The color is derived from the raw pager position, so it shows while the thumbnail is
        // missing.
        view.setBackgroundColor(ColorHelper.genColor(position));

        Holder holder = (Holder) view.getTag();

        final Pin pin = getItemOf(position);
        if (pin != null) {
            holder._position = position;
            holder._url = pin.getThumbUrl();
            if (null != holder._url) {
                // A memory hit sets the image at once. Otherwise the old image is cleared, this
                // view is queued, and loading starts.
                if (!_imageLoader.checkAndTryLoadBitmapFromMemory(holder)) {
                    view.setImageResource(0);

                    _imageLoader.addView(view);
                    _imageLoader.loadBitmaps();
                }
            }
        } else {
            LOG.warn("error when get pin of {}", position);
        }
    }

    private SmartImageView getViewOf(int position) {
        final int index = getIndexOf(position);
        return index >= 0 ? (SmartImageView) mViews.get(index) : null;
    }

    private Pin getItemOf(int position) {
        final int index = getIndexOf(position);
        return index >= 0 ? _pins[index] : null;
    }

    private int getIndexOf(int position) {
        final int realcount = getRealCount();
        // Maps a pager position to a pin index: position 7 with 3 pins gives 1. With no pins it
        // gives -1, which callers treat as no view and no pin.
        return realcount > 0 ? position % realcount : -1;
    }

    public int getRealCount() {
        return _pins == null ? 0 : _pins.length;
    }

    private class Holder extends SIVHolder {
        /**
         * Pager position last bound to this view; getPinOfView maps it back to a pin.
         */
        int _position;
    }

    private Pin getPinOfView(View v) {
        final Holder holder = (Holder) v.getTag();
        return holder != null ? getItemOf(holder._position) : null;
    }

    @Override
    public void onClick(final View v) {
        final Pin pin = getPinOfView(v);
        if (null == pin) {
            LOG.warn("can't get pin of view {}", v);
            return ;
        }
        
        // A promotion pin is opened and logged, and it shows the detail view only when flagged. A
        // pin without a promotion URL always shows it.
        if (pin.getPromotionUrl() != null) {
            goPromotion(pin);
            uploadLog(pin);
        }
        if(pin.getPromotionUrl() == null || pin.isShowDetail()){
            FragmentHelper.showDetail(_activity, pin);
        }
    }

    private void goPromotion(final Pin pin) {

        Boolean isDownload = pin.getPromotionDownload();
        // A missing download flag counts as download, so only an explicit false opens the URL in a
        // viewer.
        if(isDownload == null || isDownload){
            goPromotionDownload(pin.getPromotionUrl());

        }else{
            goPromotionUrl(pin.getPromotionUrl());
        }
    }
    
    private void goPromotionUrl(final String url){
        if (LOG.isDebugEnabled()) {
            LOG.debug("go PromotionUrl , url:{}", url);
        }
        Intent it=new Intent(); 
        // This is an implicit VIEW intent, so startActivity throws ActivityNotFoundException if no
        // installed app handles the URI.
        it.setAction("android.intent.action.VIEW"); 
        it.setData(Uri.parse(url)); 
        _activity.startActivity(it); 
    }
    
    private void goPromotionDownload(final String url){
        PromotionHelper.download(_activity, url);
    }
    
    /**
     * The request carries only the promotion URL (see buildPromotionReq). It is sent with the
     * short timeout and the STAT priority.
     */
    private void uploadLog(final Pin pin) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("upload Promotion Log, pin:{}", pin);
        }
        
        this._bizAgent.createSignalTransaction().start(this.buildPromotionReq(pin),
                null, PromotionLogResponse.class, null,
                new TransactionPolicy()
                .timeoutFromActived(Constants.TIMEOUT_SHORT)
                .priority(PriorityHelper.STAT));
    }
    
    private PromotionLogRequest buildPromotionReq(final Pin pin) {
        return (new PromotionLogRequest())
                .setPromotionUrl(pin.getPromotionUrl());
    }

    public void cancelAllTasks() {
        // Cancels the loader's current thumbnail tasks; resume or a newly instantiated page starts
        // loading again.
        _imageLoader.cancelCurrentTasks();
    }
}
