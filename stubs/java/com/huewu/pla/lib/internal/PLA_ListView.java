package com.huewu.pla.lib.internal;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stands in for the list of huewu's multi-column list view library, which no registry serves.
 * Header views come first, each the full width; the adapter's items follow, each put under the
 * shortest of mColumnNumber columns. Items are measured as the content scrolls into view; only
 * the positions on screen are children, and item views leaving the screen are recycled.
 */
public class PLA_ListView extends PLA_AbsListView {

	protected int mColumnNumber = 1;

	private ListAdapter mAdapter;
	private final ArrayList<View> mHeaderViews = new ArrayList<View>();

	/** Top, height and column of each measured position. */
	private int[] mTops = new int[0];
	private int[] mHeights = new int[0];
	private int[] mColumns = new int[0];
	private int mMeasuredCount;
	private int[] mColumnBottoms = new int[0];
	private int mColumnWidth;

	private final SparseArray<View> mActive = new SparseArray<View>();
	private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();
	private boolean mInLayout;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetItems();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public PLA_ListView(Context context) {
		super(context);
	}

	public PLA_ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		mHeaderViews.add(v);
		resetItems();
		requestLayout();
	}

	public int getHeaderViewsCount() {
		return mHeaderViews.size();
	}

	public int getFirstPosition() {
		return mFirstPosition;
	}

	/**
	 * Returns the adapter as set, while the library wraps it together with the headers in a header
	 * list adapter.
	 */
	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mScrap.clear();
		mScrollOffset = 0;
		resetItems();
		requestLayout();
	}

	@Override
	public int getCount() {
		return mHeaderViews.size() + (mAdapter == null ? 0 : mAdapter.getCount());
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Empty here, so nothing scrolls or is selected; the library's ListView port moves to the
	 * position.
	 */
	@Override
	public void setSelection(int position) {
	}

	@Override
	public void requestLayout() {
		if (!mInLayout) {
			super.requestLayout();
		}
	}

	/** Forgets every item's place: the item views go to the scrap, headers stay. */
	private void resetItems() {
		for (int i = mActive.size() - 1; i >= 0; i--) {
			if (mActive.keyAt(i) >= mHeaderViews.size()) {
				recycle(mActive.valueAt(i));
				mActive.removeAt(i);
			}
		}
		mMeasuredCount = 0;
		mColumnBottoms = new int[Math.max(1, mColumnNumber)];
	}

	private void recycle(View v) {
		final int type = ((LayoutParams) v.getLayoutParams()).viewType;
		ArrayList<View> list = mScrap.get(type);
		if (list == null) {
			list = new ArrayList<View>();
			mScrap.put(type, list);
		}
		list.add(v);
	}

	private View obtainView(int position) {
		View v = mActive.get(position);
		if (v != null && !v.isLayoutRequested()) {
			return v;
		}
		if (v != null) {
			measure(v, position);
			return v;
		}
		final int headers = mHeaderViews.size();
		int type = -1;
		if (position < headers) {
			v = mHeaderViews.get(position);
		} else {
			type = mAdapter.getItemViewType(position - headers);
			final ArrayList<View> list = mScrap.get(type);
			final View scrap = list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
			v = mAdapter.getView(position - headers, scrap, this);
		}
		final ViewGroup.LayoutParams old = v.getLayoutParams();
		final LayoutParams lp = old instanceof LayoutParams ? (LayoutParams) old
				: new LayoutParams(old == null ? LayoutParams.WRAP_CONTENT : old.height);
		lp.viewType = type;
		v.setLayoutParams(lp);
		measure(v, position);
		mActive.put(position, v);
		return v;
	}

	private void measure(View v, int position) {
		final LayoutParams lp = (LayoutParams) v.getLayoutParams();
		final int width = position < mHeaderViews.size() ? getWidth() - getPaddingLeft() - getPaddingRight() : mColumnWidth;
		v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), lp.height >= 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	private int shortestColumn() {
		int col = 0;
		for (int i = 1; i < mColumnBottoms.length; i++) {
			if (mColumnBottoms[i] < mColumnBottoms[col]) {
				col = i;
			}
		}
		return col;
	}

	private int contentBottom() {
		int max = 0;
		for (int b : mColumnBottoms) {
			max = Math.max(max, b);
		}
		return max;
	}

	/** Measures positions until every column reaches bottom or all are measured. */
	private void measureTo(int bottom) {
		final int count = getCount();
		if (mTops.length < count) {
			mTops = Arrays.copyOf(mTops, count + 16);
			mHeights = Arrays.copyOf(mHeights, count + 16);
			mColumns = Arrays.copyOf(mColumns, count + 16);
		}
		while (mMeasuredCount < count && mColumnBottoms[shortestColumn()] < bottom) {
			final int p = mMeasuredCount++;
			final int h = obtainView(p).getMeasuredHeight();
			if (p < mHeaderViews.size()) {
				mTops[p] = contentBottom();
				for (int i = 0; i < mColumnBottoms.length; i++) {
					mColumnBottoms[i] = mTops[p] + h;
				}
			} else {
				final int col = shortestColumn();
				mTops[p] = mColumnBottoms[col];
				mColumnBottoms[col] += h;
				mColumns[p] = col;
			}
			mHeights[p] = h;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	@Override
	protected void layoutChildren() {
		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		final int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || mAdapter == null && mHeaderViews.isEmpty()) {
			return;
		}
		mInLayout = true;
		try {
			final int columnWidth = width / Math.max(1, mColumnNumber);
			if (columnWidth != mColumnWidth || mColumnBottoms.length != Math.max(1, mColumnNumber)) {
				mColumnWidth = columnWidth;
				resetItems();
			}
			for (int i = 0; i < mActive.size(); i++) {
				// A child that asked for layout is measured again; a new height moves all below it.
				final int p = mActive.keyAt(i);
				if (p < mMeasuredCount && mHeights[p] != obtainView(p).getMeasuredHeight()) {
					resetItems();
					break;
				}
			}
			measureTo(mScrollOffset + height);
			if (mMeasuredCount == getCount()) {
				mScrollOffset = Math.max(0, Math.min(mScrollOffset, contentBottom() - height));
			}
			int first = -1;
			int last = -1;
			for (int p = 0; p < mMeasuredCount; p++) {
				if (mTops[p] < mScrollOffset + height && mTops[p] + mHeights[p] > mScrollOffset) {
					if (first < 0) {
						first = p;
					}
					last = p;
				}
			}
			removeAllViewsInLayout();
			for (int i = mActive.size() - 1; i >= 0; i--) {
				final int p = mActive.keyAt(i);
				if (p < first || p > last) {
					if (p >= mHeaderViews.size()) {
						recycle(mActive.valueAt(i));
					}
					mActive.removeAt(i);
				}
			}
			mFirstPosition = Math.max(0, first);
			for (int p = first; p >= 0 && p <= last; p++) {
				final View v = obtainView(p);
				addViewInLayout(v, -1, v.getLayoutParams(), true);
				final int left = getPaddingLeft() + (p < mHeaderViews.size() ? 0 : mColumns[p] * mColumnWidth);
				final int top = getPaddingTop() + mTops[p] - mScrollOffset;
				v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
			}
		} finally {
			mInLayout = false;
		}
		invokeOnScroll();
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		int viewType;

		public LayoutParams(int height) {
			super(MATCH_PARENT, height);
		}
	}
}
