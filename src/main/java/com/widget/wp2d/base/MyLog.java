/*
 * A thin wrapper over android.util.Log that offers the error level only.
 */
package com.widget.wp2d.base;

import android.util.Log;

/**
 * The wallpaper engine's log, under one tag.
 */
public class MyLog {

	private static final String TAG = "WP2D";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
