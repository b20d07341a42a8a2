/*
 * Flows children left to right and wraps to a new row when the next child would reach the right
 * padding edge. onMeasure keeps the width from LinearLayout's own pass and derives the height with
 * the same walk that onLayout uses to place children, so the two loops must change together.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.huaban.wallpaper.R;

public class AutoWrapLayout extends LinearLayout {
	private int wordSpace = 2;
	private int rowSpace = 2;

	public AutoWrapLayout(Context context) {
		super(context);
	}

	public AutoWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes absent from the layout XML read as 0, replacing the field defaults of 2.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HotkeyLayout);
		// index 0: word space, index 1: row space
		this.wordSpace = a.getDimensionPixelOffset(0, 0);
		this.rowSpace = a.getDimensionPixelOffset(1, 0);
		a.recycle();
	}

	public void setRowSpace(int space) {
		this.rowSpace = space;
	}

	public void setWordSpace(int space) {
		this.wordSpace = space;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass pass measures the children, whose measured sizes both walks below read.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measureWidth(), measureHeight());
	}

	private int measureWidth() {
		return this.getMeasuredWidth();
	}

	private int measureHeight() {
		int width = measureWidth();
		int contentWidth = width - getPaddingRight();
		int count = getChildCount();

		int rowMaxHeight = 0;

		int top = getPaddingTop();
		int left = getPaddingLeft();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			rowMaxHeight = maxInt(rowMaxHeight, child.getMeasuredHeight());

			// rowMaxHeight is never reset, so each wrap steps down by the tallest child seen so
			// far. With no padding, content width 100, three children 40 wide and 20 high, and
			// both gaps 2, the third child wraps at left 84 and top becomes 22.
			if (left + childWidth >= contentWidth) {
				top += (rowSpace + rowMaxHeight);
				left = getPaddingLeft();
			}

			left += (childWidth + wordSpace);
		}

		// Adds the last row, a trailing row gap and the bottom padding; the example above gives 22
		// + 20 + 2 = 44.
		return top + rowMaxHeight + rowSpace + getPaddingBottom();
	}

	private static int maxInt(int s1, int s2) {
		return (s1 < s2 ? s2 : s1);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are positioned when this view's bounds change, or when a child was added or
		// resized, which requests a layout of this view.
		if (changed == false && !isLayoutRequested()) {
			return;
		}

		// l and r are in the parent's coordinates; the children are placed in this view's own.
		int contentWidth = (r - l) - getPaddingRight();
		int count = getChildCount();

		int rowMaxHeight = 0;

		int left = getPaddingLeft();
		int top = getPaddingTop();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			rowMaxHeight = maxInt(rowMaxHeight, child.getMeasuredHeight());

			if (left + childWidth >= contentWidth) {
				top += (rowSpace + rowMaxHeight);
				left = getPaddingLeft();
			}

			// Each child gets the running maximum height, not its own height.
			child.layout(left, top, left + childWidth, top + rowMaxHeight);

			left += (childWidth + wordSpace);
		}
	}
}
