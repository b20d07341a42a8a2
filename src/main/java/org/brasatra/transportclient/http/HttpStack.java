/*
 * Sends HTTP requests through HttpURLConnection on a pool of worker threads and reports each step
 * to a listener by posting events onto an execution loop. send wraps the request in an Exchange,
 * which is at once the queued task, the priority key and the cancel handle. Its run method
 * connects, writes the body, turns the status and headers into a Netty HttpResponse, then reads
 * the body into arrays taken from the BytesPool. Every listener call goes through post, which
 * drops calls after a cancel but still hands pooled arrays back.
 */
package org.brasatra.transportclient.http;

import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.brasatra.event.api.EventReceiverSource;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.block.Blob;
import org.brasatra.idiom.block.BytesBlob;
import org.brasatra.idiom.pool.BytesPool;
import org.brasatra.transportclient.TransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client: requests run on up to maxConnections worker threads, queued by priority (higher
 * first, then in order of sending); every listener call is made on the IO loop.
 */
public class HttpStack {

	/** failure reasons below 0; HTTP failures are reported with their status code */
	public static final int FAILURE_IO = -1;
	public static final int FAILURE_TIMEOUT = -2;
	public static final int FAILURE_PARSE = -3;
	public static final int FAILURE_NO_PATH = -4;

	public HttpStack(final BytesPool pool, final EventReceiverSource source, final TransportClient client,
			final int maxConnections) {
		this._pool = pool;
		// One of source and client must be non-null. Listeners run on the source's loop when a
		// source is given, and on the client's IO loop otherwise.
		this._loop = null != source ? source.exectionLoop() : client.exectionLoop();
		final int threads = Math.max(1, maxConnections);
		// Core and maximum size are equal, so a request goes straight to a new worker while fewer
		// than threads workers exist. Only requests that wait in the PriorityBlockingQueue are
		// ordered by Exchange.compareTo. A maxConnections of zero or less still gives one worker.
		this._workers = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(final Runnable r) {
						final Thread thread = new Thread(r, "http-worker");
						thread.setDaemon(true);
						return thread;
					}
				});
		// Idle workers end after 30 seconds, so a stack with no traffic holds no threads.
		this._workers.allowCoreThreadTimeOut(true);
	}

	/**
	 * The loop on which listeners are called.
	 */
	public ExectionLoop exectionLoop() {
		return this._loop;
	}

	public BytesPool bytesPool() {
		return this._pool;
	}

	public HttpTask send(final HttpRequest request, final HttpListener listener) {
		// The shared counter gives each exchange a rising sequence number, which settles ties
		// between equal priorities in order of sending.
		final Exchange exchange = new Exchange(request, listener, this._seq.getAndIncrement());
		this._workers.execute(exchange);
		return exchange;
	}

	public static class HttpRequest {
		public HttpRequest(final String method, final URI uri) {
			this._method = method;
			this._uri = uri;
		}

		public HttpRequest header(final String name, final String value) {
			this._headers.put(name, value);
			return this;
		}

		public HttpRequest body(final byte[] body, final String contentType) {
			this._body = body;
			return header("Content-Type", contentType);
		}

		public HttpRequest priority(final int priority) {
			this._priority = priority;
			return this;
		}

		/**
		 * Asks for a gzip body and inflates it.
		 */
		public HttpRequest gzip(final boolean gzip) {
			this._gzip = gzip;
			return this;
		}

		/**
		 * Hands the body to onBodyPart piece by piece instead of as one Blob to onCompleted.
		 */
		public HttpRequest streamBody(final boolean stream) {
			this._streamBody = stream;
			return this;
		}

		public URI uri() {
			return this._uri;
		}

		private final String _method;
		private final URI _uri;
		private final Map<String, String> _headers = new LinkedHashMap<String, String>();
		private byte[] _body;
		private int _priority = 0;
		private boolean _gzip = false;
		private boolean _streamBody = false;
	}

	/**
	 * Called on the IO loop, never after HttpTask.cancel(). Blobs are valid during the call only.
	 */
	public interface HttpListener {
		public void onActived();

		public void onResponse(final HttpResponse response);

		public void onProgress(final long current, final long total);

		public void onBodyPart(final Blob part);

		/**
		 * body is null when streamed or when the response had none.
		 */
		public void onCompleted(final HttpResponse response, final Blob body);

		public void onFailure(final Exception e);
	}

	public interface HttpTask {
		public void cancel();
	}

	private class Exchange implements Runnable, Comparable<Exchange>, HttpTask {

		Exchange(final HttpRequest request, final HttpListener listener, final long seq) {
			this._request = request;
			this._listener = listener;
			this._seq = seq;
		}

		@Override
		public int compareTo(final Exchange o) {
			// Higher priority sorts first, so priority 5 comes before priority 0. With equal
			// priorities, seq 3 comes before seq 7.
			if (this._request._priority != o._request._priority) {
				return this._request._priority > o._request._priority ? -1 : 1;
			}
			return this._seq < o._seq ? -1 : (this._seq == o._seq ? 0 : 1);
		}

		@Override
		public void cancel() {
			this._cancelled = true;
			_workers.remove(this);
			final HttpURLConnection conn = this._conn;
			if (null != conn) {
				conn.disconnect();
			}
		}

		@Override
		public void run() {
			if (this._cancelled) {
				return;
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) this._request._uri.toURL().openConnection();
				this._conn = conn;
				// cancel may have come after the first check but before _conn was stored, when it
				// had no connection to close; checking again here stops that case.
				if (this._cancelled) {
					return;
				}
				conn.setConnectTimeout(DEFAULT_TIMEOUT_MS);
				conn.setReadTimeout(DEFAULT_TIMEOUT_MS);
				conn.setRequestMethod(this._request._method);
				for (Map.Entry<String, String> entry : this._request._headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
				if (this._request._gzip) {
					conn.setRequestProperty("Accept-Encoding", "gzip");
				}
				if (null != this._request._body) {
					conn.setDoOutput(true);
					// Fixed-length mode must be set before connect. It sends the body without
					// buffering it whole and sets Content-Length.
					conn.setFixedLengthStreamingMode(this._request._body.length);
				}
				conn.connect();
				post(new Event() {
					void fire() {
						_listener.onActived();
					}
				});
				if (null != this._request._body) {
					final OutputStream os = conn.getOutputStream();
					os.write(this._request._body);
					os.close();
				}
				final int code = conn.getResponseCode();
				final HttpResponse response = toResponse(conn, code);
				post(new Event() {
					void fire() {
						_listener.onResponse(response);
					}
				});
				// A status of 400 or more is not treated as a failure here. Its error body is read
				// and handed to onCompleted like any other body.
				final Blob body = readBody(conn, code);
				post(new Event() {
					void fire() {
						_listener.onCompleted(response, body);
					}

					// done runs even when a cancel drops the event, so the body's pooled array
					// goes back to the pool either way.
					void done() {
						if (null != body) {
							body.release();
						}
					}
				});
			} catch (final Exception e) {
				// Any exception, including one caused by cancel's disconnect, is posted as
				// onFailure, and post drops it if the exchange is cancelled.
				LOG.debug("http {} {} failed: {}", this._request._method, this._request._uri, e.toString());
				post(new Event() {
					void fire() {
						_listener.onFailure(e);
					}
				});
			} finally {
				if (null != conn) {
					conn.disconnect();
				}
			}
		}

		private Blob readBody(final HttpURLConnection conn, final int code) throws IOException {
			// Error statuses are read from the error stream, which is null when there is no body.
			// That case returns a null Blob.
			InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (null == is) {
				return null;
			}
			try {
				final boolean gzipped = "gzip".equalsIgnoreCase(conn.getContentEncoding());
				if (gzipped) {
					is = new GZIPInputStream(is);
				}
				// With gzip, Content-Length counts compressed bytes, so total becomes -1
				// (unknown). getContentLength also gives -1 when the header is missing.
				final long total = gzipped ? -1 : conn.getContentLength();
				// Whole-body mode asks for a buffer of the expected length, or of 1 byte when the
				// length is unknown or zero, and grows it as needed. Stream mode uses chunks of a
				// fixed 64 KiB.
				final int chunkSize = this._request._streamBody ? STREAM_CHUNK : (int) Math.max(total, 1);
				byte[] bytes = _pool.retainBytes(chunkSize);
				int length = 0;
				long received = 0;
				long lastProgressAt = 0;
				int read;
				try {
					while ((read = is.read(bytes, length, bytes.length - length)) >= 0) {
						if (this._cancelled) {
							throw new IOException("cancelled");
						}
						length += read;
						received += read;
						// A full buffer is replaced or grown at once, so the next read always has
						// room. A read with zero bytes left would return 0 and loop forever. For
						// example, a 1000-byte buffer filled by the last data read grows to 2000
						// bytes, and the next read returns -1.
						if (length == bytes.length) {
							if (this._request._streamBody) {
								postPart(bytes, length);
								bytes = _pool.retainBytes(chunkSize);
								length = 0;
							} else {
								final byte[] bigger = _pool.retainBytes(bytes.length * 2);
								System.arraycopy(bytes, 0, bigger, 0, length);
								_pool.releaseBytes(bytes);
								bytes = bigger;
							}
						}
						final long now = System.currentTimeMillis();
						// During the read, progress is posted at most once every 100 ms. Because
						// lastProgressAt starts at 0, the first read always posts.
						if (now - lastProgressAt >= PROGRESS_INTERVAL_MS) {
							lastProgressAt = now;
							postProgress(received, total);
						}
					}
					// A body shorter than its announced length counts as an IO failure, for
					// example 600 bytes received of 1000.
					if (total >= 0 && received < total) {
						throw new IOException("body ends at " + received + " of " + total + " bytes");
					}
				} catch (IOException e) {
					// The array in hand goes back to the pool before the error reaches run, which
					// posts onFailure. Parts already posted are released by their own events.
					_pool.releaseBytes(bytes);
					throw e;
				}
				// A final progress event is always posted, so listeners see the full count even
				// when the throttle skipped the last update.
				postProgress(received, total);
				if (this._request._streamBody) {
					if (length > 0) {
						postPart(bytes, length);
					} else {
						_pool.releaseBytes(bytes);
					}
					return null;
				}
				// The blob covers only the first length bytes of an array that may be larger, and
				// it keeps the pool for its release.
				return new BytesBlob(bytes, length, _pool);
			} finally {
				is.close();
			}
		}

		private void postProgress(final long current, final long total) {
			post(new Event() {
				void fire() {
					_listener.onProgress(current, total);
				}
			});
		}

		private void postPart(final byte[] bytes, final int length) {
			// Each part wraps the array it was read into. done releases that array after
			// onBodyPart returns, or when a cancel drops the event.
			final Blob part = new BytesBlob(bytes, length, _pool);
			post(new Event() {
				void fire() {
					_listener.onBodyPart(part);
				}

				void done() {
					part.release();
				}
			});
		}

		private void post(final Event event) {
			// Cancellation is checked on the loop thread just before firing. An event queued
			// before cancel() but run after it is therefore not delivered.
			_loop.submit(new Runnable() {
				@Override
				public void run() {
					try {
						if (!_cancelled) {
							event.fire();
						}
					} finally {
						event.done();
					}
				}
			});
		}

		private final HttpRequest _request;
		private final HttpListener _listener;
		private final long _seq;
		private volatile boolean _cancelled = false;
		private volatile HttpURLConnection _conn;
	}

	private abstract static class Event {
		abstract void fire();

		void done() {
		}
	}

	/**
	 * HttpURLConnection lists the status line under a null key, which is skipped here. Every value
	 * of a repeated header is added, in the order given.
	 */
	private static HttpResponse toResponse(final HttpURLConnection conn, final int code) {
		final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.valueOf(code));
		for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
			if (null == entry.getKey() || null == entry.getValue()) {
				continue;
			}
			for (String value : entry.getValue()) {
				response.headers().add(entry.getKey(), value);
			}
		}
		return response;
	}

	private final BytesPool _pool;
	private final ExectionLoop _loop;
	private final ThreadPoolExecutor _workers;
	private final AtomicLong _seq = new AtomicLong(0);

	private static final int DEFAULT_TIMEOUT_MS = 20000;
	private static final int STREAM_CHUNK = 64 * 1024;
	private static final long PROGRESS_INTERVAL_MS = 100;

	private static final Logger LOG = LoggerFactory.getLogger(HttpStack.class);
}
