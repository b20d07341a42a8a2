package com.huaban.bizhi.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.huaban.bizhi.helper.DeviceHelper;

public class AlphaProxy {

    /**
     * From Honeycomb on, the alpha property is set directly. Older devices get an instant
     * animation that holds the value.
     */
    public static void setViwAlpha(View viw, float alpha) {

        if (DeviceHelper.isHoneycombEnable()) {
            setAlphaHoneycomb(viw, alpha);
        } else {
            setAlphaOld(viw, alpha);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setAlphaHoneycomb(View viw, float alpha) {
        viw.setAlpha(alpha);
    }

    private static void setAlphaOld(View viw, float alpha) {
        // Start and end are equal and fillAfter keeps the end state. Starting another animation on
        // the view replaces it.
        AlphaAnimation alphaAni = new AlphaAnimation(alpha, alpha);
        alphaAni.setDuration(0);
        alphaAni.setFillAfter(true);
        viw.startAnimation(alphaAni);
    }
}
