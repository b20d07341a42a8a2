/*
 * Holds live-content info as a fastjson bean with fluent setters. The resource key is spelled
 * "resouce" both in the JSON key and in the accessors, so renaming either breaks the binding.
 * _repeat is an Integer, so an absent value reads as null.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class LiveInfo {

    @JSONField(name = "preview")
    public String getPreview() {
        return _preview;
    }

    @JSONField(name = "preview")
    public LiveInfo setPreview(String preview) {
        this._preview = preview;
        return this;
    }

    @JSONField(name = "repeat")
    public Integer getRepeat() {
        return _repeat;
    }

    @JSONField(name = "repeat")
    public LiveInfo setRepeat(Integer repeat) {
        this._repeat = repeat;
        return this;
    }

    @JSONField(name = "resouce")
    public String getResouce() {
        return _resouce;
    }

    @JSONField(name = "resouce")
    public LiveInfo setResouce(String resouce) {
        this._resouce = resouce;
        return this;
    }

    private Integer _repeat;
    private String  _preview;
    private String  _resouce;
}
