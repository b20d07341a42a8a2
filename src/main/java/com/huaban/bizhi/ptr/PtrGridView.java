package com.huaban.bizhi.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Pull to refresh around a grid: ready to pull from the start while the grid shows its top, and
 * from the end while it shows its bottom. The grid takes the layout's grid attributes.
 */
public class PtrGridView extends PullToRefreshBase<GridView> {

	public PtrGridView(Context context) {
		super(context);
	}

	public PtrGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		final GridView grid = new GridView(context, attrs);
		// The id in attrs names this layout, not the grid inside.
		grid.setId(View.NO_ID);
		return grid;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		final GridView grid = getRefreshableView();
		return grid.getChildCount() == 0
				|| grid.getFirstVisiblePosition() == 0 && grid.getChildAt(0).getTop() >= grid.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		final GridView grid = getRefreshableView();
		final int count = grid.getChildCount();
		return count == 0 || grid.getLastVisiblePosition() == grid.getCount() - 1
				&& grid.getChildAt(count - 1).getBottom() <= grid.getHeight() - grid.getPaddingBottom();
	}
}
