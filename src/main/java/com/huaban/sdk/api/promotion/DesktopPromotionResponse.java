/*
 * Response wrapping one DesktopPromotoin; the JSON name desktopPromotion sits on both accessors,
 * so the name comes from them rather than from the underscored field.
 */
package com.huaban.sdk.api.promotion;

import com.alibaba.fastjson.annotation.JSONField;
import com.huaban.sdk.api.promotion.bean.DesktopPromotoin;

public class DesktopPromotionResponse {

	private DesktopPromotoin _desktopPromotion;

	@JSONField(name = "desktopPromotion")
	public DesktopPromotoin getDesktopPromotion() {
		return this._desktopPromotion;
	}

	@JSONField(name = "desktopPromotion")
	public void setDesktopPromotion(final DesktopPromotoin desktopPromotion) {
		this._desktopPromotion = desktopPromotion;
	}
}
