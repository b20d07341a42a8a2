/*
 * Fetches the body of a URI and hands it to a reactor as a blob, using a repository of earlier
 * bodies to skip or shorten the download. onBegin looks up the stored body first and either serves
 * it right away or sends a GET that carries its validators. onAttemptCompleted stores a fresh 2xx
 * body, serves the stored one on a 304, and otherwise fails the attempt so the base class retries.
 * The stored body is held in _cached from onBegin until onFinished releases it. deliver() keeps
 * the blob held while the reactor reads it.
 */
package org.brasatra.rosa.impl;

import io.netty.handler.codec.http.HttpResponse;

import java.net.URI;

import org.brasatra.event.api.EventReceiverSource;
import org.brasatra.idiom.block.Blob;
import org.brasatra.idiom.pool.BytesPool;
import org.brasatra.rosa.api.BlobAgent;
import org.brasatra.rosa.api.HttpBodyPart;
import org.brasatra.rosa.api.HttpBodyPartRepo;
import org.brasatra.rosa.api.TransactionPolicy;
import org.brasatra.transportclient.http.HttpStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads URI bodies, keeping them in the repo: a body stored with an ETag or Last-Modified is
 * revalidated with a conditional GET (304 serves the stored one), a body stored without them is
 * served as it is, and a stored body is also served when every attempt failed. Reactors are called
 * on the loop of the event source.
 */
public class DefaultBlobAgent implements BlobAgent {

	public DefaultBlobAgent(final BytesPool pool, final HttpStack http, final EventReceiverSource source,
			final HttpBodyPartRepo repo) {
		this._http = http;
		this._source = source;
		this._repo = repo;
	}

	@Override
	public BlobTransaction createBlobTransaction() {
		return new BlobTransactionImpl();
	}

	private class BlobTransactionImpl extends HttpTransaction implements BlobTransaction {

		BlobTransactionImpl() {
			super(DefaultBlobAgent.this._http, _source.exectionLoop());
		}

		@SuppressWarnings("unchecked")
		@Override
		public <CTX> void start(final URI uri, final CTX ctx, final BlobReactor<CTX> reactor,
				final TransactionPolicy policy) {
			this._uri = uri;
			this._ctx = ctx;
			this._reactor = (BlobReactor<Object>) reactor;
			begin(policy);
		}

		@Override
		void onBegin() {
			// Without a URI there is nothing to send, so the transaction ends with a no-path
			// failure before any attempt.
			if (null == this._uri) {
				finish();
				reportFailure(HttpStack.FAILURE_NO_PATH);
				return;
			}
			if (null != _repo) {
				// A failing repository read is logged and treated as no stored body, so the
				// download still goes ahead.
				try {
					this._cached = _repo.get(this._uri);
				} catch (Exception e) {
					LOG.warn("can't read cached body of {}: {}", this._uri, e.toString());
				}
			}
			// An entry without a blob can't be served, so it is dropped and the body is fetched in
			// full.
			if (null != this._cached && null == this._cached.blob()) {
				this._cached = null;
			}
			// Without an ETag or Last-Modified the stored body can't be revalidated, so it is
			// served as it is and no request is sent.
			if (null != this._cached && null == etagOf(this._cached) && null == lastModifiedOf(this._cached)) {
				deliver(this._cached.blob(), contentTypeOf(this._cached.httpResponse()));
				return;
			}
			sendAttempt();
		}

		@Override
		HttpStack.HttpRequest buildRequest() {
			final HttpStack.HttpRequest request = new HttpStack.HttpRequest("GET", this._uri);
			// Sending both validators lets the server answer 304 when either one still matches the
			// stored body.
			if (null != this._cached) {
				final String etag = etagOf(this._cached);
				final String lastModified = lastModifiedOf(this._cached);
				if (null != etag) {
					request.header("If-None-Match", etag);
				}
				if (null != lastModified) {
					request.header("If-Modified-Since", lastModified);
				}
			}
			return request;
		}

		@Override
		void onTransportActived() {
			if (null != this._reactor) {
				safeCall(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onTransportActived(_ctx);
					}
				});
			}
		}

		@Override
		void onTransportInactived() {
			if (null != this._reactor) {
				safeCall(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onTransportInactived(_ctx);
					}
				});
			}
		}

		@Override
		public void onResponse(final HttpResponse response) {
			// Remembered for onProgress, so the progress of a 304 or error body is not reported as
			// progress of the blob.
			this._success = isSuccess(response);
			final String contentType = contentTypeOf(response);
			// Network responses report their content type here, which is why a fresh body is later
			// delivered with a null type.
			if (this._success && null != contentType && null != this._reactor && !isDetached()) {
				safeCall(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onContentTypeReceived(_ctx, contentType);
					}
				});
			}
		}

		@Override
		public void onProgress(final long current, final long total) {
			if (this._success && null != this._reactor && !isDetached()) {
				safeCall(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onProgress(_ctx, current, total);
					}
				});
			}
		}

		@Override
		void onAttemptCompleted(final HttpResponse response, final Blob body) {
			final int code = response.status().code();
			// A 2xx reply without a body falls through to attemptFailed, with its 2xx code as the
			// reason.
			if (isSuccess(response) && null != body) {
				if (null != _repo) {
					final HttpBodyPart part = new HttpBodyPart(response, body);
					try {
						// A failing store is only logged; the fresh body is delivered either way.
						_repo.put(this._uri, part);
					} catch (Exception e) {
						LOG.warn("can't cache body of {}: {}", this._uri, e.toString());
					} finally {
						part.blob().release();
					}
				}
				deliver(body, null);
			} else if (304 == code && null != this._cached) {
				deliver(this._cached.blob(), contentTypeOf(this._cached.httpResponse()));
			} else {
				attemptFailed(code);
			}
		}

		@Override
		void onFinalFailure(final int reason) {
			// After the last failed attempt, a stored body is delivered instead of the failure.
			// The finish() that attemptFailed runs next then finds _cached already null.
			if (null != this._cached) {
				LOG.info("failure {} for {}, serve the cached body", reason, this._uri);
				deliverBlob(this._cached.blob(), contentTypeOf(this._cached.httpResponse()));
				releaseCached();
			} else {
				reportFailure(reason);
			}
		}

		@Override
		void onFinished() {
			releaseCached();
		}

		/**
		 * Ends the transaction with blob (valid during the reactor calls).
		 */
		private void deliver(final Blob blob, final String contentType) {
			// retain() comes first because finish() runs onFinished, which releases the stored
			// blob. The extra hold keeps the blob readable through the reactor calls and is
			// dropped afterwards.
			blob.retain();
			try {
				finish();
				deliverBlob(blob, contentType);
			} finally {
				blob.release();
			}
		}

		private void deliverBlob(final Blob blob, final String contentType) {
			// Nothing is delivered to a missing or detached reactor; the caller still releases the
			// blob.
			if (null == this._reactor || isDetached()) {
				return;
			}
			if (null != contentType) {
				safeCall(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onContentTypeReceived(_ctx, contentType);
					}
				});
			}
			safeCall(new ReactorCall() {
				@Override
				public void call() throws Exception {
					_reactor.onBlobReceived(_ctx, blob);
				}
			});
		}

		private void reportFailure(final int reason) {
			if (null != this._reactor && !isDetached()) {
				safeCall(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onTransactionFailure(_ctx, reason);
					}
				});
			}
		}

		private void releaseCached() {
			if (null != this._cached) {
				this._cached.blob().release();
				this._cached = null;
			}
		}

		private URI _uri;
		private Object _ctx;
		private BlobReactor<Object> _reactor;
		private HttpBodyPart _cached;
		private boolean _success = false;
	}

	/**
	 * Returns null when the stored part has no response; the header lookups also return null when
	 * the header is absent.
	 */
	private static String etagOf(final HttpBodyPart part) {
		return null != part.httpResponse() ? part.httpResponse().headers().get("ETag") : null;
	}

	private static String lastModifiedOf(final HttpBodyPart part) {
		return null != part.httpResponse() ? part.httpResponse().headers().get("Last-Modified") : null;
	}

	private static String contentTypeOf(final HttpResponse response) {
		return null != response ? response.headers().get("Content-Type") : null;
	}

	private final HttpStack _http;
	private final EventReceiverSource _source;
	private final HttpBodyPartRepo _repo;

	private static final Logger LOG = LoggerFactory.getLogger(DefaultBlobAgent.class);
}
