/*
 * Holds one series bound by fastjson: id, colour, month, date, title and an array of pins.
 * SeriListHlvAdapter shows the date, month and title on a row, uses the colour string for the date
 * text, falling back to a generated colour when it is null, and fills the row's strip from the
 * pins. The setters return this, which the adapter's placeholder list relies on to build series in
 * one chain.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

public class Series {

    @JSONField(name = "seriId")
    public String getSeriId() {
        return seriId;
    }

    @JSONField(name = "seriId")
    public Series setSeriId(final String seriId) {
        this.seriId = seriId;
        return this;
    }

    @JSONField(name = "color")
    public String getColor() {
        return color;
    }

    @JSONField(name = "color")
    public Series setColor(final String color) {
        this.color = color;
        return this;
    }

    @JSONField(name = "month")
    public String getMonth() {
        return month;
    }

    @JSONField(name = "month")
    public Series setMonth(final String month) {
        this.month = month;
        return this;
    }

    @JSONField(name = "date")
    public String getDate() {
        return date;
    }

    @JSONField(name = "date")
    public Series setDate(final String date) {
        this.date = date;
        return this;
    }

    @JSONField(name = "title")
    public String getTitle() {
        return title;
    }

    @JSONField(name = "title")
    public Series setTitle(final String title) {
        this.title = title;
        return this;
    }

    @JSONField(name = "pins")
    public Pin[] getPins() {
        return pins;
    }

    @JSONField(name = "pins")
    public Series setPins(final Pin[] pins) {
        this.pins = pins;
        return this;
    }

    @Override
    public String toString() {
        return "Series [seriId=" + seriId + ", color=" + color + ", month="
                + month + ", date=" + date + ", title=" + title + ", pins="
                + Arrays.toString(pins) + "]";
    }

    private String seriId;
    private String color;
    private String month;
    private String date;
    private String title;
    private Pin[] pins;
}
