/*
 * Asks whether the splash image has changed, sending the stored version beside the inherited
 * device fields and the session; every setter returns the request for chaining.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Asks for the splash image. version is the one already stored, null when there is none.
 */
public class LogoImageRequest extends TerminalProperty<LogoImageRequest> {

    /**
     * Boxed so the no-stored-image case stays null and distinct from version 0.
     */
    @JSONField(name="version")
    private Integer _version;

    @JSONField(name="session")
    private String _session;

    public Integer getVersion() {
        return this._version;
    }

    public LogoImageRequest setVersion( final Integer version ) {
        this._version = version;
        return this;
    }

    public String getSession() {
        return this._session;
    }

    public LogoImageRequest setSession( final String session ) {
        this._session = session;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the inherited device fields and prints null for an unset version or session.
        final StringBuilder builder = new StringBuilder();
        builder.append("LogoImageRequest{");
        builder.append("_version=").append(this._version);
        builder.append(",_session=").append(this._session);
        builder.append("}");
        return builder.toString();
    }

}
