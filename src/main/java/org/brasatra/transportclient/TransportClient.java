/*
 * Runs all submitted and delayed work on one daemon thread named transport-io, so tasks never
 * overlap and tasks without a delay run in the order submitted. exectionLoop() gives every caller
 * the one loop built in the constructor, and every task passes through safeOf before it reaches
 * the executor.
 */
package org.brasatra.transportclient;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.brasatra.idiom.ExceptionUtils;
import org.brasatra.idiom.ExectionLoop;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the IO thread: one background thread that runs every network event one after another.
 */
public class TransportClient {

	public TransportClient() {
		this._executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				final Thread thread = new Thread(r, "transport-io");
				thread.setDaemon(true);
				return thread;
			}
		});
		this._loop = new ExectionLoop() {
			@Override
			public void submit(final Runnable task) {
				_executor.execute(safeOf(task));
			}

			@Override
			public void schedule(final Runnable task, final long delayMs) {
				_executor.schedule(safeOf(task), delayMs, TimeUnit.MILLISECONDS);
			}
		};
	}

	/**
	 * The loop of the IO thread; the same one on every call.
	 */
	public ExectionLoop exectionLoop() {
		return this._loop;
	}

	/**
	 * ScheduledThreadPoolExecutor keeps a task's exception inside its future, where nothing reads
	 * it. Catching and logging the exception here makes the failure visible, and the thread goes
	 * on with the next task.
	 */
	private static Runnable safeOf(final Runnable task) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable e) {
					LOG.warn("exception on io loop: {}", ExceptionUtils.exception2detail(e));
				}
			}
		};
	}

	private final ScheduledThreadPoolExecutor _executor;
	private final ExectionLoop _loop;

	private static final Logger LOG = LoggerFactory.getLogger(TransportClient.class);
}
