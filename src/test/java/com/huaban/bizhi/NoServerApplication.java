/*
 * Starts the app with Constants.host on a local port, set before super.onCreate, and with an SD
 * card mounted, so server calls fail while storage still works.
 */
package com.huaban.bizhi;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app with its server out of reach: a port on this machine where nothing listens.
 */
public class NoServerApplication extends RoseApplication {

	@Override
	public void onCreate() {
		Constants.host = "http://127.0.0.1:9/channel/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
