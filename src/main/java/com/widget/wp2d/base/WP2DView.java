/*
 * Routes a SurfaceView's surface lifecycle, window visibility and touch input into a Renderer that
 * a subclass supplies. Touches pass through a GestureDetector, whose callbacks turn each gesture
 * into a renderer command with integer coordinates. Up and cancel events the detector does not
 * consume are sent as commands too.
 */
package com.widget.wp2d.base;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Shows a renderer inside the app, the way WP2DService.CustomEngine shows it as the wallpaper:
 * surface callbacks and gestures go to the renderer, which runs while the window is visible.
 */
public abstract class WP2DView extends SurfaceView implements SurfaceHolder.Callback,
		GestureDetector.OnGestureListener {

	private Renderer mRender;
	private GestureDetector mGestureDetector;

	public WP2DView(Context context) {
		super(context);
		// This is called from the constructor, so a subclass's getRenderer runs before that
		// subclass's own fields are initialised and must not depend on them.
		mRender = getRenderer();
		mGestureDetector = new GestureDetector(context, this);
		getHolder().addCallback(this);
	}

	public abstract Renderer getRenderer();

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mRender.surfaceCreated(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mRender.surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mRender.onDestroy(holder);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Any state other than VISIBLE, such as INVISIBLE or GONE, pauses.
		if (visibility == View.VISIBLE) {
			mRender.resumeAnimation();
		} else {
			mRender.pauseAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mGestureDetector.onTouchEvent(event)) {
			// An up after a tap is not consumed, because onSingleTapUp returns false, so a tap
			// sends TAP then UP. An up that ends a fling is consumed, because onFling returns
			// true, so a fling sends only FLING.
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
				mRender.onCommand(WP2DService.COMMAND_CANCEL, (int)event.getX(), (int)event.getY(), 0, null, false);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				mRender.onCommand(WP2DService.COMMAND_UP, (int)event.getX(), (int)event.getY(), 0, null, false);
		}
		// Taken whole, so that the detector sees the rest of each gesture.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mRender.onCommand(WP2DService.COMMAND_DOWN, (int)e.getX(), (int)e.getY(), 0, null, false);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		mRender.onCommand(WP2DService.COMMAND_TAP, (int)e.getX(), (int)e.getY(), 0, null, false);
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Reports where the finger is now; the scroll distances are not passed on.
		mRender.onCommand(WP2DService.COMMAND_SCROLL, (int)e2.getX(), (int)e2.getY(), 0, null, false);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The velocities travel in the x and y slots, truncated to int; for example, 1234.7 pixels
		// per second becomes 1234.
		mRender.onCommand(WP2DService.COMMAND_FLING, (int)velocityX, (int)velocityY, 0, null, false);
		return true;
	}
}
