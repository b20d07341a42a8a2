/*
 * Carries the pin and session for one like report, with JSON names taken from the annotations on
 * its private fields and setters that return the request for chaining.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Counts one like of a pin. Sent without device fields.
 */
public class LikeRequest {

    @JSONField(name="pinid")
    private String _pinid;

    @JSONField(name="session")
    private String _session;

    public String getPinid() {
        return this._pinid;
    }

    public LikeRequest setPinid( final String pinid ) {
        this._pinid = pinid;
        return this;
    }

    public String getSession() {
        return this._session;
    }

    public LikeRequest setSession( final String session ) {
        this._session = session;
        return this;
    }

    @Override
    public String toString() {
        // Uses the underscored field names rather than the JSON keys, so logged text differs from
        // what is sent.
        final StringBuilder builder = new StringBuilder();
        builder.append("LikeRequest{");
        builder.append("_pinid=").append(this._pinid);
        builder.append(",_session=").append(this._session);
        builder.append("}");
        return builder.toString();
    }

}
