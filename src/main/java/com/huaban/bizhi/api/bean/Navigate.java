/*
 * Describes one navigation entry bound by fastjson: its id, colour, title, thumbnail URL, type and
 * the id of a sub-list. Every field is kept as a raw string, so the colour text and the type value
 * are passed on unparsed and unchecked. Each setter returns this so an entry can be built in one
 * chained expression. A getter and its setter share the same JSON key, so a key must be renamed on
 * both or the field stops reading or writing.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class Navigate {

    @JSONField(name = "naviId")
    public String getNaviId() {
        return naviId;
    }

    @JSONField(name = "naviId")
    public Navigate setNaviId(final String naviId) {
        this.naviId = naviId;
        return this;
    }

    @JSONField(name = "color")
    public String getColor() {
        return color;
    }

    @JSONField(name = "color")
    public Navigate setColor(final String color) {
        this.color = color;
        return this;
    }

    @JSONField(name = "title")
    public String getTitle() {
        return title;
    }

    @JSONField(name = "title")
    public Navigate setTitle(final String title) {
        this.title = title;
        return this;
    }

    @JSONField(name = "thumbUrl")
    public String getThumbUrl() {
        return thumbUrl;
    }

    @JSONField(name = "thumbUrl")
    public Navigate setThumbUrl(final String thumbUrl) {
        this.thumbUrl = thumbUrl;
        return this;
    }

    @JSONField(name = "type")
    public String getType() {
        return type;
    }

    @JSONField(name = "type")
    public Navigate setType(final String type) {
        this.type = type;
        return this;
    }

    @JSONField(name = "subListId")
    public String getSubListId() {
        return subListId;
    }

    @JSONField(name = "subListId")
    public Navigate setSubListId(final String subListId) {
        this.subListId = subListId;
        return this;
    }

    @Override
    public String toString() {
        return "Navigate [naviId=" + naviId + ", color=" + color + ", title="
                + title + ", thumbUrl=" + thumbUrl + ", type=" + type
                + ", subListId=" + subListId + "]";
    }

    private String naviId;
    private String color;
    private String title;
    private String thumbUrl;
    private String type;
    private String subListId;
}
