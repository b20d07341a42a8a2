/*
 * Holds the touch, fling and view-recycling logic for a horizontal adapter view and leaves the
 * placing of children to subclasses. A drag or fling becomes pixel deltas passed to scrollItemsBy,
 * which the subclass applies by changing _firstPosition and _firstLeft and calling layoutItems.
 * layoutItems moves every child into _scrap, then calls layoutChildren, which rebuilds the visible
 * children through obtainView. Scroll-state changes, and an onScroll report after each layout, go
 * to the listener set by setOnScrollListener.
 */
package com.huaban.bizhi.widget.hlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.huaban.bizhi.widget.hlv.util.ViewHelperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a horizontally scrolling adapter view: touch scrolling, flinging, recycled item views
 * and scroll-state reports. Subclasses place the children in layoutChildren, starting with item
 * _firstPosition at x = _firstLeft.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(AbsHListView view, int scrollState);

		void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	protected ListAdapter _adapter;
	/**
	 * Index of the left-most item shown; layoutItems clamps it to the last item when the data
	 * shrinks.
	 */
	protected int _firstPosition = 0;
	/**
	 * Offset of that item's left edge from the left padding; it is zero or negative when the item
	 * is partly scrolled out.
	 */
	protected int _firstLeft = 0;
	/** Item views taken off screen, kept for the adapter to reuse. */
	protected final List<View> _scrap = new ArrayList<View>();

	private OnScrollListener _scrollListener;
	private int _scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private final ViewHelperFactory.ViewHelper _helper;
	private final Scroller _scroller;
	private final int _touchSlop;
	private final int _minFling;
	private VelocityTracker _velocity;
	private float _downX;
	private float _lastX;

	/**
	 * Any data change lays the list out again, which rebuilds every child from the adapter.
	 */
	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	private final Runnable _flingStep = new Runnable() {
		@Override
		public void run() {
			if (_scroller.computeScrollOffset()) {
				final int x = _scroller.getCurrX();
				// The scroller starts at 0, so each step is the change in its x since the previous
				// frame.
				final int moved = scrollItemsBy(x - _lastFlingX);
				_lastFlingX = x;
				// Stepping goes on only while the items still move; at an end scrollItemsBy
				// returns 0, which ends the fling and reports idle.
				if (moved != 0 && !_scroller.isFinished()) {
					_helper.postOnAnimation(this);
					return;
				}
			}
			_scroller.forceFinished(true);
			setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
		}
	};
	private int _lastFlingX;

	public AbsHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_helper = ViewHelperFactory.create(this);
		_scroller = new Scroller(context);
		final ViewConfiguration vc = ViewConfiguration.get(context);
		_touchSlop = vc.getScaledTouchSlop();
		_minFling = vc.getScaledMinimumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (_adapter != null) {
			_adapter.unregisterDataSetObserver(_observer);
		}
		_adapter = adapter;
		if (_adapter != null) {
			_adapter.registerDataSetObserver(_observer);
		}
		// A new adapter starts at the first item, and the scrapped views of the old adapter are
		// dropped.
		_firstPosition = 0;
		_firstLeft = 0;
		_scrap.clear();
		removeAllViewsInLayout();
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener l) {
		_scrollListener = l;
	}

	@Override
	public int getFirstVisiblePosition() {
		return _firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		// For example, first position 3 with 4 children gives 6.
		return _firstPosition + getChildCount() - 1;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Only the lower bound is enforced here; layoutItems clamps an index past the end.
		_firstPosition = Math.max(0, position);
		_firstLeft = 0;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	/**
	 * Places the children for the current _firstPosition/_firstLeft and reports onScroll.
	 */
	protected void layoutItems() {
		// Every child is scrapped and detached before layoutChildren runs, so the adapter is
		// offered these views again instead of creating new ones.
		for (int i = 0; i < getChildCount(); i++) {
			_scrap.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (_adapter != null && _adapter.getCount() > 0) {
			_firstPosition = Math.min(_firstPosition, _adapter.getCount() - 1);
			layoutChildren();
		}
		invalidate();
		// The report follows every layout, including each step of a drag or fling.
		if (_scrollListener != null) {
			_scrollListener.onScroll(this, _firstPosition, getChildCount(),
					_adapter == null ? 0 : _adapter.getCount());
		}
	}

	protected abstract void layoutChildren();

	/**
	 * Moves the items dx pixels to the left (right for a negative dx) within the content bounds.
	 * Returns how far they actually moved.
	 */
	protected abstract int scrollItemsBy(int dx);

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downX = _lastX = ev.getX();
			// A touch during a fling stops it and takes the gesture at once, so the finger catches
			// the moving list.
			if (!_scroller.isFinished()) {
				_scroller.forceFinished(true);
				setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Past the touch slop the gesture is taken from the children, and the parent is asked
			// not to take it back.
			if (Math.abs(ev.getX() - _downX) > _touchSlop) {
				// Resetting _lastX here starts the scroll from this point, so the slop distance
				// does not make the items jump.
				_lastX = ev.getX();
				getParent().requestDisallowInterceptTouchEvent(true);
				setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_velocity == null) {
			_velocity = VelocityTracker.obtain();
		}
		_velocity.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downX = _lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (_scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& Math.abs(ev.getX() - _downX) > _touchSlop) {
				setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
			if (_scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				// A finger moving left gives a positive dx, which moves the items left; x going
				// from 300 to 290 scrolls by 10.
				scrollItemsBy((int) (_lastX - ev.getX()));
				_lastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A unit of 1000 gives the velocity in pixels per second, which is compared with the
			// scaled minimum fling velocity.
			_velocity.computeCurrentVelocity(1000);
			final int vx = (int) _velocity.getXVelocity();
			_velocity.recycle();
			_velocity = null;
			if (_scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && Math.abs(vx) > _minFling) {
				_lastFlingX = 0;
				// The velocity is negated because a finger moving right (positive vx) must move
				// the items right, which is a negative dx. The bounds are unlimited because
				// scrollItemsBy clamps at the content ends.
				_scroller.fling(0, 0, -vx, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				setScrollState(OnScrollListener.SCROLL_STATE_FLING);
				_helper.postOnAnimation(_flingStep);
			} else {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
			return true;
		}
		return false;
	}

	/**
	 * Setting the same state again reports nothing.
	 */
	private void setScrollState(int state) {
		if (_scrollState != state) {
			_scrollState = state;
			if (_scrollListener != null) {
				_scrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	/**
	 * Takes a view for the position from the adapter, reusing a scrapped one, and measures it: a
	 * fixed width or height in its LayoutParams is kept, anything else follows the list's height
	 * and the view's own width.
	 */
	protected View obtainView(int position) {
		// The most recently scrapped view is offered for reuse; the adapter may return it or a new
		// view.
		final View scrap = _scrap.isEmpty() ? null : _scrap.remove(_scrap.size() - 1);
		final View child = _adapter.getView(position, scrap, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, -1, lp, true);
		final int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// A negative width such as WRAP_CONTENT is measured unbounded. The height is always exact,
		// either the fixed value or the list's inner height, so MATCH_PARENT and WRAP_CONTENT
		// heights both fill the list.
		child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		return child;
	}
}
