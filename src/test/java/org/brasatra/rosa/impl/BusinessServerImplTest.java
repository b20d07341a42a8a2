/*
 * Runs BusinessServerImpl against a local JDK HttpServer. The server echoes the method, the URI
 * and the request body as JSON {"echo": ...}, which the agent decodes into Echo. Requests map to
 * paths under the /api/ host through registerPath. A plain request class goes out as a GET with
 * its getters as query parameters, and the POST-wrapped one goes out with a JSON body. Responses
 * and failure codes from the reactor go into a blocking queue that tests poll with a timeout,
 * because callbacks arrive on the transport's threads.
 */
package org.brasatra.rosa.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.POST;

import org.brasatra.event.core.FlowContainer;
import org.brasatra.idiom.AnnotationWrapper;
import org.brasatra.idiom.pool.Pools;
import org.brasatra.rosa.api.BusinessServerAgent.SignalReactor;
import org.brasatra.rosa.api.BusinessServerAgent.SignalTransaction;
import org.brasatra.rosa.api.TransactionPolicy;
import org.brasatra.transportclient.TransportClient;
import org.brasatra.transportclient.http.HttpStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BusinessServerImplTest {

	public static class GetRequest {
		public String getWord() {
			return "a b";
		}
	}

	@AnnotationWrapper(POST.class)
	public static class PostRequest {
		public String getWord() {
			return "w";
		}
	}

	public static class Echo {
		private String _echo;

		public String getEcho() {
			return _echo;
		}

		public void setEcho(String echo) {
			_echo = echo;
		}
	}

	private HttpServer _server;
	private final AtomicInteger _hits = new AtomicInteger();
	private volatile int _status = 200;
	private volatile long _delayMs = 0;
	private BusinessServerImpl _agent;
	private final BlockingQueue<Object> _results = new LinkedBlockingQueue<Object>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back to build the host URL.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				_hits.incrementAndGet();
				final InputStream is = ex.getRequestBody();
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int b;
				while ((b = is.read()) >= 0) {
					bos.write(b);
				}
				try {
					Thread.sleep(_delayMs);
				} catch (InterruptedException e) {
				}
				final JSONObject reply = new JSONObject();
				// A GET has an empty body, so its echo ends with a space, as the expected string
				// shows.
				reply.put("echo", ex.getRequestMethod() + " " + ex.getRequestURI() + " " + bos.toString("UTF-8"));
				final byte[] body = reply.toJSONString().getBytes("UTF-8");
				ex.sendResponseHeaders(_status, body.length);
				final OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		_server.start();
		final TransportClient client = new TransportClient();
		final org.brasatra.event.api.EventReceiverSource source =
				new FlowContainer("test").genEventReceiverSource(client.exectionLoop());
		_agent = new BusinessServerImpl(Pools.createCachedBytesPool(8),
				new HttpStack(Pools.createCachedBytesPool(8), source, client, 2), source);
		_agent.setHost("http://127.0.0.1:" + _server.getAddress().getPort() + "/api/");
		// One path is given with a leading slash and one without, and
		// getSendsQueryAndPostSendsJsonBody expects both under /api/.
		_agent.registerPath(GetRequest.class, "/get");
		_agent.registerPath(PostRequest.class, "post");
	}

	@After
	public void tearDown() {
		_server.stop(0);
	}

	private SignalTransaction start(Object request, TransactionPolicy policy) {
		final SignalTransaction trans = _agent.createSignalTransaction();
		trans.start(request, "ctx", Echo.class, new SignalReactor<String, Echo>() {
			@Override
			public void onResponseReceived(String ctx, Echo resp) throws Exception {
				_results.add(resp.getEcho());
			}

			@Override
			public void onTransactionFailure(String ctx, int failureReason) throws Exception {
				_results.add(failureReason);
			}
		}, policy);
		return trans;
	}

	@Test
	public void getSendsQueryAndPostSendsJsonBody() throws Exception {
		start(new GetRequest(), null);
		// The getter's value "a b" is form-encoded, with + standing for the space.
		assertEquals("GET /api/get?word=a+b ", _results.poll(5, TimeUnit.SECONDS));
		start(new PostRequest(), null);
		assertEquals("POST /api/post {\"word\":\"w\"}", _results.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void httpErrorIsRetriedThenReported() throws Exception {
		_status = 500;
		// maxRetryCount 2 means one try plus two retries, so the server counts 3 hits and the
		// reactor gets 500 as the failure reason.
		start(new GetRequest(), new TransactionPolicy().maxRetryCount(2));
		assertEquals(500, _results.poll(5, TimeUnit.SECONDS));
		assertEquals(3, _hits.get());
	}

	@Test
	public void detachSuppressesCallbacks() throws Exception {
		_delayMs = 300;
		start(new GetRequest(), null).detach();
		assertNull(_results.poll(1, TimeUnit.SECONDS));
		// The server's 300 ms delay holds the response back past detach. The request may or may
		// not have reached the server by then, so the test allows at most one hit.
		assertTrue(_hits.get() <= 1);
	}
}
