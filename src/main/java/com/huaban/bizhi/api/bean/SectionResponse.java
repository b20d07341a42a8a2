/*
 * Holds one page of a section plus the category ids for paging on, mapped by fastjson through
 * annotated getter and setter pairs.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

/**
 * One page of a section, newest pin first. pins stays null when the key is absent. cateIdForMax
 * names the category to ask with the next older page, cateIdForSince the one for the next newer
 * page.
 */
public class SectionResponse {

    /**
     * Check for null before iterating. With the newest pin first, pins[0] feeds the next since and
     * the last pin feeds the next max.
     */
    @JSONField(name = "pins")
    public Pin[] getPins() {
        return pins;
    }

    @JSONField(name = "pins")
    public SectionResponse setPins(final Pin[] pins) {
        this.pins = pins;
        return this;
    }

    @JSONField(name = "cateIdForMax")
    public String getCateIdForMax() {
        return cateIdForMax;
    }

    @JSONField(name = "cateIdForMax")
    public SectionResponse setCateIdForMax(final String cateIdForMax) {
        this.cateIdForMax = cateIdForMax;
        return this;
    }

    @JSONField(name = "cateIdForSince")
    public String getCateIdForSince() {
        return cateIdForSince;
    }

    @JSONField(name = "cateIdForSince")
    public SectionResponse setCateIdForSince(final String cateIdForSince) {
        this.cateIdForSince = cateIdForSince;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a missing pins array and calls each Pin's toString,
        // which lists every field.
        return "SectionResponse [pins=" + Arrays.toString(pins) + ", cateIdForMax="
                + cateIdForMax + ", cateIdForSince=" + cateIdForSince + "]";
    }

    private Pin[] pins;
    private String cateIdForMax;
    private String cateIdForSince;
}
