/*
 * Shows a row of image dots for a pager and marks the dot at the current position as selected.
 * setCount appends one dot per page. setPosition then moves the selected mark, and it ignores
 * calls while the count is zero.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huaban.wallpaper.R;

public class PagerIndicator extends LinearLayout {
	
	private int mCurrent = 0;
	private int mCount = 0;
	private int mSelectorId;
	private int mSpace = 16;
	private Context mContext;
	
	public PagerIndicator(Context context) {
		this(context, null);
	}
	
	public PagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Reads the GalleryIndicator attribute set: index 0 is the dot selector and index 1 the
		// spacing, 16 pixels by default.
		TypedArray ta  = context.obtainStyledAttributes(attrs, R.styleable.GalleryIndicator);
		mSelectorId = ta.getResourceId(0, 0);
		mSpace = ta.getDimensionPixelOffset(1, 16);
		ta.recycle();
	}
	
	public void setCount(int count) {
		mCount = count;
		addChildren();
	}
	
	public void setPosition(int pos) {
		if(mCount == 0) return;

		// getChildAt here needs mCurrent within 0 to mCount-1; it starts at 0, and the clamping
		// below keeps it there.
		getChildAt(mCurrent).setSelected(false);
		// Clamps the position, so -2 selects 0 and 9 with 4 pages selects 3.
		if(pos < 0) {
			mCurrent = 0;
		} else if(pos >= mCount) {
			mCurrent = mCount - 1;
		} else {
			mCurrent = pos;
		}
		
		if (mCurrent >= 0) {
			getChildAt(mCurrent).setSelected(true);
		}
	}
	
	private void addChildren() {
		for(int i = 0; i < mCount; i++) {
			addView(createChild());
		}
	}
	
	private View createChild() {
		ImageView child = new ImageView(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = params.rightMargin = mSpace / 2;
		child.setLayoutParams(params);
		child.setImageResource(mSelectorId);
		return child;
	}

}
