package com.huaban.bizhi.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.net.Uri;

import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromotionHelper {

    private final static Logger LOG = LoggerFactory.getLogger(PromotionHelper.class);

    /**
     * Duplicate ids are kept, and contain() scans the whole list on each call.
     */
    private static final List<Long> promotionIds = new ArrayList<Long>();

    public static void add(long id) {
        promotionIds.add(id);
    }

    public static boolean contain(long id) {
        return promotionIds.contains(id);
    }

    /**
     * Starts the download of a promoted app's package through the system DownloadManager; the
     * download's id is kept with add().
     */
    public static void download(final Activity activity, final String url) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("go goPromotionDownload , url:{}", url);
        }

        ToastUtil.show(activity.getString(R.string.promotion_downloading));
        DownloadManager downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        Request request = new Request(uri);
        // The download may use Wi-Fi or mobile data and is hidden from the Downloads UI.
        request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
        request.setVisibleInDownloadsUi(false);
        long id = downloadManager.enqueue(request);
        add(id);
    }
}
