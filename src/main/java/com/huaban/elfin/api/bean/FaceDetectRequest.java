/*
 * Request bean holding a picture-data string and a session string on top of the terminal
 * properties inherited from TerminalProperty, marked with POST through AnnotationWrapper. Each
 * setter returns the same instance so calls can be chained.
 */
package com.huaban.elfin.api.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.huaban.bizhi.api.bean.TerminalProperty;

import javax.ws.rs.POST;
import javax.ws.rs.QueryParam;

import org.brasatra.idiom.AnnotationWrapper;

@AnnotationWrapper(POST.class)
public class FaceDetectRequest extends TerminalProperty<FaceDetectRequest> {

    /**
     * picData keeps the same name in JSON and as a query parameter, while session below has only a
     * JSON name.
     */
    @JSONField(name="picData")
    @QueryParam("picData")
    private String _picData;

    @JSONField(name="session")
    private String _session;

    public String getPicData() {
        return this._picData;
    }

    public FaceDetectRequest setPicData( final String picData ) {
        this._picData = picData;
        return this;
    }

    public String getSession() {
        return this._session;
    }

    public FaceDetectRequest setSession( final String session ) {
        this._session = session;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("FaceDetectRequest{");
        builder.append("_picData=").append(this._picData);
        builder.append(",_session=").append(this._session);
        builder.append("}");
        return builder.toString();
    }

}
