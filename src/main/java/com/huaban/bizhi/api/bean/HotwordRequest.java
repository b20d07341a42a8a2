/*
 * Builds the hot-word query: the inherited TerminalProperty fields carry device data, this class
 * adds only the session, and setSession returns the request so it chains with inherited setters.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Asks for the current hot search words.
 */
public class HotwordRequest extends TerminalProperty<HotwordRequest> {

    @JSONField(name="session")
    private String _session;

    public String getSession() {
        return this._session;
    }

    public HotwordRequest setSession( final String session ) {
        this._session = session;
        return this;
    }

    @Override
    public String toString() {
        // Prints only the session; the inherited device fields are left out.
        final StringBuilder builder = new StringBuilder();
        builder.append("HotwordRequest{");
        builder.append("_session=").append(this._session);
        builder.append("}");
        return builder.toString();
    }

}
