package com.huaban.bizhi.ptr.header;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that tells a listener when a finger moves on it and when it lifts, so the banner can
 * hold its automatic paging meanwhile.
 */
public class CustomViewPager extends ViewPager {

	public interface onMoveAndUpListener {
		void onMove();

		void onUp();
	}

	private onMoveAndUpListener _moveAndUpListener;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMoveAndUpListener(onMoveAndUpListener listener) {
		_moveAndUpListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (_moveAndUpListener != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				_moveAndUpListener.onMove();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_moveAndUpListener.onUp();
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
