package com.huaban.bizhi.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;

/**
 * Pull to refresh around a multi-column list: ready to pull from the start while the list shows
 * its top, and from the end while it shows its bottom.
 */
public class PullToRefreshPLAListView extends PullToRefreshBase<MultiColumnListView> {

	public PullToRefreshPLAListView(Context context) {
		super(context);
	}

	public PullToRefreshPLAListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshPLAListView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshPLAListView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	protected MultiColumnListView createRefreshableView(Context context, AttributeSet attrs) {
		final MultiColumnListView list = new MultiColumnListView(context, attrs);
		// The id in attrs names this layout, not the list inside.
		list.setId(View.NO_ID);
		return list;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setCustomScrollListener(PLA_AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		final MultiColumnListView list = getRefreshableView();
		return list.getChildCount() == 0
				|| list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		final MultiColumnListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		if (list.getLastVisiblePosition() < list.getCount() - 1) {
			return false;
		}
		int bottom = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			final View child = list.getChildAt(i);
			bottom = Math.max(bottom, child.getBottom());
		}
		return bottom <= list.getHeight() - list.getPaddingBottom();
	}
}
