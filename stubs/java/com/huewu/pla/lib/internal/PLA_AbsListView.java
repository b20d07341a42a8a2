package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Stands in for the scrolling base of huewu's multi-column list view library, which no registry
 * serves: a vertical adapter view that scrolls its content by touch, fling and smoothScrollBy, and
 * tells an OnScrollListener its scroll state and the positions on screen. Subclasses lay out the
 * children for the current scroll offset.
 */
public abstract class PLA_AbsListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** Position of the first child. */
	protected int mFirstPosition;

	/** Content pixels scrolled above the top edge. */
	protected int mScrollOffset;

	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFling;
	private final int mMaxFling;
	private float mDownY;
	private float mLastY;
	private boolean mDragging;

	private final Runnable mFlinger = new Runnable() {
		@Override
		public void run() {
			if (!mScroller.computeScrollOffset()) {
				reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				return;
			}
			final int dy = mScroller.getCurrY() - mScrollOffset;
			if (!trackMotionScroll(dy) && dy != 0) {
				// An edge was reached.
				mScroller.forceFinished(true);
				reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				return;
			}
			postOnAnimation(this);
		}
	};

	public PLA_AbsListView(Context context) {
		this(context, null);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinFling = conf.getScaledMinimumFlingVelocity();
		mMaxFling = conf.getScaledMaximumFlingVelocity();
		mScroller = new OverScroller(context);
		setWillNotDraw(false);
	}

	/** Lays out the children for mScrollOffset, clamping it to the content. */
	protected abstract void layoutChildren();

	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
		invokeOnScroll();
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	protected void invokeOnScroll() {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), getCount());
		}
	}

	private void reportScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	/** Scrolls the content by dy pixels; false when it could not move. */
	protected boolean trackMotionScroll(int dy) {
		final int old = mScrollOffset;
		mScrollOffset = Math.max(0, mScrollOffset + dy);
		layoutChildren();
		invalidate();
		return old != mScrollOffset;
	}

	public void smoothScrollBy(int distance, int duration) {
		mScroller.forceFinished(true);
		mScroller.startScroll(0, mScrollOffset, 0, distance, duration);
		reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
		removeCallbacks(mFlinger);
		postOnAnimation(mFlinger);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = ev.getY();
			mDragging = !mScroller.isFinished();
			if (mDragging) {
				mScroller.forceFinished(true);
				reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
				mLastY = ev.getY();
				reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = ev.getY();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
				reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
			if (mDragging) {
				trackMotionScroll((int) (mLastY - ev.getY()));
				mLastY = ev.getY();
			}
			break;
		// No tap here calls performItemClick, so an OnItemClickListener never fires, unlike the
		// library's AbsListView port, which reports item taps.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
			final int velocity = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (mDragging && Math.abs(velocity) > mMinFling) {
				mScroller.fling(0, mScrollOffset, 0, -velocity, 0, 0, 0, Integer.MAX_VALUE);
				reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
				postOnAnimation(mFlinger);
			} else {
				reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
			mDragging = false;
			break;
		}
		return true;
	}
}
