/*
 * Holds one category as fastjson reads it: each annotated getter and setter pair maps a property
 * to the JSON key of the same name, and setters return the bean so calls chain.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A category of pins. Every field is a string that stays null when absent.
 */
public class Category {

    /**
     * categoryId is the value SectionRequest.setCategoryId takes to narrow a section to this
     * category.
     */
    @JSONField(name = "categoryId")
    public String getCategoryId() {
        return categoryId;
    }

    @JSONField(name = "categoryId")
    public Category setCategoryId(final String categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    @JSONField(name = "title")
    public String getTitle() {
        return title;
    }

    @JSONField(name = "title")
    public Category setTitle(final String title) {
        this.title = title;
        return this;
    }

    @JSONField(name = "thumbUrl")
    public String getThumbUrl() {
        return thumbUrl;
    }

    @JSONField(name = "thumbUrl")
    public Category setThumbUrl(final String thumbUrl) {
        this.thumbUrl = thumbUrl;
        return this;
    }

    @Override
    public String toString() {
        // Null fields print as the text null through string concatenation, so this never throws.
        return "Category [categoryId=" + categoryId + ", title=" + title + ", thumbUrl="
                + thumbUrl + "]";
    }

    private String categoryId;
    private String title;
    private String thumbUrl;
}
