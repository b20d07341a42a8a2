/*
 * update() ignores its Context and the Wi-Fi-only flag, which it only stores; the SDK's check
 * respects that flag.
 */
package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update SDK, which can't be had here: it asks no server and never finds
 * an update. It only counts the checks it was asked for.
 */
public class UmengUpdateAgent {

	public static boolean updateOnlyWifi;
	public static int checks;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void update(Context context) {
		checks++;
	}
}
