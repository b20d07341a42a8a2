package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng analytics SDK, which can't be had here: it sends nothing and only records
 * the calls it gets, in order, as "call:argument" lines.
 */
public class MobclickAgent {

	public static final List<String> CALLS = new ArrayList<String>();

	/**
	 * Only appends to CALLS and sends nothing, unlike the Umeng SDK, which reports to its
	 * analytics service.
	 */
	private static void record(String call, Object arg) {
		synchronized (CALLS) {
			CALLS.add(call + ":" + arg);
		}
	}

	public static void openActivityDurationTrack(boolean track) {
		record("openActivityDurationTrack", track);
	}

	public static void onEvent(Context context, String event, String label) {
		record("onEvent", event + "/" + label);
	}

	public static void onKillProcess(Context context) {
		record("onKillProcess", null);
	}

	public static void onPageStart(String page) {
		record("onPageStart", page);
	}

	public static void onPageEnd(String page) {
		record("onPageEnd", page);
	}

	public static void onResume(Context context) {
		record("onResume", context);
	}

	public static void onPause(Context context) {
		record("onPause", context);
	}
}
