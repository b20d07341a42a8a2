/*
 * Models one wallpaper entry as fastjson reads it: each annotated getter and setter pair maps a
 * property to the JSON key of the same name, and setters return the pin so calls chain. Identity
 * rests on pinid alone, so equals and hashCode let pins from different pages or responses match in
 * sets, maps and list lookups even when their counts or URLs differ.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One wallpaper. Two pins are equal when their pinids are equal, whatever their other fields
 * hold. live is set only for live wallpapers. promotionUrl marks a promotion; promotionDownload
 * stays null when absent, and showDetail tells whether the detail view opens too.
 */
public class Pin {

    @JSONField(name = "pinid")
    public String getPinid() {
        return pinid;
    }

    @JSONField(name = "pinid")
    public Pin setPinid(final String pinid) {
        this.pinid = pinid;
        return this;
    }

    @JSONField(name = "description")
    public String getDescription() {
        return description;
    }

    @JSONField(name = "description")
    public Pin setDescription(final String description) {
        this.description = description;
        return this;
    }

    @JSONField(name = "thumbUrl")
    public String getThumbUrl() {
        return thumbUrl;
    }

    @JSONField(name = "thumbUrl")
    public Pin setThumbUrl(final String thumbUrl) {
        this.thumbUrl = thumbUrl;
        return this;
    }

    /**
     * Thumbnail sizes are primitive ints and read 0 when the keys are missing; a width-to-height
     * ratio such as 300 / 0 would then divide by zero, so callers guard against zero.
     */
    @JSONField(name = "thumbWidth")
    public int getThumbWidth() {
        return thumbWidth;
    }

    @JSONField(name = "thumbWidth")
    public Pin setThumbWidth(final int thumbWidth) {
        this.thumbWidth = thumbWidth;
        return this;
    }

    @JSONField(name = "thumbHeight")
    public int getThumbHeight() {
        return thumbHeight;
    }

    @JSONField(name = "thumbHeight")
    public Pin setThumbHeight(final int thumbHeight) {
        this.thumbHeight = thumbHeight;
        return this;
    }

    @JSONField(name = "pictureUrl")
    public String getPictureUrl() {
        return pictureUrl;
    }

    @JSONField(name = "pictureUrl")
    public Pin setPictureUrl(final String pictureUrl) {
        this.pictureUrl = pictureUrl;
        return this;
    }

    /**
     * Full-picture dimensions, like the thumbnail ones, default to 0 when the key is absent.
     */
    @JSONField(name = "pictureWidth")
    public int getPictureWidth() {
        return pictureWidth;
    }

    @JSONField(name = "pictureWidth")
    public Pin setPictureWidth(final int pictureWidth) {
        this.pictureWidth = pictureWidth;
        return this;
    }

    @JSONField(name = "pictureHeight")
    public int getPictureHeight() {
        return pictureHeight;
    }

    @JSONField(name = "pictureHeight")
    public Pin setPictureHeight(final int pictureHeight) {
        this.pictureHeight = pictureHeight;
        return this;
    }

    @JSONField(name = "previewUrl")
    public String getPreviewUrl() {
        return previewUrl;
    }

    @JSONField(name = "previewUrl")
    public Pin setPreviewUrl(final String previewUrl) {
        this.previewUrl = previewUrl;
        return this;
    }

    /**
     * Primitive counts, so an absent likeCount or downCount reads 0.
     */
    @JSONField(name = "likeCount")
    public int getLikeCount() {
        return likeCount;
    }

    @JSONField(name = "likeCount")
    public Pin setLikeCount(final int likeCount) {
        this.likeCount = likeCount;
        return this;
    }

    @JSONField(name = "downCount")
    public int getDownCount() {
        return downCount;
    }

    @JSONField(name = "downCount")
    public Pin setDownCount(final int downCount) {
        this.downCount = downCount;
        return this;
    }

    @JSONField(name = "live")
    public LiveInfo getLive() {
        return live;
    }

    @JSONField(name = "live")
    public Pin setLive(final LiveInfo live) {
        this.live = live;
        return this;
    }

    @JSONField(name = "promotionUrl")
    public String getPromotionUrl() {
        return promotionUrl;
    }

    @JSONField(name = "promotionUrl")
    public Pin setPromotionUrl(final String promotionUrl) {
        this.promotionUrl = promotionUrl;
        return this;
    }

    /**
     * Boxed Boolean, so callers test it for null before unboxing; auto-unboxing a null throws
     * NullPointerException.
     */
    @JSONField(name = "promotionDownload")
    public Boolean getPromotionDownload() {
        return promotionDownload;
    }

    @JSONField(name = "promotionDownload")
    public Pin setPromotionDownload(final Boolean promotionDownload) {
        this.promotionDownload = promotionDownload;
        return this;
    }

    /**
     * Primitive, so an absent key reads false.
     */
    @JSONField(name = "showDetail")
    public boolean isShowDetail() {
        return showDetail;
    }

    @JSONField(name = "showDetail")
    public Pin setShowDetail(final boolean showDetail) {
        this.showDetail = showDetail;
        return this;
    }

    @Override
    public boolean equals(final Object obj) {
        // The same reference short-circuits before any field is read.
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check; it
        // also admits subclasses of Pin.
        if (!(obj instanceof Pin)) {
            return false;
        }
        // Reads the other pin's private field directly, which Java allows within Pin; only pinid
        // is compared, so two pins with pinid p1 but different likeCount are equal.
        final String other = ((Pin) obj).pinid;
        // Null-safe comparison: two pins that both lack a pinid are equal to each other, while a
        // null and a non-null pinid never match.
        return pinid == null ? other == null : pinid.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes only pinid to stay consistent with equals; a null pinid hashes to 0, so all pins
        // without an id share one bucket.
        return pinid == null ? 0 : pinid.hashCode();
    }

    @Override
    public String toString() {
        // Lists every field, converting live with its own toString, so the text can be long.
        return "Pin [pinid=" + pinid + ", description=" + description + ", thumbUrl="
                + thumbUrl + ", thumbWidth=" + thumbWidth + ", thumbHeight=" + thumbHeight
                + ", pictureUrl=" + pictureUrl + ", pictureWidth=" + pictureWidth
                + ", pictureHeight=" + pictureHeight + ", previewUrl=" + previewUrl
                + ", likeCount=" + likeCount + ", downCount=" + downCount + ", live=" + live
                + ", promotionUrl=" + promotionUrl + ", promotionDownload=" + promotionDownload
                + ", showDetail=" + showDetail + "]";
    }

    /**
     * pinid is the only field equals and hashCode read, so changing it on a pin already stored as
     * a HashSet element or HashMap key leaves it in the wrong bucket.
     */
    private String pinid;
    private String description;
    private String thumbUrl;
    private int thumbWidth;
    private int thumbHeight;
    private String pictureUrl;
    private int pictureWidth;
    private int pictureHeight;
    private String previewUrl;
    private int likeCount;
    private int downCount;
    private LiveInfo live;
    private String promotionUrl;
    private Boolean promotionDownload;
    private boolean showDetail;
}
