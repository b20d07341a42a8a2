/*
 * Holds the settings one transaction reads when it begins. Each setter stores its value and
 * returns the same object, so calls can be chained, e.g. new
 * TransactionPolicy().maxRetryCount(2).priority(1). With the defaults below, a transaction makes a
 * single attempt with no time limit, at priority 0, without gzip.
 */
package org.brasatra.rosa.api;

/**
 * How a transaction is run: retries, time limit, queue priority and gzip.
 */
public class TransactionPolicy {

	/**
	 * How many more times a failed attempt (transport, HTTP or parse error) is tried again.
	 */
	public TransactionPolicy maxRetryCount(final int maxRetryCount) {
		this._maxRetryCount = maxRetryCount;
		return this;
	}

	/**
	 * Milliseconds an attempt may take once its connection is active; -1 (or any value <= 0)
	 * means no limit.
	 */
	public TransactionPolicy timeoutFromActived(final long timeoutMs) {
		this._timeoutFromActived = timeoutMs;
		return this;
	}

	/**
	 * Queue order: a higher priority starts first.
	 */
	public TransactionPolicy priority(final int priority) {
		this._priority = priority;
		return this;
	}

	/**
	 * Asks the server for a gzip body and inflates it.
	 */
	public TransactionPolicy enableGzip(final boolean enabled) {
		this._gzipEnabled = enabled;
		return this;
	}

	public int getMaxRetryCount() {
		return this._maxRetryCount;
	}

	public long getTimeoutFromActived() {
		return this._timeoutFromActived;
	}

	public int getPriority() {
		return this._priority;
	}

	public boolean isGzipEnabled() {
		return this._gzipEnabled;
	}

	/**
	 * maxRetryCount 2 gives at most three attempts in all: the first attempt plus two retries.
	 */
	private int _maxRetryCount = 0;
	private long _timeoutFromActived = -1;
	private int _priority = 0;
	private boolean _gzipEnabled = false;
}
