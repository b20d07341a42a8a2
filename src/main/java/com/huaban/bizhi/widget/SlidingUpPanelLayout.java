/*
 * Lays out a full-size content view and a second child that slides vertically over it. The panel
 * is moved by a ViewDragHelper during drags and by smoothSlideTo for calls from code. Every
 * position change goes through onPanelDragged, which turns the panel's top into the slide offset
 * and reports it. When the motion stops, onSettled decides from the top alone whether the panel is
 * expanded, anchored or collapsed. The panel can only be moved after the first layout, because the
 * panel view and the slide range are set while measuring.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.huaban.bizhi.util.FormatUtil;

/**
 * Two children: the main content, filling the layout, and a panel that slides up over it from
 * the bottom edge. The slide offset is 0 when the panel is fully expanded (its top at the top of
 * the layout) and 1 when it is collapsed (only its top PANEL_HEIGHT_DIP strip showing). An anchor
 * point is an offset in between where the panel also rests; a panel with an anchor starts there.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	private static final int PANEL_HEIGHT_DIP = 42;
	/**
	 * The fling threshold in dp per second; the constructor multiplies it by the display density.
	 */
	private static final int MIN_FLING_VELOCITY = 400;

	private enum SlideState {
		EXPANDED, COLLAPSED, ANCHORED
	}

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);

		void onPanelAnchored(View panel);
	}

	public static class SimplePanelSlideListener implements PanelSlideListener {
		@Override
		public void onPanelSlide(View panel, float slideOffset) {
		}

		@Override
		public void onPanelCollapsed(View panel) {
		}

		@Override
		public void onPanelExpanded(View panel) {
		}

		@Override
		public void onPanelAnchored(View panel) {
		}
	}

	private final int _panelHeight;
	private final ViewDragHelper _dragHelper;
	private View _slideableView;
	private SlideState _slideState = SlideState.COLLAPSED;
	/**
	 * Layout places the panel from this offset, so the value held at the first layout decides
	 * where the panel first appears.
	 */
	private float _slideOffset = 1f;
	/**
	 * A value of 1 means no anchor; setAnchorPoint only accepts values strictly between 0 and 1.
	 */
	private float _anchorPoint = 1f;
	private int _slideRange;
	private boolean _slidingEnabled = true;
	/**
	 * Set by the first layout. Before it, moves are refused and setAnchorPoint changes the
	 * starting position instead.
	 */
	private boolean _laidOut = false;
	private PanelSlideListener _listener;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		_panelHeight = FormatUtil.pixOfDip(PANEL_HEIGHT_DIP);
		// ViewDragHelper scales its touch slop by 1 / sensitivity, so 0.5 doubles the distance a
		// finger must move before a drag starts.
		_dragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
		_dragHelper.setMinVelocity(MIN_FLING_VELOCITY * getResources().getDisplayMetrics().density);
	}

	/**
	 * Offsets between 0 and 1 set an anchor; the panel starts at it when it is set before the
	 * first layout.
	 */
	public void setAnchorPoint(float anchorPoint) {
		if (anchorPoint > 0 && anchorPoint < 1) {
			_anchorPoint = anchorPoint;
			if (!_laidOut) {
				_slideOffset = anchorPoint;
				_slideState = SlideState.ANCHORED;
			}
		}
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		_listener = listener;
	}

	public void setSlidingEnabled(boolean enabled) {
		_slidingEnabled = enabled;
	}

	public boolean isExpanded() {
		return _slideState == SlideState.EXPANDED;
	}

	public boolean isAnchored() {
		return _slideState == SlideState.ANCHORED;
	}

	/**
	 * Slides the panel to the given offset: 0 expands it fully, the anchor point anchors it.
	 */
	public boolean expandPane(float slideOffset) {
		return smoothSlideTo(slideOffset);
	}

	public boolean collapsePane() {
		return smoothSlideTo(1f);
	}

	/**
	 * Returns false and does nothing before the first layout or without a panel. Otherwise it
	 * starts the animation, or, when the panel is already at the target, settles at once so the
	 * state and listener still update.
	 */
	private boolean smoothSlideTo(float slideOffset) {
		if (!_laidOut || _slideableView == null) {
			return false;
		}
		if (_dragHelper.smoothSlideViewTo(_slideableView, _slideableView.getLeft(), topFor(slideOffset))) {
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			onSettled();
		}
		return true;
	}

	private int topFor(float slideOffset) {
		// With padding 0 and a range of 800, offset 0.5 maps to a top of 400, 0 maps to the top
		// and 1 maps to 800, where only the top strip shows.
		return getPaddingTop() + (int) (slideOffset * _slideRange);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		final int w = width - getPaddingLeft() - getPaddingRight();
		final int h = height - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		// The second child is the panel; with one child there is nothing to slide, and touch
		// handling stays off.
		_slideableView = getChildCount() > 1 ? getChildAt(1) : null;
		// The range is the inner height less the strip left showing when collapsed; both children
		// get the full inner size, so the panel keeps its height and only moves.
		_slideRange = h - _panelHeight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final int top = child == _slideableView ? topFor(_slideOffset) : getPaddingTop();
			child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(),
					top + child.getMeasuredHeight());
		}
		// The first layout reports the starting offset, so listeners can match the initial
		// position.
		if (!_laidOut) {
			_laidOut = true;
			dispatchSlide();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The expanded panel leaves its touches to its content, which drags itself down.
		if (!_slidingEnabled || _slideableView == null || isExpanded()) {
			_dragHelper.cancel();
			return false;
		}
		// Otherwise ViewDragHelper decides whether the gesture becomes a drag of the panel.
		return _dragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!_slidingEnabled || _slideableView == null) {
			return super.onTouchEvent(ev);
		}
		_dragHelper.processTouchEvent(ev);
		// Touches over the panel are consumed; others are left unhandled.
		return _dragHelper.isViewUnder(_slideableView, (int) ev.getX(), (int) ev.getY());
	}

	@Override
	public void computeScroll() {
		// Drives the settle animation started by smoothSlideTo or by a release, one frame at a
		// time, until the helper reports it is done.
		if (_dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private void onPanelDragged(int top) {
		// A range of zero or less, as before measuring or when the layout is no taller than the
		// strip, gives offset 0 instead of a division by it.
		_slideOffset = _slideRange <= 0 ? 0 : (float) (top - getPaddingTop()) / _slideRange;
		dispatchSlide();
	}

	private void dispatchSlide() {
		if (_listener != null && _slideableView != null) {
			_listener.onPanelSlide(_slideableView, _slideOffset);
		}
	}

	/**
	 * Called when the panel comes to rest: names the state it rests in and reports it.
	 */
	private void onSettled() {
		final int top = _slideableView.getTop();
		// The offset is refreshed from the actual top first, so the listener's last onPanelSlide
		// matches the resting place.
		onPanelDragged(top);
		// A top at or above the offset-0 top counts as expanded and one at or below the offset-1
		// top as collapsed. Every position in between counts as anchored, even when it is not the
		// anchor point.
		if (top <= topFor(0)) {
			_slideState = SlideState.EXPANDED;
			if (_listener != null) _listener.onPanelExpanded(_slideableView);
		} else if (top >= topFor(1f)) {
			_slideState = SlideState.COLLAPSED;
			if (_listener != null) _listener.onPanelCollapsed(_slideableView);
		} else {
			_slideState = SlideState.ANCHORED;
			if (_listener != null) _listener.onPanelAnchored(_slideableView);
		}
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return _slidingEnabled && child == _slideableView;
		}

		@Override
		public void onViewDragStateChanged(int state) {
			// Idle marks the end of a drag or a settle, and the resting state is worked out then.
			if (state == ViewDragHelper.STATE_IDLE && _slideableView != null) {
				onSettled();
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			onPanelDragged(top);
			invalidate();
		}

		/**
		 * Releases snap to the nearest rest position in the fling's direction: expanded, the
		 * anchor or collapsed.
		 */
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// Without an anchor the anchor becomes 0, so the middle choice below also means
			// expanding. With anchor 0.5, an upward fling from 0.7 stops at 0.5 and one from 0.3
			// goes on to 0; a release with no vertical speed expands at 0.2 (below 0.25) and
			// anchors at 0.6 (below 0.75).
			final float anchor = _anchorPoint < 1f ? _anchorPoint : 0f;
			float target;
			if (yvel < 0) {
				target = _slideOffset > anchor ? anchor : 0f;
			} else if (yvel > 0) {
				target = _slideOffset < anchor ? anchor : 1f;
			} else if (_slideOffset < anchor / 2) {
				target = 0f;
			} else if (_slideOffset < (anchor + 1f) / 2) {
				target = anchor;
			} else {
				target = 1f;
			}
			_dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(target));
			invalidate();
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return _slideRange;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// Keeps drags between the expanded top and the collapsed top.
			return Math.min(Math.max(top, topFor(0)), topFor(1f));
		}
	}
}
