/*
 * Stores two string paths in one shared-preferences file: a main path and a preview path. The main
 * path is read and written in multi-process mode. When it is absent, it is filled from
 * ShellHelper.init and saved, so later reads skip that call. The preview path uses private mode
 * and has no fallback.
 */
package com.widget.wp2d;

import android.annotation.SuppressLint;
import android.content.Context;

import com.huaban.bizhi.helper.ShellHelper;

public class LiveFolder {
	
private static final String LIVE_CONFIG = "live_config";
	
	private static final String KEY_PATH = "path";
	
	private static final String KEY_PREPATH = "pre_path";
	
	@SuppressLint("InlinedApi")
	public static void setPath(Context context, String path) {
		context.getSharedPreferences(LIVE_CONFIG, Context.MODE_MULTI_PROCESS)
				.edit().putString(KEY_PATH, path).commit();
	}

	@SuppressLint("InlinedApi")
	public static String getPath(Context context) {
		String path = context.getSharedPreferences(LIVE_CONFIG, Context.MODE_MULTI_PROCESS)
				.getString(KEY_PATH, null);
		// A null result from ShellHelper.init is not stored, so the next call tries it again.
		if(path == null) {
			path = ShellHelper.init(context);
			if(path != null) {
				setPath(context, path);
			}
		}
		return path;
	}
	
	public static void setPreviewPath(Context context, String path) {
		context.getSharedPreferences(LIVE_CONFIG, Context.MODE_PRIVATE)
				.edit().putString(KEY_PREPATH, path).commit();
	}

	public static String getPreviewPath(Context context) {
		return context.getSharedPreferences(LIVE_CONFIG, Context.MODE_PRIVATE)
				.getString(KEY_PREPATH, null);
	}

}
