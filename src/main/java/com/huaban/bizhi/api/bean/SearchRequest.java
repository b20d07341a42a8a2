/*
 * Builds a keyword search page on top of the inherited device fields; the JSON keys come from
 * annotations on the private fields, and every setter, inherited ones included, returns the
 * SearchRequest so one chain can fill it.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Searches pin descriptions for keyword. position is the offset of the first result, length the
 * page size.
 */
public class SearchRequest extends TerminalProperty<SearchRequest> {

    @JSONField(name="keyword")
    private String _keyword;

    /**
     * Primitive ints, so an unset position or length is sent as 0 rather than left out. The next
     * page starts at position plus length, e.g. position 0 and length 20 are followed by position
     * 20 and length 20.
     */
    @JSONField(name="position")
    private int _position;

    @JSONField(name="length")
    private int _length;

    @JSONField(name="session")
    private String _session;

    public String getKeyword() {
        return this._keyword;
    }

    public SearchRequest setKeyword( final String keyword ) {
        this._keyword = keyword;
        return this;
    }

    public int getPosition() {
        return this._position;
    }

    public SearchRequest setPosition( final int position ) {
        this._position = position;
        return this;
    }

    public int getLength() {
        return this._length;
    }

    public SearchRequest setLength( final int length ) {
        this._length = length;
        return this;
    }

    public String getSession() {
        return this._session;
    }

    public SearchRequest setSession( final String session ) {
        this._session = session;
        return this;
    }

    @Override
    public String toString() {
        // Prints only this class's fields; the inherited device fields are not shown.
        final StringBuilder builder = new StringBuilder();
        builder.append("SearchRequest{");
        builder.append("_keyword=").append(this._keyword);
        builder.append(",_position=").append(this._position);
        builder.append(",_length=").append(this._length);
        builder.append(",_session=").append(this._session);
        builder.append("}");
        return builder.toString();
    }

}
