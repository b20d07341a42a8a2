/*
 * Checks that DefaultBlobAgent stores a response together with its ETag and revalidates it. The
 * first request has no If-None-Match and gets a 200 with the body. The second sends the stored
 * ETag and gets a 304, and the reactor still receives the stored body. The body repo is an
 * in-memory map that wraps each part in a new HttpBodyPart on the way in and on the way out.
 */
package org.brasatra.rosa.impl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.brasatra.event.api.EventReceiverSource;
import org.brasatra.event.core.FlowContainer;
import org.brasatra.idiom.block.Blob;
import org.brasatra.idiom.pool.Pools;
import org.brasatra.rosa.api.BlobAgent.BlobReactor;
import org.brasatra.rosa.api.HttpBodyPart;
import org.brasatra.rosa.api.HttpBodyPartRepo;
import org.brasatra.transportclient.TransportClient;
import org.brasatra.transportclient.http.HttpStack;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DefaultBlobAgentTest {

	@Test
	public void storedBodyIsRevalidatedAndServedOn304() throws Exception {
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				final String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
				// String.valueOf turns a missing header into "null", since a LinkedBlockingQueue
				// does not accept null elements.
				seen.add(String.valueOf(ifNoneMatch));
				ex.getResponseHeaders().add("ETag", "\"v1\"");
				if ("\"v1\"".equals(ifNoneMatch)) {
					// A length of -1 sends the 304 with no body.
					ex.sendResponseHeaders(304, -1);
				} else {
					final byte[] body = "picture".getBytes("UTF-8");
					ex.sendResponseHeaders(200, body.length);
					final OutputStream os = ex.getResponseBody();
					os.write(body);
					os.close();
				}
				ex.close();
			}
		});
		server.start();
		try {
			final TransportClient client = new TransportClient();
			final EventReceiverSource source = new FlowContainer("test").genEventReceiverSource(client.exectionLoop());
			final Map<URI, HttpBodyPart> stored = new HashMap<URI, HttpBodyPart>();
			final DefaultBlobAgent agent = new DefaultBlobAgent(Pools.createCachedBytesPool(8),
					new HttpStack(Pools.createCachedBytesPool(8), source, client, 2), source, new HttpBodyPartRepo() {
						@Override
						public void put(URI uri, HttpBodyPart part) throws Exception {
							// Stores a new HttpBodyPart around the same response and blob rather
							// than the given object.
							stored.put(uri, new HttpBodyPart(part.httpResponse(), part.blob()));
						}

						@Override
						public HttpBodyPart get(URI uri) throws Exception {
							final HttpBodyPart part = stored.get(uri);
							return null == part ? null : new HttpBodyPart(part.httpResponse(), part.blob());
						}

						@Override
						public void remove(URI uri) throws Exception {
						}
					});
			final URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/p.jpg");
			final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
			// The two loads run one after another, and each waits for its body, so the second
			// finds the part stored by the first.
			for (int i = 0; i < 2; i++) {
				agent.createBlobTransaction().start(uri, null, new BlobReactor<Object>() {
					public void onTransportActived(Object ctx) {
					}

					public void onTransportInactived(Object ctx) {
					}

					public void onContentTypeReceived(Object ctx, String contentType) {
					}

					public void onProgress(Object ctx, long current, long total) {
					}

					public void onBlobReceived(Object ctx, Blob blob) throws Exception {
						final InputStream is = blob.genInputStream();
						final ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int b;
						while ((b = is.read()) >= 0) {
							bos.write(b);
						}
						bodies.add(bos.toString("UTF-8"));
					}

					public void onTransactionFailure(Object ctx, int failureReason) {
						bodies.add("failure " + failureReason);
					}
				}, null);
				assertEquals("picture", bodies.poll(5, TimeUnit.SECONDS));
			}
			// The headers arrive in order: none on the first request, then the ETag on the second.
			assertEquals("null", seen.poll());
			assertEquals("\"v1\"", seen.poll());
		} finally {
			server.stop(0);
		}
	}
}
