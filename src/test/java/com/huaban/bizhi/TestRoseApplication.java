/*
 * Starts the app with its host set to a test server, which is started on first use and kept in a
 * static field. The SD card is marked mounted before the app's own start-up runs.
 */
package com.huaban.bizhi;

import android.os.Environment;

import com.huaban.stubserver.StubServer;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as it is, pointed at the stand-in server that runs on this machine: Constants.host is
 * set before RoseApplication builds its agents.
 */
public class TestRoseApplication extends RoseApplication {

	private static StubServer server;

	/**
	 * Synchronized so that concurrent first calls start only one server. The port comes from
	 * -Dport and defaults to 0.
	 */
	public static synchronized StubServer server() {
		if (null == server) {
			try {
				server = StubServer.start(Integer.getInteger("port", 0));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	@Override
	public void onCreate() {
		Constants.host = server().baseUrl();
		// An SD card is in, as on a phone: the app keeps its folders there (FilePathHelper).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
