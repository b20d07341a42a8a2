package org.brasatra.idiom;

/**
 * A thread that runs submitted tasks one after another.
 */
public interface ExectionLoop {
	/**
	 * Runs the task on the loop's thread as soon as possible.
	 */
	public void submit(final Runnable task);

	/**
	 * Runs the task once on the loop's thread after delayMs milliseconds.
	 */
	public void schedule(final Runnable task, final long delayMs);
}
