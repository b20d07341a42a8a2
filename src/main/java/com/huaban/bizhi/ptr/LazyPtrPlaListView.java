/*
 * Pull-to-refresh PLA list that registers itself as its own scroll listener and passes scroll
 * activity to a LazyBaseAdapter when one is set. onScroll records the visible window. Each return
 * to idle hands that window to the adapter's onLazyLoad, and the first touch scroll after a load
 * clears the adapter's first-load flag.
 */
package com.huaban.bizhi.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AbsListView;

public class LazyPtrPlaListView extends PullToRefreshPLAListView implements PLA_AbsListView.OnScrollListener{

	private int mFirstCount;
	private int mVisibleCount;
	private LazyBaseAdapter mLazyAdapter;

	public LazyPtrPlaListView(Context context, AttributeSet attrs) {
		super(context, attrs);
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

	private void init() {
		setCustomScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof LazyBaseAdapter) {
			mLazyAdapter = ((LazyBaseAdapter) adapter);
			// Sets the flag so the adapter reports that no touch scroll has happened yet with it.
			mLazyAdapter.setFirstLoad(true);
		}
		super.setAdapter(adapter);
	}
	
	/**
	 * Acts only once a LazyBaseAdapter is set through setAdapter. The adapter's own state is
	 * updated last, so inside onLazyLoad it still reports the previous state.
	 */
	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		if (null == mLazyAdapter) {
			return;
		}
		if (scrollState == PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mLazyAdapter.onLazyLoad(mFirstCount, mVisibleCount);
		}
		
		//当滑动开始后,触发后面的滑动时间
		if(mLazyAdapter.isFirstLoad() && scrollState == PLA_AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			mLazyAdapter.setFirstLoad(false);
		}

		mLazyAdapter.setScrollState(scrollState);
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Shifts the first visible position down by one, e.g. 5 is recorded as 4, and position 0
		// is recorded as -1.
		mFirstCount = firstVisibleItem - 1;
		mVisibleCount = visibleItemCount;
	}
}
