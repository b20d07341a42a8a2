package com.huaban.bizhi.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the app's screens.
 */
public class AbsFragment extends Fragment {

	/**
	 * True once the screen is going away: removed, detached, or its activity finishing. Results
	 * that arrive then are dropped by the callers.
	 */
	public boolean isLeaving() {
		// read once: from a worker thread the activity may go between two reads
		final Activity activity = getActivity();
		return isRemoving() || null == activity || activity.isFinishing();
	}
}
