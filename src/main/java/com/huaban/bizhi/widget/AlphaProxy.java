/*
 * Sets a view's opacity by choosing at run time between View.setAlpha, on Honeycomb and later, and
 * a zero-length fill-after AlphaAnimation on older releases.
 */
package com.huaban.bizhi.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.huaban.bizhi.helper.DeviceHelper;

public class AlphaProxy {

    public static void setViewAlpha(View view, float alpha) {

        if (DeviceHelper.isHoneycombEnable()) {
            // The API check keeps setAlpha, which older releases lack, from being called there.
            setAlphaHoneycomb(view, alpha);
        } else {
            setAlphaOld(view, alpha);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setAlphaHoneycomb(View view, float alpha) {
        view.setAlpha(alpha);
    }

    private static void setAlphaOld(View view, float alpha) {
        // Starting and ending at the same alpha, with no duration and fill-after, holds the view
        // at that opacity until another animation replaces it.
        AlphaAnimation alphaAni = new AlphaAnimation(alpha, alpha);
        alphaAni.setDuration(0);
        alphaAni.setFillAfter(true);
        view.startAnimation(alphaAni);
    }
}
