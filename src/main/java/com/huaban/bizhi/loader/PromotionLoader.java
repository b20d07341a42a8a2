/*
 * Fetches the promotion list through the cached loader, using one fixed cache file because the
 * request carries no parameters.
 */
package com.huaban.bizhi.loader;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.helper.ShelfLifeHelper;
import com.huaban.sdk.api.promotion.PromotionListRequest;
import com.huaban.sdk.api.promotion.PromotionListResponse;

public class PromotionLoader extends CachableLoader<PromotionListRequest, PromotionListResponse> {
	
	public interface PromotionListener extends OnLoadedListener<PromotionListResponse> {
	}

	public PromotionLoader(final RoseApplication context) {
		super(context);
	}

	@Override
	protected String genCacheKey(PromotionListRequest req) {
		// for PromotionListRequest is no parameter, so directly return fixed cacheKey
		return "promotion_list";
	}

	@Override
	protected int getShelfType() {
		return ShelfLifeHelper.PROMOTION;
	}
	
	/**
	 * The transaction returned by the inherited load is discarded here, so the caller cannot
	 * detach it.
	 */
	public void load(final PromotionListener l) {
		this.load(new PromotionListRequest(), PromotionListResponse.class, l);
	}
}
