/*
 * Maps the splash-image answer to a file address and a version through fastjson's annotated getter
 * and setter pairs; setters return the bean for chaining.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * fileUrl stays null when the stored splash image is still current. The same bean is kept on disk
 * as the record of the stored image.
 */
public class LogoImageResponse {

    @JSONField(name = "fileUrl")
    public String getFileUrl() {
        return fileUrl;
    }

    @JSONField(name = "fileUrl")
    public LogoImageResponse setFileUrl(final String fileUrl) {
        this.fileUrl = fileUrl;
        return this;
    }

    @JSONField(name = "version")
    public Integer getVersion() {
        return version;
    }

    @JSONField(name = "version")
    public LogoImageResponse setVersion(final Integer version) {
        this.version = version;
        return this;
    }

    @Override
    public String toString() {
        // Prints null for missing fields rather than throwing.
        return "LogoImageResponse [fileUrl=" + fileUrl + ", version=" + version + "]";
    }

    private String fileUrl;
    /**
     * Boxed like LogoImageRequest's version, so a record without one stays null instead of reading
     * 0.
     */
    private Integer version;
}
