/*
 * Answers two questions about the device: whether a home screen is in front, and how tall the
 * status bar is. Each call makes a fresh system query and nothing is cached.
 */
package com.huaban.deskspirit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * What the sprite needs to know of the device: whether a launcher is in front, and the status bar
 * height.
 */
public final class Util {

	private Util() {
	}

	/**
	 * True when the top task belongs to a home screen (an app answering ACTION_MAIN with
	 * CATEGORY_HOME).
	 */
	@SuppressWarnings("deprecation")
	public static boolean isHome(Context context) {
		final List<ActivityManager.RunningTaskInfo> tasks =
				((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		// No task, or no top activity, counts as not home.
		if (null == tasks || tasks.isEmpty() || null == tasks.get(0).topActivity) {
			return false;
		}
		final String top = tasks.get(0).topActivity.getPackageName();
		// The match is by package only, so any activity of a launcher's package on top counts as
		// home.
		final List<ResolveInfo> homes = context.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo home : homes) {
			if (top.equals(home.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The system's status_bar_height dimension in pixels, 0 when the system has none.
	 */
	public static int getStatusBarHeight(Context context) {
		// The dimension is looked up by name at run time; getIdentifier gives 0 when the name is
		// unknown, which yields 0 here.
		final int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
