/*
 * Shows toasts through one shared Toast made lazily from the application instance, so each new
 * message retitles the toast on screen instead of queuing behind it. The direct show calls build
 * or update that Toast on the calling thread, which needs a Looper; asyncShow, or ToastParams with
 * async set, posts the call to the main looper instead.
 */
package com.huaban.bizhi.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.huaban.bizhi.RoseApplication;

public final class ToastUtil {
    private ToastUtil() {
    }

    /**
     * Null until the first show and kept afterwards; cancel only hides it, so later calls reuse
     * it.
     */
    private static Toast mToast;

    public static void show(String title) {
        showToast(title, Toast.LENGTH_SHORT);
    }

    public static void show(String title, boolean isLong) {
        showToast(title, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * Later calls change the text and the duration of the one Toast.
     */
    private static void showToast(String title, int dur) {
        if (null == mToast) {
            mToast = Toast.makeText(RoseApplication.getInstance(), title, dur);
        } else {
            mToast.setText(title);
            mToast.setDuration(dur);
        }
        mToast.show();
    }

    public static void asyncShow(final String title) {
        final Context context = RoseApplication.getInstance();
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show(title);
            }
        });
    }

    /**
     * Shows on the calling thread, or through asyncShow when the params ask for it.
     */
    public static void show(ToastParams params) {
        if (params._async) {
            asyncShow(params._title);
        } else {
            show(params._title);
        }
    }

    public static class ToastParams {
        private final String _title;
        /**
         * Defaults to false, so params show on the calling thread unless setAsync(true) is
         * chained.
         */
        private boolean _async;

        public ToastParams(String title) {
            _title = title;
        }

        public ToastParams setAsync(boolean async) {
            _async = async;
            return this;
        }
    }

    public static void cancel() {
        if (null != mToast) {
            mToast.cancel();
        }
    }
}
