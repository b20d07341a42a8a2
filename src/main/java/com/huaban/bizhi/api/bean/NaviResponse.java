package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

/**
 * Wraps the array of Navigate entries that arrives under the JSON key "navis"; toString prints
 * "null" when the array is missing.
 */
public class NaviResponse {

    @JSONField(name = "navis")
    public Navigate[] getNavis() {
        return _navis;
    }

    @JSONField(name = "navis")
    public NaviResponse setNavis(Navigate[] navis) {
        this._navis = navis;
        return this;
    }

    @Override
    public String toString() {
        return "NaviResponse [_navis=" + Arrays.toString(_navis) + "]";
    }

    private Navigate[] _navis;
}
