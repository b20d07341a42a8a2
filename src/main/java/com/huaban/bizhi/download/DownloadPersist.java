/*
 * Pairs a pin with its DownloadItem status as one entry of the JSON download record that
 * DownloadSupport writes and reads back with fastjson. The no-argument constructor and the setters
 * let fastjson build instances while parsing.
 */
package com.huaban.bizhi.download;

import com.huaban.bizhi.api.bean.Pin;

class DownloadPersist {

    public DownloadPersist() {

    }

    public DownloadPersist(final Pin pinInfo, final DownloadItem status) {
        this.pinInfo = pinInfo;
        this.status = status;
    }

    Pin pinInfo;
    DownloadItem status;

    public Pin getPinInfo() {
        return pinInfo;
    }

    public void setPinInfo(final Pin pinInfo) {
        this.pinInfo = pinInfo;
    }

    public DownloadItem getStatus() {
        return status;
    }

    public void setStatus(final DownloadItem status) {
        this.status = status;
    }
}
