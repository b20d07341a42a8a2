/*
 * Holds what opening a session returns: the session string that later requests carry, a share
 * address and two feature flags, each mapped by fastjson through annotated getter and setter
 * pairs.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * canSearch is a Boolean and stays null when absent; forceLive reads false when absent.
 */
public class SessionResponse {

    @JSONField(name = "session")
    public String getSession() {
        return session;
    }

    @JSONField(name = "session")
    public SessionResponse setSession(final String session) {
        this.session = session;
        return this;
    }

    @JSONField(name = "shareUrl")
    public String getShareUrl() {
        return shareUrl;
    }

    @JSONField(name = "shareUrl")
    public SessionResponse setShareUrl(final String shareUrl) {
        this.shareUrl = shareUrl;
        return this;
    }

    /**
     * Callers test for null before unboxing, since auto-unboxing a null Boolean throws
     * NullPointerException; Boolean.TRUE.equals(getCanSearch()) treats an absent value as false.
     */
    @JSONField(name = "canSearch")
    public Boolean getCanSearch() {
        return canSearch;
    }

    @JSONField(name = "canSearch")
    public SessionResponse setCanSearch(final Boolean canSearch) {
        this.canSearch = canSearch;
        return this;
    }

    /**
     * Primitive, so an absent key cannot be told apart from an explicit false.
     */
    @JSONField(name = "forceLive")
    public boolean isForceLive() {
        return forceLive;
    }

    @JSONField(name = "forceLive")
    public SessionResponse setForceLive(final boolean forceLive) {
        this.forceLive = forceLive;
        return this;
    }

    @Override
    public String toString() {
        // Prints each field, showing null for missing strings and for canSearch.
        return "SessionResponse [session=" + session + ", shareUrl=" + shareUrl
                + ", canSearch=" + canSearch + ", forceLive=" + forceLive + "]";
    }

    private String session;
    private String shareUrl;
    private Boolean canSearch;
    private boolean forceLive;
}
