/*
 * Base for a message-driven drawing loop. The public methods, called from view or wallpaper
 * callbacks, only enqueue a message, and the subclass's handleMessage gets each message on the
 * main thread, one at a time. All events therefore reach the subclass on a single thread in the
 * order sent, apart from frame ticks, which the handler holds back.
 */
package com.widget.wp2d.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

/**
 * Turns the engine and view callbacks into messages for handleMessage, all run on the main
 * looper: 1 attaches the surface holder, 2 is a frame tick, 3 is a screen resize, 4 resumes, 5
 * pauses, 6 is a touch action carried in obj with its coordinates in arg1/arg2, and 85 detaches
 * the surface.
 */
public abstract class Renderer {

	public static final int MSG_SURFACE_CREATED = 1;
	public static final int MSG_FRAME = 2;
	public static final int MSG_SURFACE_CHANGED = 3;
	public static final int MSG_RESUME = 4;
	public static final int MSG_PAUSE = 5;
	public static final int MSG_COMMAND = 6;
	public static final int MSG_SURFACE_DESTROYED = 85;

	/**
	 * A frame tick is always delivered this many ms after it is sent, so the frame loop runs at
	 * about 30 frames per second and leaves the looper free for the other messages.
	 */
	public static final long FRAME_DELAY = 33;

	protected Handler mHandler;

	public Renderer() {
		// Bound to the main looper, so the constructor needs no looper on the calling thread.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Renderer.this.handleMessage(msg);
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// sendMessage, sendEmptyMessage and their delayed variants all pass through here,
				// so every frame tick gets the extra delay; for example, sendMessageDelayed with
				// 10 ms delivers after 43 ms.
				if (msg.what == MSG_FRAME) {
					uptimeMillis += FRAME_DELAY;
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};
	}

	public abstract void handleMessage(Message msg);

	public void surfaceCreated(SurfaceHolder holder) {
		mHandler.obtainMessage(MSG_SURFACE_CREATED, holder).sendToTarget();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Width goes in arg1 and height in arg2; format is dropped.
		mHandler.obtainMessage(MSG_SURFACE_CHANGED, width, height, holder).sendToTarget();
	}

	/**
	 * May be called twice for one surface; the second detach finds nothing left to stop.
	 */
	public void onDestroy(SurfaceHolder holder) {
		mHandler.obtainMessage(MSG_SURFACE_DESTROYED, holder).sendToTarget();
	}

	public void resumeAnimation() {
		mHandler.sendEmptyMessage(MSG_RESUME);
	}

	public void pauseAnimation() {
		mHandler.sendEmptyMessage(MSG_PAUSE);
	}

	public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
		// Only action, x and y travel with the message; z, extras and resultRequested are dropped.
		mHandler.obtainMessage(MSG_COMMAND, x, y, action).sendToTarget();
	}
}
