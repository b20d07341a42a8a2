/*
 * Turns request beans into HTTP requests and reply bodies into typed response objects. A caller
 * sets the host and per-class paths, then creates one transaction per call. The inner transaction
 * builds its request from the bean on every attempt, parses a 2xx body with fastjson into the
 * requested class, and hands the object or a failure reason to the reactor. Non-2xx replies,
 * unparseable bodies and null parse results all count as failed attempts, so they are retried
 * under the policy. A missing path, or a request that can't be built, ends the transaction at
 * once.
 */
package org.brasatra.rosa.impl;

import io.netty.handler.codec.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.brasatra.event.api.EventReceiverSource;
import org.brasatra.idiom.AnnotationWrapper;
import org.brasatra.idiom.block.Blob;
import org.brasatra.idiom.pool.BytesPool;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.TransactionPolicy;
import org.brasatra.transportclient.http.HttpStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.JSONObject;

/**
 * Sends request beans to host + path of the request class: a POST with the bean's JSON as body
 * when the class carries @AnnotationWrapper(POST.class), otherwise a GET with the bean's top-level
 * JSON fields as query parameters. The reply's JSON is parsed into the response class. Reactors
 * are called on the loop of the event source.
 */
public class BusinessServerImpl implements BusinessServerAgent {

	public BusinessServerImpl(final BytesPool pool, final HttpStack http, final EventReceiverSource source) {
		this._http = http;
		this._source = source;
	}

	/**
	 * The server's base URL, e.g. "https://host/api/".
	 */
	public void setHost(final String host) {
		this._host = host;
	}

	/**
	 * The path (below host) where requests of that class go, used when the class has no @Path.
	 */
	public void registerPath(final Class<?> requestClass, final String path) {
		this._paths.put(requestClass, path);
	}

	@Override
	public SignalTransaction createSignalTransaction() {
		return new SignalTransactionImpl();
	}

	private String pathOf(final Class<?> requestClass) {
		final Path path = requestClass.getAnnotation(Path.class);
		return null != path ? path.value() : this._paths.get(requestClass);
	}

	private String urlOf(final String path) {
		final String host = null != this._host ? this._host : "";
		final String relative = path.startsWith("/") ? path.substring(1) : path;
		return host.endsWith("/") || host.isEmpty() ? host + relative : host + "/" + relative;
	}

	private static boolean isPost(final Class<?> requestClass) {
		final AnnotationWrapper wrapper = requestClass.getAnnotation(AnnotationWrapper.class);
		return null != wrapper && POST.class.equals(wrapper.value());
	}

	/**
	 * Only a bean that converts to a JSON object yields parameters. Null fields are skipped, and
	 * nested objects or arrays are sent as their JSON text. E.g. {a:1, b:"x y"} gives "a=1&b=x+y",
	 * with pairs in the JSONObject's iteration order.
	 */
	private static String queryOf(final Object request) throws UnsupportedEncodingException {
		final Object json = JSON.toJSON(request);
		if (!(json instanceof JSONObject)) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
			final Object value = entry.getValue();
			if (null == value) {
				continue;
			}
			sb.append(sb.length() == 0 ? "" : "&")
				.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
				.append('=')
				.append(URLEncoder.encode(value instanceof JSONAware
						? ((JSONAware) value).toJSONString() : value.toString(), "UTF-8"));
		}
		return sb.toString();
	}

	private static String textOf(final Blob blob) throws IOException {
		final InputStream is = blob.genInputStream();
		try {
			// blob.length() only sizes the buffer; the loop reads until the end of the stream.
			final ByteArrayOutputStream bos = new ByteArrayOutputStream((int) blob.length());
			final byte[] buf = new byte[4096];
			int read;
			while ((read = is.read(buf)) >= 0) {
				bos.write(buf, 0, read);
			}
			return new String(bos.toByteArray(), UTF8);
		} finally {
			is.close();
		}
	}

	private class SignalTransactionImpl extends HttpTransaction implements SignalTransaction {

		SignalTransactionImpl() {
			super(BusinessServerImpl.this._http, _source.exectionLoop());
		}

		@SuppressWarnings("unchecked")
		@Override
		public <CTX, RESP> void start(final Object request, final CTX ctx, final Class<RESP> respClass,
				final SignalReactor<CTX, RESP> reactor, final TransactionPolicy policy) {
			this._request = request;
			this._ctx = ctx;
			this._respClass = respClass;
			this._reactor = (SignalReactor<Object, Object>) reactor;
			begin(policy);
		}

		@Override
		HttpStack.HttpRequest buildRequest() {
			// Runs on every attempt, so a retry rebuilds the request from the same bean.
			final String path = pathOf(this._request.getClass());
			if (null == path) {
				LOG.error("no path for request class {}", this._request.getClass());
				// finish() comes before the report, so the transaction has already ended when the
				// reactor runs. Returning null makes sendAttempt send nothing.
				finish();
				reportFailure(HttpStack.FAILURE_NO_PATH);
				return null;
			}
			try {
				final String url = urlOf(path);
				if (isPost(this._request.getClass())) {
					return new HttpStack.HttpRequest("POST", new URI(url))
						.body(JSON.toJSONString(this._request).getBytes(UTF8), "application/json");
				}
				final String query = queryOf(this._request);
				return new HttpStack.HttpRequest("GET",
						new URI(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query));
			} catch (Exception e) {
				// Any failure while building (a bad URI, encoding or serialization) ends the
				// transaction with the same reason as a missing path, without retries.
				LOG.error("can't build request for {}: {}", this._request, e.toString());
				finish();
				reportFailure(HttpStack.FAILURE_NO_PATH);
				return null;
			}
		}

		@Override
		void onAttemptCompleted(final HttpResponse response, final Blob body) {
			if (!isSuccess(response)) {
				// The HTTP status code becomes the failure reason, so a reason is either a status
				// such as 500 or one of the HttpStack failure codes.
				attemptFailed(response.status().code());
				return;
			}
			final Object resp;
			try {
				resp = JSON.parseObject(null != body ? textOf(body) : "", this._respClass);
			} catch (Exception e) {
				LOG.warn("can't parse reply of {} as {}: {}", this._request, this._respClass, e.toString());
				attemptFailed(HttpStack.FAILURE_PARSE);
				return;
			}
			// A null parse result is treated like a parse error, so it is retried as well.
			if (null == resp) {
				attemptFailed(HttpStack.FAILURE_PARSE);
				return;
			}
			// Ending the transaction before the callback means a later completion or timeout of
			// this attempt is ignored.
			finish();
			if (null != this._reactor) {
				safeCall(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onResponseReceived(_ctx, resp);
					}
				});
			}
		}

		@Override
		void onFinalFailure(final int reason) {
			reportFailure(reason);
		}

		private void reportFailure(final int reason) {
			// Failures are not reported to the reactor once the transaction is detached.
			if (null != this._reactor && !isDetached()) {
				safeCall(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onTransactionFailure(_ctx, reason);
					}
				});
			}
		}

		private Object _request;
		private Object _ctx;
		private Class<?> _respClass;
		private SignalReactor<Object, Object> _reactor;
	}

	private final HttpStack _http;
	private final EventReceiverSource _source;
	private volatile String _host;
	private final Map<Class<?>, String> _paths = new ConcurrentHashMap<Class<?>, String>();

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final Logger LOG = LoggerFactory.getLogger(BusinessServerImpl.class);
}
