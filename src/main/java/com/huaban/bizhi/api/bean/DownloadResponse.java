/*
 * Holds the server's answer to a download report, read by fastjson through getters and setters
 * annotated with each JSON key.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * newCount is the pin's download count after this download.
 */
public class DownloadResponse {

    @JSONField(name = "pinid")
    public String getPinid() {
        return pinid;
    }

    @JSONField(name = "pinid")
    public DownloadResponse setPinid(final String pinid) {
        this.pinid = pinid;
        return this;
    }

    @JSONField(name = "newCount")
    public int getNewCount() {
        return newCount;
    }

    @JSONField(name = "newCount")
    public DownloadResponse setNewCount(final int newCount) {
        this.newCount = newCount;
        return this;
    }

    @Override
    public String toString() {
        return "DownloadResponse [pinid=" + pinid + ", newCount=" + newCount + "]";
    }

    private String pinid;
    /**
     * A primitive int, so it reads 0 when the key is missing rather than null, and cannot be told
     * apart from a real zero.
     */
    private int newCount;
}
