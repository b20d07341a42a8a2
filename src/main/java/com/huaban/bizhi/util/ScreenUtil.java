package com.huaban.bizhi.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtil {

	private ScreenUtil() {
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getScreenWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	public static float getScreenDensity(Context context) {
		return getDisplayMetrics(context).density;
	}

	public static int getScreenDpi(Context context) {
		return getDisplayMetrics(context).densityDpi;
	}
}
