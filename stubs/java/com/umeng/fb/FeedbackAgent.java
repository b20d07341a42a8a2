/*
 * Every FeedbackAgent ignores its Context and shares the static counters.
 */
package com.umeng.fb;

import android.content.Context;

/**
 * Stand-in for the Umeng feedback SDK, which can't be had here: there is no feedback service
 * behind it. sync() fetches no replies and startFeedbackActivity() opens no screen; both only
 * count their calls.
 */
public class FeedbackAgent {

	public static int syncs;
	public static int feedbackScreens;

	public FeedbackAgent(Context context) {
	}

	public void sync() {
		syncs++;
	}

	public void startFeedbackActivity() {
		feedbackScreens++;
	}
}
