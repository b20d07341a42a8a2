/*
 * Feeds a horizontal gallery of pin thumbnails, with an optional image at each edge and the paging
 * footer from PagableAdapter. Positions run from the left edge if set, through the pins, to one
 * last slot. That slot is the loading footer while more pages remain, otherwise the right edge if
 * one is set. Pins and edges share one view type, so fillContent resets every view it touches.
 * Without pins, the adapter shows five empty placeholder pins.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;
import com.huaban.wallpaper.R;

import java.util.ArrayList;
import java.util.List;

import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriBannerAdapter extends PagableAdapter<SeriBannerAdapter.Holder> {

    private static final Logger LOG = LoggerFactory.getLogger(SeriBannerAdapter.class);

    private List<Pin> _pins;
    /**
     * Static, so it is built once on first use and shared across instances.
     */
    private static Drawable EMPTY_BITMAP = null;
    /**
     * A resource id above 0 turns the edge on.
     */
    private int _leftRes = 0;
    private View.OnClickListener _leftListener = null;
    private int _rightRes = 0;
    private View.OnClickListener _rightListener = null;

    public SeriBannerAdapter(Activity act,
            List<Pin> pins) {
        super(act);
        setLoadingVertical();
        // The five placeholders go through onDataChange like real data; growing from 0 to 5 rows
        // is under PAGE_SIZE, so no footer is shown.
        if (null != pins) {
            setPinsData(pins);
        }
        else {
            setPinsData(demoPins());
        }
    }
    
    /**
     * Sets the left edge image and its tap listener, then returns this for chaining; it does not
     * notify the gallery itself.
     */
    public SeriBannerAdapter setLeftEdge(int resId, final View.OnClickListener listener) {
        _leftRes = resId;
        _leftListener = listener;
        return this;
    }
    
    public SeriBannerAdapter setRightEdge(int resId, final View.OnClickListener listener) {
        _rightRes = resId;
        _rightListener = listener;
        return this;
    }

    public void setPinsData(List<Pin> pins) {
        this._pins = pins;
        this.onDataChange();
    }

    private List<Pin> demoPins() {
        return new ArrayList<Pin>() {
            private static final long serialVersionUID = 1L;

            { // Instance initializer
                for (int i = 0; i < 5; i++) {
                    add(new Pin());
                }
            }
        };
    }
    
    @Override
    protected int getRealCount() {
        return this._pins.size();
    }

    /**
     * Replaces the base count. With a left edge, 5 pins, no more pages and a right edge, the count
     * is 7: position 0 is the left edge, 1 to 5 are the pins and 6 is the right edge.
     */
    @Override
    public int getCount() {
        int count = getRealCount();
        if (_leftRes > 0) count++;
        // the loading foot takes the place of the right edge
        if (_hasMore || _rightRes > 0) count++;
        return count;
    }

    @Override
    public View inflateView() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("inflateView ");
        }
        View convertView = View.inflate(this._activity, R.layout.base_image, null);
        Holder holder = new Holder();
        holder.setImageView((SmartImageView)convertView.findViewById(R.id.pic_image));
        holder._live = convertView.findViewById(R.id.live_flag);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    protected void fillContent(int position, Holder holder) {
        if (_leftRes > 0 && 0==position) {
            setLeftEdge(holder);
        }
        else if (_rightRes > 0 && getCount()-1==position) {
            setRightEdge(holder);
        }
        else {
            // Resets the size, image, scale type and clickability that a recycled edge view may
            // still carry.
            resetImageSize(holder._view);
            holder._view.setImageResource(0);
            holder._view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder._view.setClickable(false);
            // the left edge, when there is one, takes position 0
            int realPos = _leftRes > 0 ? position - 1 : position;
            Pin pin = this._pins.get(realPos);
            // Inner pins get a drawable built locally instead of a loaded thumbnail.
            if (InnerLiveHelper.isInner(pin)) {
                holder._view.replaceDrawable(InnerLiveHelper.genInnerDrawable(_context, pin));
            } else {
                holder._url = pin.getThumbUrl();
                _imageLoader.enableForceLoadBitmaps();
                // The pin index realPos is passed here, not the gallery position.
                fillImage(holder, realPos);
            }
            // The live flag shows only for pins that PinHelper treats as live.
            holder._live.setVisibility(PinHelper.isLive(pin) ? View.VISIBLE : View.GONE);
        }
    }

    private void setLeftEdge(Holder holder) {
        setEdge(holder);
        holder._view.setImageResource(_leftRes);
        holder._view.setOnClickListener(_leftListener);
    }
    
    private void setRightEdge(Holder holder) {
        setEdge(holder);
        holder._view.setImageResource(_rightRes);
        holder._view.setOnClickListener(_rightListener);
    }
    
    /**
     * Edges hide the live flag, drop any loaded drawable and background, and fit the icon inside.
     * They also get a wider 120 dp cell, against 90 dp for pins and the footer.
     */
    private void setEdge(Holder holder) {
        holder._live.setVisibility(View.GONE);
        holder._view.replaceDrawable(null);
        holder._view.setBackgroundResource(0);
        holder._view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        resetEdgeSize(holder._view);
    }
    
    @Override
    protected Drawable getEmptyBitmap() {
        if (EMPTY_BITMAP == null) {
            EMPTY_BITMAP = new BitmapDrawable(
                    BitmapFactory.decodeResource(
                            this._context.getResources(),
                            R.drawable.default_seri_list));
        }
        return EMPTY_BITMAP;
    }
    
    @Override
    protected void resetFootSize(View v) {
        resetWidth(v, 90);
    }

    private void resetEdgeSize(View v) {
        // Sizes the image view's parent, not the image view itself.
        resetWidth((View)v.getParent(), 120);
    }

    private void resetImageSize(View v) {
        resetWidth((View)v.getParent(), 90);
    }
    
    /**
     * Replaces the layout params with a width given in dip and converted to pixels, and a height
     * that matches the parent.
     */
    private void resetWidth(View v, int w) {
        v.setLayoutParams(new EcoGallery.LayoutParams(FormatUtil.pixOfDip(w), ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Stops the image loads still queued for this gallery.
     */
    public void cancelLoadBitmap() {
        _imageLoader.cancelCurrentTasks();
    }
    
    static class Holder extends SIVHolder {
        View _live;
    }

}
