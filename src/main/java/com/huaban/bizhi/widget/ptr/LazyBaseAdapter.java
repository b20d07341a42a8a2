/*
 * Base adapter that keeps the list's latest scroll state and a first-load flag, so subclasses can
 * tell an idle list from a moving one and load items on demand through onLazyLoad.
 */
package com.huaban.bizhi.widget.ptr;

import android.content.Context;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;

public abstract class LazyBaseAdapter extends BaseAdapter implements LazyAdapterLoad {
	
    public void setScrollState(int scrollState){
        if (scrollState != mCurrentScrollState){
        	mCurrentScrollState = scrollState;
        }
    }
    
    public boolean isScrollIdle() {
        return mCurrentScrollState == OnScrollListener.SCROLL_STATE_IDLE;
    }

    public boolean isTouchScrolling(){
    	return mCurrentScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
    }
    public LazyBaseAdapter(Context context){
    	mContext = context;
    }

    public void setFirstLoad(boolean isFirstLoad){
    	this.isFirstLoad = isFirstLoad;
    }
    public boolean isFirstLoad() {
		return isFirstLoad;
	}
    public void resetFirstLoad(){
    	isFirstLoad = true;
    }
    
	@Override
	public void notifyDataSetChanged() {
		// Every data change sets the flag back to true before observers are notified, so views
		// rebuilt for the new data see a first load.
		resetFirstLoad();
	    super.notifyDataSetChanged();
	}
    protected Context mContext;
    /**
     * The default 0 equals SCROLL_STATE_IDLE, so a new adapter counts as idle.
     */
    private int mCurrentScrollState;
    private boolean isFirstLoad;
}
