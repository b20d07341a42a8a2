/*
 * Drives one logical request through one or more HTTP attempts, and routes each HttpStack event to
 * hooks that subclasses override. begin() stores the policy and runs onBegin on the loop.
 * sendAttempt builds and sends a request, and onActived arms the per-attempt timer. An attempt
 * ends in onCompleted, onFailure or the timer, which either hands the reply to onAttemptCompleted
 * or retries through attemptFailed. finish() marks the end once. The _finished and _detached flags
 * stop late completions, failures and timeouts from starting new attempts or reports.
 */
package org.brasatra.rosa.impl;

import io.netty.handler.codec.http.HttpResponse;

import org.brasatra.idiom.Detachable;
import org.brasatra.idiom.ExceptionUtils;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.block.Blob;
import org.brasatra.rosa.api.TransactionPolicy;
import org.brasatra.transportclient.http.HttpStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The common run of a transaction over HttpStack, on the IO loop: attempts, retries up to
 * maxRetryCount, the timeout counted from the active connection, and detach. Subclasses build
 * the request and turn HttpStack events into reactor calls; they end an attempt with
 * attemptFailed(reason) or finish().
 */
abstract class HttpTransaction implements HttpStack.HttpListener, Detachable {

	HttpTransaction(final HttpStack http, final ExectionLoop loop) {
		this._http = http;
		this._loop = loop;
	}

	/**
	 * Starts the first attempt on the loop.
	 */
	final void begin(final TransactionPolicy policy) {
		// A null policy means the defaults: one attempt and no timeout.
		this._policy = null != policy ? policy : new TransactionPolicy();
		this._retriesLeft = this._policy.getMaxRetryCount();
		this._loop.submit(new Runnable() {
			@Override
			public void run() {
				// The flags are checked again on the loop, since a detach or an early finish may
				// come between begin and this run.
				if (!_detached && !_finished) {
					onBegin();
				}
			}
		});
	}

	@Override
	public void detach() throws Exception {
		// Volatile and set right away, so callbacks that run before the queued cancel already find
		// the transaction detached.
		this._detached = true;
		this._loop.submit(new Runnable() {
			@Override
			public void run() {
				cancelAttempt();
				finish();
			}
		});
	}

	/**
	 * Runs first on the loop; the default sends the first attempt.
	 */
	void onBegin() {
		sendAttempt();
	}

	/**
	 * The request of the next attempt, or null after ending the transaction.
	 */
	abstract HttpStack.HttpRequest buildRequest();

	/**
	 * The last attempt failed: report the failure (finish() follows).
	 */
	abstract void onFinalFailure(final int reason);

	/**
	 * Frees what the transaction holds; called once, at its end (also on detach).
	 */
	void onFinished() {
	}

	void onTransportActived() {
	}

	void onTransportInactived() {
	}

	final void sendAttempt() {
		final HttpStack.HttpRequest request = buildRequest();
		if (null == request) {
			return;
		}
		// _attempt counts the attempts sent; the timeout timer compares against it to tell its own
		// attempt from a later retry.
		request.priority(this._policy.getPriority()).gzip(this._policy.isGzipEnabled());
		this._attempt++;
		this._task = this._http.send(request, this);
	}

	final void attemptFailed(final int reason) {
		// The current task is cancelled and its transport reported inactive before any retry, so a
		// retry never overlaps the attempt it replaces.
		cancelAttempt();
		if (this._detached || this._finished) {
			return;
		}
		// With maxRetryCount 2 the counter allows two resends, for three attempts in all before
		// onFinalFailure.
		if (this._retriesLeft > 0) {
			this._retriesLeft--;
			LOG.debug("retry after failure {}, {} retries left", reason, this._retriesLeft);
			sendAttempt();
		} else {
			onFinalFailure(reason);
			finish();
		}
	}

	final void finish() {
		if (!this._finished) {
			this._finished = true;
			onFinished();
		}
	}

	final boolean isDetached() {
		return this._detached;
	}

	private void cancelAttempt() {
		if (null != this._task) {
			this._task.cancel();
			this._task = null;
		}
		if (this._active) {
			this._active = false;
			if (!this._detached) {
				onTransportInactived();
			}
		}
	}

	@Override
	public void onActived() {
		if (this._detached) {
			return;
		}
		this._active = true;
		final long timeout = this._policy.getTimeoutFromActived();
		if (timeout > 0) {
			// E.g. attempt 1 is armed for 5000 ms, fails after 2 s, and attempt 2 is sent. When
			// the timer fires it sees 1 != 2 and does nothing.
			final int attempt = this._attempt;
			this._loop.schedule(new Runnable() {
				@Override
				public void run() {
					if (attempt == _attempt && null != _task && !_finished) {
						LOG.debug("attempt {} timeout after {} ms", attempt, timeout);
						attemptFailed(HttpStack.FAILURE_TIMEOUT);
					}
				}
			}, timeout);
		}
		onTransportActived();
	}

	@Override
	public void onResponse(final HttpResponse response) {
	}

	@Override
	public void onProgress(final long current, final long total) {
	}

	@Override
	public void onBodyPart(final Blob part) {
	}

	@Override
	public void onCompleted(final HttpResponse response, final Blob body) {
		// Cleared first, so a later attemptFailed from the subclass doesn't cancel a task that has
		// already completed.
		this._task = null;
		if (this._active) {
			this._active = false;
			if (!this._detached) {
				onTransportInactived();
			}
		}
		if (!this._detached && !this._finished) {
			onAttemptCompleted(response, body);
		}
	}

	abstract void onAttemptCompleted(final HttpResponse response, final Blob body);

	@Override
	public void onFailure(final Exception e) {
		// The task has already ended, so attemptFailed only reports the transport inactive and
		// then retries or fails.
		this._task = null;
		attemptFailed(HttpStack.FAILURE_IO);
	}

	/**
	 * Only 2xx counts as success; a 304 is left for the subclass to handle.
	 */
	static boolean isSuccess(final HttpResponse response) {
		final int code = response.status().code();
		return code >= 200 && code < 300;
	}

	/**
	 * Runs a reactor call, logging what it throws.
	 */
	static void safeCall(final ReactorCall call) {
		// Reactor exceptions are logged and swallowed, so they can't skip the transaction's own
		// steps that follow the call.
		try {
			call.call();
		} catch (Exception e) {
			LOG.warn("exception in reactor: {}", ExceptionUtils.exception2detail(e));
		}
	}

	interface ReactorCall {
		void call() throws Exception;
	}

	final HttpStack _http;
	final ExectionLoop _loop;
	private TransactionPolicy _policy;
	private int _retriesLeft;
	private int _attempt = 0;
	private HttpStack.HttpTask _task;
	private boolean _active = false;
	private boolean _finished = false;
	private volatile boolean _detached = false;

	private static final Logger LOG = LoggerFactory.getLogger(HttpTransaction.class);
}
