/*
 * Pull-to-refresh staggered list that installs itself as its own scroll listener to drive a
 * LazyBaseAdapter. onScroll records the visible range, and when scrolling settles to idle
 * onScrollStateChanged asks the adapter to load that range. It also clears the adapter's
 * first-load flag on the first touch scroll and keeps the adapter's scroll state current. Adapters
 * of any other type are passed on without this handling.
 */
package com.huaban.bizhi.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.huaban.bizhi.widget.pla.PLA_AbsListView;

public class LazyPtrPlaListView extends PullToRefreshPLAListView implements PLA_AbsListView.OnScrollListener{

	private LazyBaseAdapter mLazyAdapter;
	private int mFirstCount;
	private int mVisibleCount;

	@Override
	public void setAdapter(ListAdapter adapter) {
		if(adapter instanceof LazyBaseAdapter){
			mLazyAdapter = (LazyBaseAdapter) adapter;
			mLazyAdapter.setFirstLoad(true);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		// nothing to load without a lazy adapter
		if(mLazyAdapter == null){
			return;
		}
		if(scrollState == PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			// The range comes from the latest onScroll call and stays 0, 0 if none has happened
			// yet.
			mLazyAdapter.onLazyLoad(mFirstCount,mVisibleCount);
		}
		if(mLazyAdapter.isFirstLoad()){
			// Idle and fling leave the flag set, and only a touch scroll clears it.
			if(scrollState == PLA_AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				mLazyAdapter.setFirstLoad(false);
			}
		}
		mLazyAdapter.setScrollState(scrollState);
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With the header in row 0, a firstVisibleItem of 1 gives 0, the first adapter item.
		mFirstCount = firstVisibleItem - 1;
		mVisibleCount = visibleItemCount;
		//这里需要减去HeaderView的高度是1
	}

	public LazyPtrPlaListView(Context context, AttributeSet attrs){
		super(context,attrs);
		init();
	}
	public LazyPtrPlaListView(Context context, Mode mode,
			AnimationStyle style) {
		super(context, mode, style);
		init();
	}
	public LazyPtrPlaListView(Context context, Mode mode) {
		super(context, mode);
		init();
	}
	
	public LazyPtrPlaListView(Context context) {
		super(context);
		init();
	}
	/**
	 * All four constructors call this, so the listener is installed whichever one is used.
	 */
	private void init(){
		setCustomScrollListener(this);
	}
}
