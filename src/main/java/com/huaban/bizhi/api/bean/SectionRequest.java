/*
 * Builds the paged request for one section of pins on top of the inherited device fields; JSON
 * keys come from the annotations on the private fields, and each setter returns the request so it
 * chains with the inherited ones.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One section of content, chosen by tag and narrowed by categoryId or topicId. max asks for pins
 * older than that pin id, since for pins newer than it; a null cursor is left out. limit 0 leaves
 * the page size to the server.
 */
public class SectionRequest extends TerminalProperty<SectionRequest> {

    @JSONField(name="tag")
    private String _tag;

    /**
     * A primitive int, so leaving limit unset sends 0, the server-chosen page size.
     */
    @JSONField(name="limit")
    private int _limit;

    /**
     * Paging cursors hold pin ids. Since pages come newest first, set max to the last pin of the
     * current page to fetch older pins, or since to its first pin to fetch newer ones.
     */
    @JSONField(name="max")
    private String _max;

    @JSONField(name="since")
    private String _since;

    /**
     * When paging, categoryId is taken from the previous SectionResponse: cateIdForMax goes with
     * max, cateIdForSince with since.
     */
    @JSONField(name="categoryId")
    private String _categoryId;

    @JSONField(name="topicId")
    private String _topicId;

    @JSONField(name="session")
    private String _session;

    public String getTag() {
        return this._tag;
    }

    public SectionRequest setTag( final String tag ) {
        this._tag = tag;
        return this;
    }

    public int getLimit() {
        return this._limit;
    }

    public SectionRequest setLimit( final int limit ) {
        this._limit = limit;
        return this;
    }

    public String getMax() {
        return this._max;
    }

    public SectionRequest setMax( final String max ) {
        this._max = max;
        return this;
    }

    public String getSince() {
        return this._since;
    }

    public SectionRequest setSince( final String since ) {
        this._since = since;
        return this;
    }

    public String getCategoryId() {
        return this._categoryId;
    }

    public SectionRequest setCategoryId( final String categoryId ) {
        this._categoryId = categoryId;
        return this;
    }

    public String getTopicId() {
        return this._topicId;
    }

    public SectionRequest setTopicId( final String topicId ) {
        this._topicId = topicId;
        return this;
    }

    public String getSession() {
        return this._session;
    }

    public SectionRequest setSession( final String session ) {
        this._session = session;
        return this;
    }

    @Override
    public String toString() {
        // Prints only this class's fields, under their underscored names; the inherited device
        // fields are left out.
        final StringBuilder builder = new StringBuilder();
        builder.append("SectionRequest{");
        builder.append("_tag=").append(this._tag);
        builder.append(",_limit=").append(this._limit);
        builder.append(",_max=").append(this._max);
        builder.append(",_since=").append(this._since);
        builder.append(",_categoryId=").append(this._categoryId);
        builder.append(",_topicId=").append(this._topicId);
        builder.append(",_session=").append(this._session);
        builder.append("}");
        return builder.toString();
    }

}
