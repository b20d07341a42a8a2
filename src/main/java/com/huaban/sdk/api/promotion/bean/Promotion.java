/*
 * A fastjson bean of three strings whose JSON keys equal the field names. Parsing fills them
 * through the setters and serialising reads the getters, with no check on any value.
 */
package com.huaban.sdk.api.promotion.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A promoted app: its name, a picture and the URL its package downloads from. Each key is mapped
 * on both its getter and its setter.
 */
public class Promotion {

	@JSONField(name = "appName")
	public String getAppName() {
		return appName;
	}

	@JSONField(name = "appName")
	public void setAppName(final String appName) {
		this.appName = appName;
	}

	@JSONField(name = "pictureUrl")
	public String getPictureUrl() {
		return pictureUrl;
	}

	@JSONField(name = "pictureUrl")
	public void setPictureUrl(final String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	@JSONField(name = "promotionUrl")
	public String getPromotionUrl() {
		return promotionUrl;
	}

	@JSONField(name = "promotionUrl")
	public void setPromotionUrl(final String promotionUrl) {
		this.promotionUrl = promotionUrl;
	}

	/**
	 * Lists all three fields for logging, printing null ones as null.
	 */
	@Override
	public String toString() {
		return "Promotion [appName=" + appName + ", pictureUrl=" + pictureUrl + ", promotionUrl="
				+ promotionUrl + "]";
	}

	private String appName;
	private String pictureUrl;
	private String promotionUrl;
}
