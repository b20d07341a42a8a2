/*
 * Adds scroll-state reports to the platform Gallery. onScroll sets the touch-scroll state and
 * onFling sets the fling state. After the finger lifts, or when a fling starts, a runnable polls
 * every IDLE_CHECK_DELAY ms until the items stop moving, then reports idle. Selections are passed
 * through a wrapper, so listeners receive this view as an EcoGalleryAdapterView.
 */
package com.huaban.bizhi.widget.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * A Gallery that reports its scroll state (idle, touch scroll, fling) and passes selections to
 * an EcoGalleryAdapterView listener.
 */
@SuppressWarnings("deprecation")
public class EcoGallery extends Gallery implements EcoGalleryAdapterView<SpinnerAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(int scrollState);
	}

	/** How often a moving gallery is checked for having come to rest. */
	private static final int IDLE_CHECK_DELAY = 60;

	private OnScrollListener _scrollListener;
	private int _scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private boolean _touching = false;
	/**
	 * First position and first-child left edge seen by the previous idle check.
	 */
	private int _lastFirst = -1;
	private int _lastLeft = 0;

	private final Runnable _idleCheck = new Runnable() {
		@Override
		public void run() {
			final int first = getFirstVisiblePosition();
			final int left = getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
			// Idle is reported only when no finger is down and two checks in a row saw the same
			// first position and the same left edge of the first child; otherwise the current
			// values are saved and another check is posted.
			if (!_touching && first == _lastFirst && left == _lastLeft) {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				_lastFirst = first;
				_lastLeft = left;
				postDelayed(this, IDLE_CHECK_DELAY);
			}
		}
	};

	public EcoGallery(Context context) {
		super(context);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		_scrollListener = listener;
	}

	public void setOnItemSelectedListener(final EcoGalleryAdapterView.OnItemSelectedListener listener) {
		// A null listener clears the platform listener; any other is wrapped, so the callbacks
		// name this gallery instead of the platform AdapterView type.
		super.setOnItemSelectedListener(listener == null ? null : new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(EcoGallery.this, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(EcoGallery.this);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			_touching = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			_touching = false;
			// Lifting the finger starts watching for idle; when the state is already idle, no
			// check is posted.
			watchForIdle();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		setScrollState(OnScrollListener.SCROLL_STATE_FLING);
		// The state is set before watchForIdle, which only posts a check for a state other than
		// idle.
		watchForIdle();
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	private void watchForIdle() {
		if (_scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			// Clearing the saved position drops values from an earlier watch, and removing any
			// pending check keeps a single chain of checks running.
			_lastFirst = -1;
			removeCallbacks(_idleCheck);
			postDelayed(_idleCheck, IDLE_CHECK_DELAY);
		}
	}

	private void setScrollState(int state) {
		// Setting the same state again reports nothing, so onScroll, which fires on every move,
		// reports touch scroll once.
		if (_scrollState != state) {
			_scrollState = state;
			if (_scrollListener != null) {
				_scrollListener.onScrollStateChanged(state);
			}
		}
	}
}
