/*
 * Adapts an Android Handler to the ExectionLoop interface, so code written against that loop runs
 * its tasks on the handler's thread, in the handler's queue order.
 */
package org.brasatra.android;

import org.brasatra.idiom.ExectionLoop;

import android.os.Handler;

public final class AndroidUtils {

	/**
	 * A loop that runs its tasks on the handler's thread: submit posts, schedule posts delayed.
	 */
	public static ExectionLoop genExectionLoopOf(final Handler handler) {
		return new ExectionLoop() {
			@Override
			public void submit(final Runnable task) {
				handler.post(task);
			}

			@Override
			public void schedule(final Runnable task, final long delayMs) {
				handler.postDelayed(task, delayMs);
			}
		};
	}

	private AndroidUtils() {
	}
}
