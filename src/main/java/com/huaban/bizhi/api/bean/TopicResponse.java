/*
 * Wraps the topic list from the server, mapped by fastjson through the annotated getter and setter
 * pair.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

/**
 * topics stays null when the key is absent.
 */
public class TopicResponse {

    @JSONField(name = "topics")
    public Topic[] getTopics() {
        return topics;
    }

    @JSONField(name = "topics")
    public TopicResponse setTopics(final Topic[] topics) {
        this.topics = topics;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for an absent array instead of throwing.
        return "TopicResponse [topics=" + Arrays.toString(topics) + "]";
    }

    private Topic[] topics;
}
