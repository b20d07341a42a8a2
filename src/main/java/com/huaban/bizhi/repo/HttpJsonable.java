/*
 * Converts an HTTP response to JSON and back, for storing responses in files.
 */
package com.huaban.bizhi.repo;

import com.alibaba.fastjson.JSONObject;

import io.netty.handler.codec.http.HttpResponse;

public interface HttpJsonable {
	public JSONObject getJsonOf(HttpResponse resp);
	public HttpResponse parseFromJson(JSONObject json);
}
