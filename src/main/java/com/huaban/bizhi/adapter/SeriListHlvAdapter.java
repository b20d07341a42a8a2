/*
 * Backs a vertical list where each row shows one series' date, month and title above a horizontal
 * strip of its pin thumbnails, which the inner HlvAdapter fills. With one series or none, the
 * constructor swaps in fifteen blank placeholder rows and turns paging off. Thumbnail requests go
 * through addToLoadQueue, which checks the host ListView's position and the isIdle flag that each
 * strip's scroll listener updates. refreshImages re-binds every visible thumbnail so requests
 * skipped during scrolling are issued again. setHostView must be called before any image is queued
 * or refreshed, because _listView is dereferenced without a check.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.Series;
import com.huaban.bizhi.helper.ColorHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.widget.hlv.AbsHListView;
import com.huaban.bizhi.widget.hlv.HListView;
import com.huaban.wallpaper.R;

import java.util.ArrayList;
import java.util.List;

import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriListHlvAdapter extends PagableAdapter<SeriListHlvAdapter.Holder> {

    private static final Logger LOG =
            LoggerFactory.getLogger(SeriListHlvAdapter.class);

    /**
     * Rows shown by the list; the constructor may replace it with a placeholder list, and
     * onDataChange replaces it only once no more pages are expected.
     */
    private List<Series> _series;
    private OnItemSelectedListener _itemListener;
    /**
     * Zero means not yet computed; once set, the value is shared by every instance for the life of
     * the process, as are ROW_HEIGHT and EMPTY_BITMAP.
     */
    private static int PIC_WIDTH = 0;
    private static int ROW_HEIGHT = 0;
    private static Drawable EMPTY_BITMAP = null;
    private ListView _listView;
    /**
     * Set by whichever row's horizontal strip last reported a scroll state, so one flag covers all
     * rows.
     */
    private boolean isIdle = true;

    public interface OnItemSelectedListener {
        /**
         * row is the series index in this list and col is the pin index inside that row's strip.
         */
        public void onItemSelected(int row, int col);
    }

    public SeriListHlvAdapter(final Activity act,
            final List<Series> series) {
        super(act);
        this._series = series;
        // Example: an empty list gives 15 placeholder rows, and a single series gives 16 rows with
        // the real one at index 0. With two or more series the caller's list is kept as the same
        // reference.
        if ( series.size() <= 1 ) {
            this._series = this.getDemoSeries();
            if ( series.size() == 1 ) {
                this._series.add(0, series.get(0));
            }
            this._hasMore = false;
        }
    }

    public void setHostView(final ListView lv) {
        this._listView = lv;
    }

    public SeriListHlvAdapter setOnItemSelectedListener(final OnItemSelectedListener itemListener) {
        this._itemListener = itemListener;
        return this;
    }

    public void onDataChange(List<Series> series) {
        // While more pages are expected, the current list is kept and only the superclass hook
        // runs.
        if ( !this._hasMore ) {
            this._series = series;
        }
        super.onDataChange();
    }

    protected static class Holder extends SIVHolder {
        TextView _date;
        TextView _month;
        TextView _title;
        HListView _imageGroup;
        int _position;
        HlvAdapter _rowAdapter;
    }

    private Series getSeries(int pos) {
        // Returns null past the end of the list or when there is no list.
        return (this._series != null && pos < this._series.size()) ? this._series.get(pos)
                : null;
    }

    @Override
    protected int getRealCount() {
        return this._series.size();
    }

    @Override
    public Object getItem(int position) {
        return getSeries(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    protected View inflateView() {
        final View view = View.inflate(this._activity,
                R.layout.cell_serilist_hlv, null);
        final Holder holder = new Holder();
        holder._date = (TextView) view.findViewById(R.id.seri_date);
        holder._month = (TextView) view.findViewById(R.id.seri_month);
        holder._title = (TextView) view.findViewById(R.id.seri_title);
        holder._imageGroup = (HListView) view.findViewById(R.id.seri_images);
        // Scrolling inside any row's strip feeds scrollStateChanged, which decides whether
        // thumbnails load at once in addToLoadQueue.
        holder._imageGroup.setOnScrollListener(new AbsHListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsHListView view, final int scrollState) {
                scrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(final AbsHListView view, final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {
            }
        });
        // Needs the layout params that inflation gives the strip, or this throws.
        resetRowHeight(holder._imageGroup);
        view.setTag(holder);

        return view;
    }

    private void resetRowHeight(final ViewGroup row) {
        row.getLayoutParams().height = getRowHeight();
    }

    private int getPicWidth() {
        if (PIC_WIDTH == 0) {
            // Example: a 1080 px wide screen gives round(360.0) = 360, and 1000 px gives
            // round(333.3) = 333, so about three thumbnails fit across the screen.
            PIC_WIDTH = Math.round(ScreenUtil.getScreenWidth(this._context) / 3f);
        }
        return PIC_WIDTH;
    }

    private int getRowHeight() {
        if (ROW_HEIGHT == 0) {
            // Example: a 1920 px tall screen gives 600, with the fraction cut off by the int cast.
            ROW_HEIGHT = (int) (ScreenUtil.getScreenHeight(this._context) * 0.3125f);
        }
        return ROW_HEIGHT;
    }

    private void resetImageSize(final View v) {
        v.setLayoutParams(new AbsHListView.LayoutParams(getPicWidth(), getRowHeight()));
    }

    @Override
    protected void fillContent(final int position, final Holder holder) {
        if (holder != null) {
            holder._position = position;
            final Series seri = getSeries(position);
            if (seri != null) {
                holder._date.setText(seri.getDate());
                holder._month.setText(seri.getMonth());
                holder._title.setText(seri.getTitle());
                if (seri.getColor() != null) {
                    // A series colour is parsed as a string; series without one get a colour
                    // generated from the row position.
                    holder._date.setTextColor(parseColor(seri.getColor()));
                } else {
                    holder._date.setTextColor(ColorHelper.genColor(position));
                }
            }
            // A recycled row keeps its strip adapter, and resetData plus setAdapter rebind it to
            // this row's pins and index.
            if (holder._rowAdapter == null) {
                holder._rowAdapter = new HlvAdapter();
            }
            holder._rowAdapter.resetData(position, getSeries(position).getPins());
            holder._imageGroup.setAdapter(holder._rowAdapter);
        }
    }

    protected int parseColor(final String color) {
        // -1 is passed as the second argument; as an ARGB int it is opaque white.
        return FormatUtil.parseColor(color, -1);
    }

    /**
     * Returns false when the pin or its thumbnail URL is null so the caller can show the
     * placeholder instead; otherwise it hands the image view and URL to fillImage.
     */
    private boolean setImageDrawable(final SmartImageView view, final Pin pin, final int index) {
        boolean result = false;
        if ((pin != null) && (pin.getThumbUrl() != null)) {
            final SIVHolder sivHolder = new SIVHolder().setImageView(view);
            sivHolder._url = pin.getThumbUrl();
            fillImage(sivHolder, index);
            result = true;
        }
        return result;
    }

    /**
     * One per row holder, holding that row's pins and row index; placeholder rows hold three null
     * pins.
     */
    private class HlvAdapter extends BaseAdapter {

        private Pin[] _pins;
        private int _index;

        public void resetData(final int index, final Pin[] pins) {
            this._index = index;
            this._pins = pins;
        }

        @Override
        public int getCount() {
            return (this._pins != null) ? this._pins.length : 0;
        }

        @Override
        public Object getItem(final int position) {
            return this._pins[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateView();
            }
            // Binding is split into fillContent so addImagesForLoad can rebind cells that are
            // already on screen.
            fillContent(position, convertView);
            return convertView;
        }

        protected View inflateView() {
            final View convertView = View.inflate(_activity, R.layout.base_image, null);
            resetImageSize(convertView);
            return convertView;
        }

        public void fillContent(final int position, final View view) {
            // A fresh click listener is set on every bind because a recycled cell may now stand
            // for a different row and column.
            setListener(view, this._index, position);
            final Pin pin = this._pins[position];
            view.findViewById(R.id.live_flag).setVisibility(
                    PinHelper.isLive(pin) ? View.VISIBLE : View.GONE);
            final SmartImageView siv = (SmartImageView) view.findViewById(R.id.pic_image);
            // Inner pins get a generated drawable instead of a network thumbnail; pins without a
            // usable thumbnail get the shared empty bitmap.
            if (InnerLiveHelper.isInner(pin)) {
                siv.replaceDrawable(InnerLiveHelper.genInnerDrawable(_context, pin));
            } else if (!setImageDrawable(siv, pin, position)) {
                siv.replaceDrawable(getEmptyBitmap());
            }
        }
    }

    @Override
    public void scrollStateChanged(final int scrollState) {
        this.isIdle = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        super.scrollStateChanged(scrollState);
    }

    @Override
    protected void addToLoadQueue(final SIVHolder holder) {
        // At the top of the list requests take the superclass queue. Further down they go straight
        // to the loader only while idle, and are otherwise dropped until refreshImages.
        if ( this._listView.getFirstVisiblePosition() == 0 ) {
            super.addToLoadQueue(holder);
        } else if ( this.isIdle ) {
            this._imageLoader.addView(holder._view);
        }
    }

    @Override
    public void refreshImages() {
        final int count = this._listView.getChildCount();
        // Walks only the rows that currently have views, since off-screen rows are bound again
        // when they scroll back in.
        for ( int i = 0; i < count; i++ ) {
            addImagesForLoad(this._listView.getChildAt(i));
        }
        super.refreshImages();
    }

    private void addImagesForLoad(final View v) {
        if ( v != null && v.getTag() != null ) {
            final HListView hlv = ((Holder)v.getTag())._imageGroup;
            // Turns a child index into an adapter position: with first visible 4, child 1 rebinds
            // pin 5.
            final int offset = hlv.getFirstVisiblePosition();
            final int count = hlv.getChildCount();
            final HlvAdapter hlvAdapter = (HlvAdapter) hlv.getAdapter();
            for ( int i = 0; i < count; i++ ) {
                hlvAdapter.fillContent(i + offset, hlv.getChildAt(i));
            }
        }
    }

    private void setListener(final View view, final int index, final int position) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (_itemListener != null) {
                    _itemListener.onItemSelected(index, position);
                }
            }
        });
    }

    @Override
    protected void setBackColor(final SmartImageView view, final int position) {
    }

    @Override
    protected Drawable getEmptyBitmap() {
        if ( EMPTY_BITMAP == null ) {
            // Decoded once and then shared by every empty cell in all instances.
            EMPTY_BITMAP = new BitmapDrawable(BitmapFactory.decodeResource(this._context.getResources(),
                R.drawable.default_seri_list));
        }
        return EMPTY_BITMAP;
    }

    private List<Series> getDemoSeries() {
        // Fifteen series with empty texts, each holding an array of three null pins, so every
        // placeholder row shows three empty cells.
        return new ArrayList<Series>() {
            private static final long serialVersionUID = 1L;

            {
            for ( int i = 0; i < 15; i++ ) {
                add(new Series().setDate("").setMonth("").setTitle("").setPins(new Pin[3]));
            }
            }
        };
    }
}
