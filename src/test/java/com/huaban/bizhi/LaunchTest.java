/*
 * Checks the splash path end to end against the local test server. The tests cover what
 * LaunchActivity stores and caches, when it moves on to the main screen, and how it copes with a
 * cut-short logo record or with no SD card. Each test idles real and looper time through AppRunner
 * and reads app state through RoseApplication.getObj and the helpers.
 */
package com.huaban.bizhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.huaban.bizhi.activity.LaunchActivity;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.fragment.MainFragment;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.wallpaper.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashStoresTheSessionCachesTheLogoThenOpensMain() throws Exception {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		final LaunchActivity splash = AppRunner.start(LaunchActivity.class, new Intent(app, LaunchActivity.class));
		assertNotNull(splash.findViewById(R.id.logo_image));

		AppRunner.idle(1500);
		// UUID.fromString throws unless the session is a well-formed UUID, and that throw fails
		// the test.
		UUID.fromString((String) app.getObj("session"));
		assertTrue(((String) app.getObj("share_url")).startsWith(TestRoseApplication.server().baseUrl()));
		assertTrue(PreferenceHelper.canSearch());
		assertTrue(new File(FilePathHelper.getSpreshRecFile(app)).exists());
		// The splash must still be showing at 1500 ms and must have opened main by 3100 ms in all,
		// so its wait lies between the two.
		assertNull(shadowOf(splash).getNextStartedActivity());

		AppRunner.idle(1600);
		final Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SharedActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(MainFragment.class.getCanonicalName(), next.getStringExtra(FragmentHelper.EXT_FRAGMENT));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aLogoRecordCutShortCountsAsNoneAndIsWrittenAnew() throws Exception {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		// the app was stopped while it wrote the record
		FileUtil.writeFile(FilePathHelper.getSpreshRecFile(app), "{\"image", false);
		final LaunchActivity splash = AppRunner.start(LaunchActivity.class, new Intent(app, LaunchActivity.class));
		AppRunner.idle(3100);
		// A complete record ends with the closing brace that the written fragment lacks.
		assertTrue(FileUtil.readFile(new File(FilePathHelper.getSpreshRecFile(app))).endsWith("}"));
		assertEquals(SharedActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(application = NoCardApplication.class)
	public void withoutAnSdCardTheSplashStillOpensMain() throws Exception {
		try {
			final LaunchActivity splash = AppRunner.start(LaunchActivity.class, new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class));
			AppRunner.idle(3100);
			final FragmentActivity main = (FragmentActivity) AppRunner.follow(splash);
			AppRunner.idle(1500);
			// get(0) is the first fragment added, and it must be MainFragment.
			assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof MainFragment);
		} finally {
			// rootPath is cleared again afterwards, so the root picked with no card does not carry
			// over into later tests.
			NoCardApplication.resolveRootAgain();
		}
	}

	/** The app on a phone with no SD card. */
	public static class NoCardApplication extends RoseApplication {
		@Override
		public void onCreate() {
			Constants.host = TestRoseApplication.server().baseUrl();
			// Storage is marked removed and the root is cleared before super.onCreate, so the
			// app's start-up resolves its folders with no card present.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			resolveRootAgain();
			super.onCreate();
		}

		/** FilePathHelper finds its root once a process: each test is a process of its own. */
		static void resolveRootAgain() {
			try {
				final Field root = FilePathHelper.class.getDeclaredField("rootPath");
				root.setAccessible(true);
				root.set(null, null);
			} catch (ReflectiveOperationException e) {
				// A reflection failure becomes an IllegalStateException and fails the test at
				// once.
				throw new IllegalStateException(e);
			}
		}
	}
}
