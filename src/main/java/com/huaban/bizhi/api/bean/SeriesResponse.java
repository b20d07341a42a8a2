/*
 * Wraps one page of Series entries, mapped by fastjson through the annotated getter and setter
 * pair.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

/**
 * series stays null when the key is absent, which the caller reads as no more pages.
 */
public class SeriesResponse {

    @JSONField(name = "series")
    public Series[] getSeries() {
        return series;
    }

    @JSONField(name = "series")
    public SeriesResponse setSeries(final Series[] series) {
        this.series = series;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for an absent series array instead of throwing.
        return "SeriesResponse [series=" + Arrays.toString(series) + "]";
    }

    private Series[] series;
}
