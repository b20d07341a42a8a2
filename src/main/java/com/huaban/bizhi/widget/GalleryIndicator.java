/*
 * Draws a row of small dots, one per item in a Gallery's adapter, and marks the dot of the
 * selected item as selected so its background selector shows it. setGallery has an effect only
 * once the gallery has an adapter. It takes over the gallery's item-selected listener, builds the
 * dots and selects the start position. Later selections arrive through onItemSelected, which moves
 * the mark and then forwards the event to any listener given to setOnItemSelectedListener.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huaban.wallpaper.R;

public class GalleryIndicator extends LinearLayout implements AdapterView.OnItemSelectedListener {
	
	private Context mContext;
	private int mCount;
	private int mCurrent;
	private int mSelectorId;
	/**
	 * Gap in pixels between dots, split as half a margin on each side of every dot.
	 */
	private int mSpace = 16;
	private Gallery mGallery;
	private AdapterView.OnItemSelectedListener mListener;
	
	public GalleryIndicator(Context context) {
		this(context, null);
	}
	
	public GalleryIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray ta  = context.obtainStyledAttributes(attrs, R.styleable.GalleryIndicator);
		// Index 0 of the styleable is the dot background selector, which is 0 when the attribute
		// is absent.
		mSelectorId = ta.getResourceId(0, 0);
		ta.recycle();
	}
	
	public void setGallery(Gallery gallery, int initPos) {
		// With no adapter nothing is attached or built.
		if(gallery.getAdapter() != null) {
			mGallery = gallery;
			// This replaces any listener already on the gallery, so other code should listen
			// through setOnItemSelectedListener instead.
			mGallery.setOnItemSelectedListener(this);
			mCount = gallery.getAdapter().getCount();
			addChildren();
			setCurrentItem(initPos);
		}
	}
	
	private void setCurrentItem(int pos) {
		View current = getChildAt(mCurrent);
		if (current != null) {
			current.setSelected(false);
		}
		// Out-of-range positions are clamped, so 7 with 5 items selects index 4. With 0 items the
		// index becomes -1 and nothing is selected, and the next call gets a null child at -1 and
		// skips it.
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
		TextView child = new TextView(mContext);
		// Each dot is a fixed 6 by 6 pixels, not scaled by density.
		LayoutParams params = new LayoutParams(6, 6);
		params.leftMargin = params.rightMargin = mSpace / 2;
		child.setLayoutParams(params);
		child.setBackgroundResource(mSelectorId);
		return child;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		setCurrentItem(position);
		if(mListener != null) {
			mListener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if(mListener != null) {
			mListener.onNothingSelected(parent);
		}
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		mListener = listener;
	}
}
