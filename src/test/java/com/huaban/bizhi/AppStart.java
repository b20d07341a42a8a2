/*
 * Runs as a JUnit test so that Robolectric loads the app, and takes its options from system
 * properties. The default start is LaunchActivity; a named fragment instead opens in
 * SharedActivity with a Bundle of string arguments. For each screen, the loop idles first, then
 * prints the screen's class, fragment extra, texts and PNG path.
 */
package com.huaban.bizhi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huaban.bizhi.activity.LaunchActivity;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.helper.FragmentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app against the stand-in server from its launcher
 * activity, or from the screen named by -Dfragment=CLASS with the string arguments given as
 * -Darg.KEY=VALUE, idles it for -Didle=MS, prints the texts
 * on screen and saves target/screen-N.png; with -Dfollow=N it goes on into the next N screens that
 * the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		final String fragment = System.getProperty("fragment", "");
		final long idle = Long.getLong("idle", 2000L);
		final int follow = Integer.getInteger("follow", 0);
		Activity activity;
		if (fragment.isEmpty()) {
			activity = AppRunner.start(LaunchActivity.class, new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class));
		} else {
			final Bundle args = new Bundle();
			for (String key : System.getProperties().stringPropertyNames()) {
				if (key.startsWith("arg.")) {
					// substring(4) drops the arg. prefix, so -Darg.id=42 becomes the key id with
					// the value 42.
					args.putString(key.substring(4), System.getProperty(key));
				}
			}
			activity = AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(), SharedActivity.class)
					.putExtra(FragmentHelper.EXT_FRAGMENT, fragment).putExtra(FragmentHelper.EXT_ARGUMENTS, args));
		}
		// Screen 0 is always reported. With follow=2, screens 0, 1 and 2 are reported, or fewer if
		// follow finds no started activity.
		for (int n = 0; null != activity; n++) {
			AppRunner.idle(idle);
			System.out.println("screen " + n + ": " + activity.getClass().getSimpleName() + " "
					+ activity.getIntent().getStringExtra(FragmentHelper.EXT_FRAGMENT));
			System.out.println("texts: " + AppRunner.texts(activity.getWindow().getDecorView()));
			System.out.println("png: " + AppRunner.savePng(activity, "screen-" + n).getAbsolutePath());
			activity = n < follow ? AppRunner.follow(activity) : null;
		}
	}
}
