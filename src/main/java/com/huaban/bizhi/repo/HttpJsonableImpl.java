/*
 * Stores only a response's headers, as a flat name-to-value object under "headers", and rebuilds a
 * response from that object. Status, version and body are not written, so a rebuilt response
 * always carries HTTP/1.1 and the fixed status set in parseFromJson.
 */
package com.huaban.bizhi.repo;

import com.alibaba.fastjson.JSONObject;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Iterator;
import java.util.Map;

public class HttpJsonableImpl implements HttpJsonable {

	@Override
	public JSONObject getJsonOf(HttpResponse resp) {
		JSONObject ret = new JSONObject();
		ret.put(HEADERS, buildHeaderJson(resp.headers()));
		return ret;
	}

	@Override
	public HttpResponse parseFromJson(JSONObject json) {
		HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CREATED);
		resp.headers().set( parseHeader(json.getJSONObject(HEADERS)));
		return resp;
	}

	private static JSONObject buildHeaderJson(HttpHeaders headers) {
		JSONObject headJson = new JSONObject();
		// Header names become JSON keys, so a header repeated under one name keeps only its last
		// value.
		for (Iterator<Map.Entry<String, String>> itor = headers.iterator(); itor.hasNext();) {
			Map.Entry<String, String> entry = itor.next();
			headJson.put(entry.getKey(), entry.getValue());
		}
		return headJson;
	}
	
	private static HttpHeaders parseHeader(JSONObject headJson) {
		HttpHeaders header = new DefaultHttpHeaders();
		// A missing headers object yields empty headers.
		if (headJson == null || headJson.entrySet() == null){
			return header;
		}
		for(Iterator<Map.Entry<String, Object>> itor = headJson.entrySet().iterator(); itor.hasNext();) {
			Map.Entry<String, Object> entry = itor.next();
			header.add(entry.getKey(), entry.getValue());
		}
		return header;
	}

	private static final String HEADERS = "headers";
}
