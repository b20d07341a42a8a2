/*
 * Response bean holding a list of picture-data strings under the JSON name picDatas, with toString
 * printing that list.
 */
package com.huaban.elfin.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class FaceDetectResponse {

    @JSONField(name="picDatas")
    private List<String> _picDatas;

    /**
     * The stored list is returned as is, so changes made through it alter this response.
     */
    public List<String> getPicDatas() {
        return this._picDatas;
    }

    public void setPicDatas(final List<String> picDatas ) {
        this._picDatas = picDatas;
    }


    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("FaceDetectResponse{");
        builder.append(",_picDatas=").append(this._picDatas);
        builder.append("}");
        return builder.toString();
    }
}
