/*
 * Receives a pin's download start, progress and finish events from DownloadSupport, and can supply
 * a reactor that runs ahead of the download reactor.
 */
package com.huaban.bizhi.download;

import com.huaban.bizhi.api.bean.Pin;

import org.brasatra.android.bitmap.BitmapAgent;

public interface DownloadListener {

    void onStarted(final Pin pin, final float percent);

    void onProgress(final Pin pin, final float percent);

    void onFinish(final Pin pin);

    BitmapAgent.BitmapReactor<Pin> genBlobReactor(final Pin pin);
}
