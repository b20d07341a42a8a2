package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu statistics SDK, which can't be had here: it sends nothing and only
 * records the calls it gets, in order, as "call:argument" lines.
 */
public class StatService {

	public static final List<String> CALLS = new ArrayList<String>();

	/**
	 * Only appends to CALLS and sends nothing, unlike the Baidu SDK, which reports to its
	 * statistics service.
	 */
	private static void record(String call, Object arg) {
		synchronized (CALLS) {
			CALLS.add(call + ":" + arg);
		}
	}

	public static void onEvent(Context context, String event, String label) {
		record("onEvent", event + "/" + label);
	}

	public static void onResume(Fragment fragment) {
		record("onResume", fragment.getClass().getSimpleName());
	}

	public static void onPause(Fragment fragment) {
		record("onPause", fragment.getClass().getSimpleName());
	}

	public static void onPageStart(Context context, String page) {
		record("onPageStart", page);
	}

	public static void onPageEnd(Context context, String page) {
		record("onPageEnd", page);
	}
}
