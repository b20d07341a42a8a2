/*
 * Models one topic as fastjson reads it: each annotated getter and setter pair maps a property to
 * the JSON key of the same name, and setters return the topic for chaining.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A topic: a titled, dated set of pins. Every field is a string that stays null when absent.
 */
public class Topic {

    /**
     * topicId is the value SectionRequest.setTopicId takes to narrow a section to this topic.
     */
    @JSONField(name = "topicId")
    public String getTopicId() {
        return topicId;
    }

    @JSONField(name = "topicId")
    public Topic setTopicId(final String topicId) {
        this.topicId = topicId;
        return this;
    }

    @JSONField(name = "title")
    public String getTitle() {
        return title;
    }

    @JSONField(name = "title")
    public Topic setTitle(final String title) {
        this.title = title;
        return this;
    }

    @JSONField(name = "thumbUrl")
    public String getThumbUrl() {
        return thumbUrl;
    }

    @JSONField(name = "thumbUrl")
    public Topic setThumbUrl(final String thumbUrl) {
        this.thumbUrl = thumbUrl;
        return this;
    }

    /**
     * date is kept as the raw string from the server; nothing here parses it or checks its format.
     */
    @JSONField(name = "date")
    public String getDate() {
        return date;
    }

    @JSONField(name = "date")
    public Topic setDate(final String date) {
        this.date = date;
        return this;
    }

    @JSONField(name = "description")
    public String getDescription() {
        return description;
    }

    @JSONField(name = "description")
    public Topic setDescription(final String description) {
        this.description = description;
        return this;
    }

    @Override
    public String toString() {
        // Null fields print as the text null through string concatenation, so this never throws.
        return "Topic [topicId=" + topicId + ", title=" + title + ", thumbUrl=" + thumbUrl
                + ", date=" + date + ", description=" + description + "]";
    }

    private String topicId;
    private String title;
    private String thumbUrl;
    private String date;
    private String description;
}
