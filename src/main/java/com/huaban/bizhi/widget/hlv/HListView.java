/*
 * Fills the row from left to right, starting from the position held by AbsHListView, and turns
 * pixel scrolls into new start values. scrollItemsBy clamps the delta at both ends, shifts
 * _firstLeft, lets normalizeFirst move the start to the item now at the left edge, and lays the
 * items out again. Widths of items that are not on screen come from itemWidth, which builds and
 * measures a view through the adapter on every call.
 */
package com.huaban.bizhi.widget.hlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A list that lays its items out from left to right and scrolls horizontally.
 */
public class HListView extends AbsHListView {

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fills from _firstPosition at _firstLeft until the right edge, then pulls the row back when
	 * its end would leave a gap on the right.
	 */
	@Override
	protected void layoutChildren() {
		final int right = getWidth() - getPaddingRight();
		final int top = getPaddingTop();
		final int count = _adapter.getCount();
		int x = getPaddingLeft() + _firstLeft;
		// The loop stops after the last item or once the next item would start at or past the
		// right edge, so only visible items get views.
		for (int pos = _firstPosition; pos < count && x < right; pos++) {
			final View child = obtainView(pos);
			child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		final boolean atEnd = _firstPosition + getChildCount() >= count;
		if (atEnd && x < right && (_firstPosition > 0 || _firstLeft < 0)) {
			// The pull-back is capped by how far the content lies left of the padding. With 200 px
			// free on the right, start 1 at -30 and a 100 px item 0, the gap is min(200, 130) =
			// 130, which normalizeFirst turns into start 0 at 0.
			final int gap = Math.min(right - x, -_firstLeft + widthBefore(_firstPosition));
			if (gap > 0) {
				_firstLeft += gap;
				normalizeFirst();
				// Laying out again rebuilds the children for the corrected start; the gap > 0
				// check skips this when nothing would move.
				super.layoutItems();
			}
		}
	}

	@Override
	protected int scrollItemsBy(int dx) {
		if (_adapter == null || getChildCount() == 0 || dx == 0) {
			return 0;
		}
		final int oldFirst = _firstPosition;
		final int oldLeft = _firstLeft;
		if (dx > 0) {
			// never past the end: the last item's right edge stops at the right padding
			final View last = getChildAt(getChildCount() - 1);
			final boolean lastShown = _firstPosition + getChildCount() >= _adapter.getCount();
			if (lastShown) {
				// When the last item is shown with its right edge at 1100 in a 1000 px inner row,
				// at most 100 more px can scroll; a last item already inside the row gives 0.
				dx = Math.min(dx, Math.max(0, last.getRight() - (getWidth() - getPaddingRight())));
			}
		} else if (_firstPosition == 0) {
			// Scrolling right from the first item stops when its left edge reaches the padding:
			// _firstLeft -30 with dx -50 gives dx -30.
			dx = Math.max(dx, _firstLeft);
		}
		_firstLeft -= dx;
		normalizeFirst();
		layoutItems();
		// Returns dx only when the start changed, which lets a fling in AbsHListView stop at
		// either end.
		return (oldFirst != _firstPosition || oldLeft != _firstLeft) ? dx : 0;
	}

	/**
	 * Keeps _firstLeft within the first item: moves _firstPosition on past items scrolled out on
	 * the left, and back for a gap opened on the left.
	 */
	private void normalizeFirst() {
		while (_firstLeft > 0 && _firstPosition > 0) {
			_firstPosition--;
			_firstLeft -= itemWidth(_firstPosition);
		}
		if (_firstPosition == 0 && _firstLeft > 0) {
			_firstLeft = 0;
		}
		int w;
		while (_firstPosition < _adapter.getCount() - 1
				&& _firstLeft + (w = itemWidth(_firstPosition)) <= 0) {
			_firstLeft += w;
			_firstPosition++;
		}
	}

	private int widthBefore(int position) {
		int w = 0;
		for (int i = 0; i < position; i++) {
			w += itemWidth(i);
		}
		return w;
	}

	/**
	 * The view is attached only to be measured, then detached and put back in the scrap for reuse.
	 */
	private int itemWidth(int position) {
		final View child = obtainView(position);
		final int w = child.getMeasuredWidth();
		removeViewInLayout(child);
		_scrap.add(child);
		return w;
	}
}
