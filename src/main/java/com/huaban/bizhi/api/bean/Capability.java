/*
 * Request options made of two boolean flags, each bound by fastjson to a JSON key and by its
 * field's JAX-RS QueryParam to a query parameter of the same name. Both default to false, and the
 * setters return this so calls can be chained.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import javax.ws.rs.QueryParam;

import org.brasatra.restful.FieldDesc;

public class Capability {

    @JSONField(name = "ignoreTimestamp")
    public boolean isIgnoreTimestamp() {
        return _ignoreTimestamp;
    }

    @JSONField(name = "ignoreTimestamp")
    public Capability setIgnoreTimestamp(boolean ignoreTimestamp) {
        this._ignoreTimestamp = ignoreTimestamp;
        return this;
    }

    @JSONField(name = "ignoreActiveStatus")
    public boolean isIgnoreActiveStatus() {
        return _ignoreActiveStatus;
    }

    @JSONField(name = "ignoreActiveStatus")
    public Capability setIgnoreActiveStatus(boolean ignoreActiveStatus) {
        this._ignoreActiveStatus = ignoreActiveStatus;
        return this;
    }

    @Override
    public String toString() {
        return "Capability [_ignoreTimestamp=" + _ignoreTimestamp
                + ", _ignoreActiveStatus=" + _ignoreActiveStatus + "]";
    }

    @QueryParam("ignoreTimestamp")
    @FieldDesc(value = "忽略生效时间的限制")
    private boolean _ignoreTimestamp;

    @QueryParam("ignoreActiveStatus")
    @FieldDesc(value = "忽略是否生效的天关")
    private boolean _ignoreActiveStatus;
}
