package com.huaban.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the app's business and image server: answers every request bean the app sends at
 * the paths DefaultBusinessServerSetup registers, and serves the catalogue's images and files.
 * Each answer is computed by Catalogue from the shipped catalogue and the request.
 */
public class StubServer {

	private static final Logger LOG = LoggerFactory.getLogger(StubServer.class);

	private static final String ROOT = "/channel/";

	private final HttpServer _server;
	private final ExecutorService _executor;
	private final Catalogue _catalogue;

	private StubServer(final int port) throws IOException {
		this._server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this._catalogue = new Catalogue(baseUrl());
		this._executor = Executors.newFixedThreadPool(4);
		this._server.setExecutor(this._executor);
		this._server.createContext("/", new HttpHandler() {
			@Override
			public void handle(final HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					LOG.warn("failed to answer {}", exchange.getRequestURI(), e);
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		this._server.start();
	}

	/**
	 * Starts on 127.0.0.1; port 0 takes a free port.
	 */
	public static StubServer start(final int port) throws IOException {
		return new StubServer(port);
	}

	/**
	 * The value to put into Constants.host.
	 */
	public String baseUrl() {
		return "http://127.0.0.1:" + this._server.getAddress().getPort() + ROOT;
	}

	public void stop() {
		this._server.stop(0);
		this._executor.shutdownNow();
	}

	private void serve(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		if (!path.startsWith(ROOT)) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		final String name = path.substring(ROOT.length());
		if (name.startsWith("img/") || name.startsWith("files/")) {
			final byte[] file = this._catalogue.file(name);
			if (file == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, contentTypeOf(name), file);
			}
			return;
		}
		final JSONObject answer = this._catalogue.answer(name, readParams(exchange));
		if (answer == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "application/json; charset=utf-8",
					answer.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The query parameters and, for a POST, the fields of its JSON body, in one object.
	 */
	private static JSONObject readParams(final HttpExchange exchange) throws IOException {
		final JSONObject params = new JSONObject();
		final String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		final byte[] body = readAll(exchange.getRequestBody());
		if (body.length > 0) {
			// A body that is not valid JSON throws here and so answers 500; body fields overwrite
			// query fields of the same name.
			final Object json = JSON.parse(new String(body, StandardCharsets.UTF_8));
			if (json instanceof JSONObject) {
				params.putAll((JSONObject) json);
			}
		}
		return params;
	}

	static byte[] readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static String contentTypeOf(final String name) {
		if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".html")) {
			return "text/html; charset=utf-8";
		} else if (name.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
			throws IOException {
		LOG.info("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), status);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			final OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/**
	 * Runs the server on its own. The first argument is the port (default 0 = a free one).
	 */
	public static void main(final String[] args) throws IOException {
		// main returns after printing the base URL; nothing here stops the server.
		final StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.baseUrl());
	}
}
