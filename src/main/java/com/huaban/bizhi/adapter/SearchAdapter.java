/*
 * Adapts the pull-to-refresh waterfall adapter for search results that grow page by page. When a
 * scroll state change finds the last item visible, it asks the MoreLoader for more once. The
 * isLoading flag blocks further requests until addAllPins delivers the next batch. setHostView
 * must be called for scroll events to arrive at all.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;

import com.huaban.bizhi.api.bean.Pin;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAdapter extends PtrWaterfallAdapter implements
        PLA_AbsListView.OnScrollListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(SearchAdapter.class);

    /**
     * Set when a loadMore is issued and cleared only by addAllPins, so at most one request is
     * outstanding.
     */
    private boolean isLoading = false;
    private MoreLoader _moreLoader;

    public SearchAdapter(Activity act) {
        super(act, null, null);
    }

    public SearchAdapter setHostView(MultiColumnListView listView) {
        this._listView = listView;
        // Registers this adapter as the list's scroll listener, replacing any listener set before.
        listView.setOnScrollListener(this);
        return this;
    }

    public SearchAdapter setMoreLoader(MoreLoader loader) {
        this._moreLoader = loader;
        return this;
    }

    public void clearPins() {
        this._pins.clear();
    }

    public void addAllPins(List<Pin> pins) {
        // Cleared even when pins is null, so a failed or empty load still lets the next scroll
        // request more.
        this.isLoading = false;
        if (pins != null) {
            this._pins.addAll(pins);
        }
    }

    @Override
    public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
        super.scrollStateChanged(scrollState);
        // 滚动到了最后一个item，需进行收索数据加载
        if (view.getLastVisiblePosition() == (getCount() - 1)) {
            tryLoadMore();
        }
    }

    private void tryLoadMore() {
        // With no loader set, reaching the end does nothing.
        if (null != this._moreLoader && !this.isLoading) {
            this.isLoading = true;
            if (LOG.isInfoEnabled()) {
                LOG.info("LoadMore.");
            }
            this._moreLoader.loadMore();
        }
    }

    @Override
    public void onScroll(PLA_AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Called on the scroll thread when the end is reached. The implementer must end the cycle by
     * calling addAllPins.
     */
    static public interface MoreLoader {
        public void loadMore();
    }
}
