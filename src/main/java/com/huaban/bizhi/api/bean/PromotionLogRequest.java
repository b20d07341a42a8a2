/*
 * Carries the promotion address for one click log; its JSON key comes from the annotation on the
 * private field, and the setter returns the request for chaining.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Logs one click on a promotion pin. Sent without device fields.
 */
public class PromotionLogRequest {

    @JSONField(name="promotionUrl")
    private String _promotionUrl;

    public String getPromotionUrl() {
        return this._promotionUrl;
    }

    public PromotionLogRequest setPromotionUrl( final String promotionUrl ) {
        this._promotionUrl = promotionUrl;
        return this;
    }

    @Override
    public String toString() {
        // Uses the field's underscored name rather than the JSON key.
        final StringBuilder builder = new StringBuilder();
        builder.append("PromotionLogRequest{");
        builder.append("_promotionUrl=").append(this._promotionUrl);
        builder.append("}");
        return builder.toString();
    }

}
