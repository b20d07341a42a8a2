/*
 * Extends Promotion with a display percentage, a raw picture string and an openable flag. Each
 * JSON name is placed on both the getter and the setter, so reading and writing use the same
 * unprefixed name. The boolean getter is named isOpenable, yet its annotation still maps it to
 * openable.
 */
package com.huaban.sdk.api.promotion.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class DesktopPromotoin extends Promotion {

	private int _displayPercent;
	private String _pictureRaw;
	private boolean _openable;

	@JSONField(name = "displayPercent")
	public int getDisplayPercent() {
		return this._displayPercent;
	}

	@JSONField(name = "displayPercent")
	public void setDisplayPercent(final int displayPercent) {
		this._displayPercent = displayPercent;
	}

	@JSONField(name = "pictureRaw")
	public String getPictureRaw() {
		return this._pictureRaw;
	}

	@JSONField(name = "pictureRaw")
	public void setPictureRaw(final String pictureRaw) {
		this._pictureRaw = pictureRaw;
	}

	@JSONField(name = "openable")
	public boolean isOpenable() {
		return this._openable;
	}

	@JSONField(name = "openable")
	public void setOpenable(final boolean openable) {
		this._openable = openable;
	}
}
