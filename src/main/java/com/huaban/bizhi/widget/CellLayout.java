/*
 * Lays children out on a fixed grid whose cell size comes from setCellSize, with each child's cell
 * and span taken from its LayoutParams. onMeasure sizes every child to exactly its span times the
 * cell size. onLayout centres the occupied columns horizontally and starts the rows at the top.
 * Until setCellSize is called the cell size is zero, so every child measures to zero.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of equal cells. Each child sits at (cellX * cell width, cellY * cell height) and spans
 * spanX by spanY cells.
 */
public class CellLayout extends ViewGroup {

	private int _cellWidth;
	private int _cellHeight;

	public CellLayout(Context context) {
		super(context);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * requestLayout runs measure and layout again, since every child's size depends on the cell
	 * size.
	 */
	public void setCellSize(int width, int height) {
		_cellWidth = width;
		_cellHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.measure(MeasureSpec.makeMeasureSpec(lp.spanX * _cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(lp.spanY * _cellHeight, MeasureSpec.EXACTLY));
		}
		// The grid itself takes whatever size the parent's spec gives, not the size of its cells.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The grid is centred horizontally in the page.
		int columns = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
			// The column count is the right-most cell edge any child reaches; a child at cellX 2
			// with spanX 2 makes it 4.
			columns = Math.max(columns, lp.cellX + lp.spanX);
		}
		// A 720 px page with 160 px cells and 4 columns gives left = (720 - 640) / 2 = 40; a grid
		// wider than the page starts at 0 instead of a negative x.
		final int left = Math.max(0, (r - l - columns * _cellWidth) / 2);
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			final int x = left + lp.cellX * _cellWidth;
			final int y = lp.cellY * _cellHeight;
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0, 1, 1);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(0, 0, 1, 1);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int cellX;
		public int cellY;
		public int spanX;
		public int spanY;

		public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.spanX = spanX;
			this.spanY = spanY;
		}
	}
}
