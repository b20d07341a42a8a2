/*
 * A fastjson bean with one array, mapped to the JSON key promotions through the annotated getter
 * and setter; toString prints each element's own toString, or null when there is no array.
 */
package com.huaban.sdk.api.promotion;

import com.alibaba.fastjson.annotation.JSONField;
import com.huaban.sdk.api.promotion.bean.Promotion;

import java.util.Arrays;

/**
 * promotions stays null when the key is absent.
 */
public class PromotionListResponse {

	@JSONField(name = "promotions")
	public Promotion[] getPromotions() {
		return promotions;
	}

	@JSONField(name = "promotions")
	public void setPromotions(final Promotion[] promotions) {
		this.promotions = promotions;
	}

	@Override
	public String toString() {
		return "PromotionListResponse [promotions=" + Arrays.toString(promotions) + "]";
	}

	private Promotion[] promotions;
}
