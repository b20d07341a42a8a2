/*
 * Holds the server's answer to a like, mapped by fastjson through getters and setters annotated
 * with each JSON key.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * newCount is the pin's like count after this like.
 */
public class LikeResponse {

    @JSONField(name = "pinid")
    public String getPinid() {
        return pinid;
    }

    @JSONField(name = "pinid")
    public LikeResponse setPinid(final String pinid) {
        this.pinid = pinid;
        return this;
    }

    @JSONField(name = "newCount")
    public int getNewCount() {
        return newCount;
    }

    @JSONField(name = "newCount")
    public LikeResponse setNewCount(final int newCount) {
        this.newCount = newCount;
        return this;
    }

    @Override
    public String toString() {
        return "LikeResponse [pinid=" + pinid + ", newCount=" + newCount + "]";
    }

    private String pinid;
    /**
     * Primitive, so a missing newCount reads as 0 and cannot be told apart from a real count of
     * zero.
     */
    private int newCount;
}
