package com.huaban.bizhi.init;

import com.huaban.bizhi.api.bean.DownloadRequest;
import com.huaban.bizhi.api.bean.HotwordRequest;
import com.huaban.bizhi.api.bean.LikeRequest;
import com.huaban.bizhi.api.bean.LogoImageRequest;
import com.huaban.bizhi.api.bean.PromotionLogRequest;
import com.huaban.bizhi.api.bean.SearchRequest;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.SessionRequest;
import com.huaban.sdk.api.promotion.PromotionListRequest;
import com.huaban.update.api.bean.SelfUpdateRequest;

import org.brasatra.rosa.impl.BusinessServerImpl;

/**
 * Points the business server at host and gives each request class the path it is sent to,
 * relative to host. Requests that carry their own javax.ws.rs Path are not listed here.
 */
public class DefaultBusinessServerSetup {

	public void config(final String host, final BusinessServerImpl server) {
		server.setHost(host);
		server.registerPath(SessionRequest.class, "rose/session");
		server.registerPath(SectionRequest.class, "rose/section");
		server.registerPath(SearchRequest.class, "rose/search");
		server.registerPath(HotwordRequest.class, "rose/hotword");
		server.registerPath(LikeRequest.class, "rose/like");
		server.registerPath(DownloadRequest.class, "rose/download");
		server.registerPath(LogoImageRequest.class, "rose/logo");
		server.registerPath(PromotionLogRequest.class, "rose/promotion/log");
		server.registerPath(PromotionListRequest.class, "promotion/list");
		server.registerPath(SelfUpdateRequest.class, "update/self");
	}
}
