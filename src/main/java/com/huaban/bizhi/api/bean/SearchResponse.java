/*
 * Maps one page of search results and its outcome flag through fastjson's annotated getter and
 * setter pairs.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

/**
 * succeed is true when the page holds results. target stays null when absent.
 */
public class SearchResponse {

    /**
     * Named getSucceed rather than isSucceed, yet the annotation binds it to the succeed key; a
     * missing key reads false.
     */
    @JSONField(name = "succeed")
    public boolean getSucceed() {
        return succeed;
    }

    @JSONField(name = "succeed")
    public SearchResponse setSucceed(final boolean succeed) {
        this.succeed = succeed;
        return this;
    }

    /**
     * Can be null when the key is absent, so read succeed or check for null before iterating.
     */
    @JSONField(name = "pins")
    public Pin[] getPins() {
        return pins;
    }

    @JSONField(name = "pins")
    public SearchResponse setPins(final Pin[] pins) {
        this.pins = pins;
        return this;
    }

    @JSONField(name = "target")
    public Integer getTarget() {
        return target;
    }

    @JSONField(name = "target")
    public SearchResponse setTarget(final Integer target) {
        this.target = target;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a missing pins array without throwing.
        return "SearchResponse [succeed=" + succeed + ", pins=" + Arrays.toString(pins)
                + ", target=" + target + "]";
    }

    private boolean succeed;
    private Pin[] pins;
    private Integer target;
}
