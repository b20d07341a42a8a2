/*
 * Carries the fields of a self-update answer as plain properties with getters and setters, and
 * renders all of them in toString. Numeric fields are Integer rather than int, so an absent value
 * stays null instead of reading as zero. Unboxing a null getter result into an int throws
 * NullPointerException.
 */
package com.huaban.update.api.bean;

public class SelfUpdateResponse {
    /**
     * Unlike the other beans, this class carries no JSONField annotations, so any mapping uses the
     * property names exactly as written.
     */
    private Integer appVer;
    private String appShowVer;
    private Integer apkSize;
    private String newFeatureDesc;
    private String downloadUrl;
    private Integer remindCount;
    private Integer checkAfterTimes;
    private Integer checkAfterDays;
    private Integer updateStrategy;

    public Integer getAppVer() {
        return this.appVer;
    }

    public void setAppVer(final Integer appVer) {
        this.appVer = appVer;
    }

    public String getAppShowVer() {
        return this.appShowVer;
    }

    public void setAppShowVer(final String appShowVer) {
        this.appShowVer = appShowVer;
    }

    public Integer getApkSize() {
        return this.apkSize;
    }

    public void setApkSize(final Integer apkSize) {
        this.apkSize = apkSize;
    }

    public String getNewFeatureDesc() {
        return this.newFeatureDesc;
    }

    public void setNewFeatureDesc(final String newFeatureDesc) {
        this.newFeatureDesc = newFeatureDesc;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Integer getRemindCount() {
        return this.remindCount;
    }

    public void setRemindCount(final Integer remindCount) {
        this.remindCount = remindCount;
    }

    public Integer getCheckAfterTimes() {
        return this.checkAfterTimes;
    }

    public void setCheckAfterTimes(final Integer checkAfterTimes) {
        this.checkAfterTimes = checkAfterTimes;
    }

    public Integer getCheckAfterDays() {
        return this.checkAfterDays;
    }

    public void setCheckAfterDays(final Integer checkAfterDays) {
        this.checkAfterDays = checkAfterDays;
    }

    public Integer getUpdateStrategy() {
        return this.updateStrategy;
    }

    public void setUpdateStrategy(final Integer updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numeric ones are not. A null field prints
        // as null in either case, so a missing appShowVer shows as appShowVer='null' and a missing
        // apkSize as apkSize=null.
        final StringBuilder sb = new StringBuilder("SelfUpdateResponse{");
        sb.append("appVer=").append(this.appVer);
        sb.append(", appShowVer='").append(this.appShowVer).append('\'');
        sb.append(", apkSize=").append(this.apkSize);
        sb.append(", newFeatureDesc='").append(this.newFeatureDesc).append('\'');
        sb.append(", downloadUrl='").append(this.downloadUrl).append('\'');
        sb.append(", remindCount=").append(this.remindCount);
        sb.append(", checkAfterTimes=").append(this.checkAfterTimes);
        sb.append(", checkAfterDays=").append(this.checkAfterDays);
        sb.append(", updateStrategy=").append(this.updateStrategy);
        sb.append('}');
        return sb.toString();
    }
}
