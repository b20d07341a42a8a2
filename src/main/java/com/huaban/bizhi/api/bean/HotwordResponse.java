/*
 * Holds the hot search words the server returns, mapped by fastjson through the annotated accessor
 * pair.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

/**
 * hotWords stays null when the key is absent.
 */
public class HotwordResponse {

    @JSONField(name = "hotWords")
    public String[] getHotWords() {
        return hotWords;
    }

    @JSONField(name = "hotWords")
    public HotwordResponse setHotWords(final String[] hotWords) {
        this.hotWords = hotWords;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString gives null for a missing array instead of throwing.
        return "HotwordResponse [hotWords=" + Arrays.toString(hotWords) + "]";
    }

    private String[] hotWords;
}
