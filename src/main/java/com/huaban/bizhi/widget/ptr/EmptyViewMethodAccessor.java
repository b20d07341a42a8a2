package com.huaban.bizhi.widget.ptr;

import android.view.View;

/**
 * Wraps the empty view setters of the adapter views used by
 * {@link PullToRefreshBase} and its sub-classes in an interface.
 */
public interface EmptyViewMethodAccessor {

    /**
     * wrap the parent view's setEmptyView(View)
     * @param emptyView
     */
    void setEmptyViewInternal(View emptyView);

    /**
     * wrap the parent view's setEmptyView(View)
     * @param emptyView
     */
    void setEmptyView(View emptyView);
}
