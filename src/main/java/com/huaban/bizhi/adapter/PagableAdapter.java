/*
 * Adds a paging footer after the rows that a subclass supplies through getRealCount, inflateView
 * and fillContent. Building the footer starts a load through the MoreLoader when the adapter is
 * idle. The caller then reports success with onDataChange or failure with setLoadError. A
 * three-value load state decides whether the footer hides, shows loading text or offers a tap to
 * retry, and whether a new load may start.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huaban.wallpaper.R;

import org.brasatra.android.view.SIVHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PagableAdapter<HOLDER extends SIVHolder> extends ImageAdapter<HOLDER> {

    private static final Logger LOG =
            LoggerFactory.getLogger(PagableAdapter.class);
    
    /**
     * Footer load state: idle allows a new load, loading blocks repeats, and error waits for a
     * tap.
     */
    private static final int LOAD_ERROR = 2;
    private static final int LOAD_LOADING = 1;
    private static final int LOAD_IDLE = 0;

    /**
     * A load that adds fewer rows than this is taken as the last page.
     */
    public static final int PAGE_SIZE = 50;
    
    public static interface MoreLoader {
        public void doLoad();
    }
    
    /**
     * While true, the list gets one extra footer row at the end.
     */
    protected boolean _hasMore = true;
    /**
     * Row count seen at the last onDataChange, used to measure how many rows a load added.
     */
    private int _counter = 0;
    private int _loadState = LOAD_IDLE;
    private MoreLoader _moreLoader;
    private boolean _isFooterVertical = false;

    public PagableAdapter(final Activity act) {
        super(act);
    }
    
    public void setMoreLoader(MoreLoader moreLoader) {
        this._moreLoader = moreLoader;
    }

    protected void setLoadingVertical() {
        _isFooterVertical = true;
    }
    
    /**
     * Call after each successful load. Growing from 0 to 50 rows keeps _hasMore true, while
     * growing from 50 to 80 adds only 30 and turns it off. If the count did not grow, _hasMore is
     * left as it was. The state returns to idle so the next footer can load again.
     */
    public void onDataChange() {
        final int oldCount = _counter;
        _counter = getRealCount();
        if (_counter > oldCount) {
            // has more
            _hasMore = (_counter - oldCount) >= PAGE_SIZE;
        }
        _loadState = LOAD_IDLE;
        this.notifyDataSetChanged();
    }
    
    protected void resetFootSize(View convertView) {
        // override this method to change foot size
    }
    
    protected void loadMore() {
        // Without a loader the state stays idle and nothing is fetched.
        if (this._moreLoader!=null) {
            this._loadState = LOAD_LOADING;
            this._moreLoader.doLoad();
        }
    }
    
    /**
     * Does not redraw anything; the footer shows the retry text the next time it is built.
     */
    public void setLoadError() {
        this._loadState = LOAD_ERROR;
    }

    @Override
    public int getCount() {
        return _hasMore ? getRealCount()+1 : getRealCount();
    }

    @Override
    public int getViewTypeCount() {
        // A second view type exists only while the footer does, so footer views and row views are
        // kept apart when recycled.
        return _hasMore ? 2 : 1;
    }
    
    @Override
    public int getItemViewType(int position) {
        return isFoot(position) ? 1 : 0;
    }
    
    private boolean isFoot(int position) {
        return _hasMore && position==getCount()-1;
    }
    
    protected abstract int getRealCount();
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The footer is inflated anew each time and never reuses convertView.
        if (isFoot(position)) {
            view = makeFoot();
        }
        else {
            // A view without a holder tag is not a row view, so a fresh one is inflated.
            if (convertView == null || null==convertView.getTag()) {
                convertView = inflateView();
            }
            fillContent(position, (HOLDER)convertView.getTag());
            view = convertView;
        }
        return view;
    }
    
    private View makeFoot() {
        // Only the idle state starts a load, so redraws during a load or after an error start
        // none.
        if (_hasMore && _loadState==LOAD_IDLE) {
            loadMore();
        }
        View footer = View.inflate(_activity, R.layout.series_foot, null);
        resetFootSize(footer);
        refreshFoot((TextView)footer.findViewById(R.id.foot_text));
        return footer;
    }
    
    private void refreshFoot(TextView tv) {
        switch(_loadState) {
        case LOAD_IDLE:
            tv.setVisibility(View.INVISIBLE);
            break;
        case LOAD_LOADING:
            tv.setVisibility(View.VISIBLE);
            setDrawable(tv, R.drawable.icon_pin_loading_pages);
            tv.setText(R.string.loading);
            tv.setOnClickListener(null);
            break;
        case LOAD_ERROR:
            tv.setVisibility(View.VISIBLE);
            setDrawable(tv, R.drawable.icon_pin_loading_refresh);
            tv.setText(R.string.load_err_retry);
            // Retry starts the load and redraws this same text view; with no loader set, the state
            // stays error and the retry text remains.
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // retry load
                    loadMore();
                    refreshFoot((TextView)v);
                }});
            break;
        }
    }
    
    private void setDrawable(TextView tv, int iconId) {
        // Vertical footers put the icon above the text; all others put it to the left.
        if (_isFooterVertical) {
            setDrawableTop(tv, iconId);
        } else {
            setDrawableLeft(tv, iconId);
        }
    }
    
    private void setDrawableTop(TextView tv, int iconId) {
        tv.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
    }
    
    private void setDrawableLeft(TextView tv, int iconId) {
        tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
    }

}
