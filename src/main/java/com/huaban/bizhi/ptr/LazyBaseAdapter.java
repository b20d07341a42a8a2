/*
 * Base list adapter that holds the list's latest scroll state and a first-load flag, so subclasses
 * implementing onLazyLoad can hold back work until scrolling stops. The owning list feeds scroll
 * states in through setScrollState and clears the flag, and every data change sets it again.
 */
package com.huaban.bizhi.ptr;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class LazyBaseAdapter extends BaseAdapter implements LazyAdapterLoad{

	protected Context mContext;
	/**
	 * Starts at 0, the value of SCROLL_STATE_IDLE, so isScrollIdle is true before any state
	 * arrives.
	 */
	private int mCurrentScrollState;

	private boolean isFirstLoad;

	public void setScrollState(int scrollState) {
		if(scrollState != mCurrentScrollState){
			mCurrentScrollState = scrollState;
		}
	}

	/**
	 * 判断界面是否处于静止状态
	 * @return true  未滚动 ，false：正在触屏滚动或惯性滚动
	 */
	public boolean isScrollIdle() {
		return mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}

	/**
	 * 判断界面是否正在触屏滚动
	 * @return true  正在手动触屏滚动 ，false：非手动滚动（可能在惯性滚动或不滚动）
	 */
	public boolean isTouchScrolling() {
		return mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
	}
	public LazyBaseAdapter(Context context) {
		this.mContext = context;
	}
	
	public void setFirstLoad(boolean firstLoad) {
		isFirstLoad = firstLoad;
	}

	public boolean isFirstLoad() {
		return isFirstLoad;
	}

	public void resetFirstLoad() {
		isFirstLoad = true;
	}

	@Override
	public void notifyDataSetChanged() {
		// The flag is set before observers are told, so anything they query afterwards sees true
		// until the list clears it.
		resetFirstLoad();
		super.notifyDataSetChanged();
	}
}
