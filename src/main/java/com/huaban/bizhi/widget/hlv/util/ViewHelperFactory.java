/*
 * Gives callers one helper per view that hides the API-level split. They call create once with the
 * view, then post frame work, set the horizontal scroll and ask about hardware acceleration
 * through the helper, without checking the version themselves.
 */
package com.huaban.bizhi.widget.hlv.util;

import android.os.Build;
import android.view.View;

import com.huaban.bizhi.widget.hlv.util.v14.ViewHelper14;
import com.huaban.bizhi.widget.hlv.util.v16.ViewHelper16;

/**
 * Picks the view helper for the running API level: animation-frame posting from 16 on, direct
 * scrollX from 14 on, plain fallbacks below.
 */
public class ViewHelperFactory {

	public static abstract class ViewHelper {
		protected View view;

		protected ViewHelper(View view) {
			this.view = view;
		}

		public abstract void postOnAnimation(Runnable action);

		public abstract void setScrollX(int value);

		public abstract boolean isHardwareAccelerated();
	}

	public static class ViewHelperDefault extends ViewHelper {

		public ViewHelperDefault(View view) {
			super(view);
		}

		@Override
		public void postOnAnimation(Runnable action) {
			// Runs the action on the view's next message rather than timed to a display frame.
			view.post(action);
		}

		@Override
		public void setScrollX(int value) {
			// Only x changes; the current y is passed back unchanged.
			view.scrollTo(value, view.getScrollY());
		}

		@Override
		public boolean isHardwareAccelerated() {
			return false;
		}
	}

	public static final ViewHelper create(View view) {
		if (Build.VERSION.SDK_INT >= 16) {
			return new ViewHelper16(view);
		} else if (Build.VERSION.SDK_INT >= 14) {
			return new ViewHelper14(view);
		}
		return new ViewHelperDefault(view);
	}
}
