/*
 * Opens screens in `SharedActivity` and drives the title's more-popup, the help and about screens,
 * and the main screen's back handling. The Umeng feedback and update agents are static classes
 * with counters, so each test reads a counter before acting and compares against that baseline
 * instead of a fixed number. The exit test also checks that the like counter's records reach their
 * file and that the application's object registry is emptied afterwards.
 */
package com.huaban.bizhi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.stat.LikeCounter;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.wallpaper.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The main title's menu and what hangs off it: help, feedback, about with its cache clearing, the
 * double back that leaves the app, and the update agent's check.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	static SharedActivity open(final Class<?> fragment) {
		return AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(), SharedActivity.class)
				.putExtra(FragmentHelper.EXT_FRAGMENT, fragment.getCanonicalName()));
	}

	/** Taps the more button, then the popup's view of that id; returns the screen started, if any. */
	private static String tapMenu(final SharedActivity main, final int id) {
		main.findViewById(R.id.btn_more).performClick();
		AppRunner.idle(100);
		// The popup is found by its "popup" tag in the activity's support fragment manager.
		final DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("popup");
		final View content = popup.getView();
		(id == 0 ? content : content.findViewById(id)).performClick();
		AppRunner.idle(100);
		// Every tap, on an item or not, must have dismissed the popup before the next screen is
		// looked for.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("popup"));
		final Intent next = shadowOf(main).getNextStartedActivity();
		return null == next ? null : next.getStringExtra(FragmentHelper.EXT_FRAGMENT);
	}

	@Test
	public void menuOpensHelpFeedbackAndAboutAndAnyTapCloses() {
		final SharedActivity main = open(MainFragment.class);
		final int feedbacks = FeedbackAgent.feedbackScreens;

		assertEquals(HelpFragment.class.getCanonicalName(), tapMenu(main, R.id.help));
		assertEquals(AboutFragment.class.getCanonicalName(), tapMenu(main, R.id.about));
		// Feedback starts no `SharedActivity` screen and is counted by `FeedbackAgent` instead.
		// The tap on the root afterwards must not add to that count.
		assertNull(tapMenu(main, R.id.feedback));
		assertEquals(feedbacks + 1, FeedbackAgent.feedbackScreens);
		assertNull(tapMenu(main, 0));
		assertEquals(feedbacks + 1, FeedbackAgent.feedbackScreens);
	}

	@Test
	public void aboutShowsTheVersionAndClearsTheCaches() throws Exception {
		final SharedActivity about = open(AboutFragment.class);
		final List<String> texts = AppRunner.texts(about.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("关于") && texts.contains("版本：1.6"));
		// One file goes in the cache's signal folder and one in the repository's temp folder, so
		// clearing has to reach both directories.
		final File cached = new File(FilePathHelper.genCacheDir(about), "signal/x");
		final File temp = new File(FilePathHelper.genRepoTempDir(about), "blob/y");
		FileUtil.writeFile(cached.getPath(), "x", false);
		FileUtil.writeFile(temp.getPath(), "y", false);

		about.findViewById(R.id.clear_cache).performClick();
		assertFalse(cached.exists() || temp.exists());
		assertEquals("缓存清除完毕。", ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.common_title).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void helpShowsItsQuestionsAndTheTitleGoesBack() {
		final SharedActivity help = open(HelpFragment.class);
		final String texts = AppRunner.texts(help.getWindow().getDecorView()).toString();
		assertTrue(texts, texts.contains("帮助") && texts.contains("Q：如何更换壁纸？"));
		assertEquals(View.GONE, help.findViewById(R.id.btn_more).getVisibility());
		help.findViewById(R.id.common_title).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void secondBackWithinTwoSecondsSavesAndExits() {
		final int checks = UmengUpdateAgent.checks;
		final SharedActivity main = open(MainFragment.class);
		// the update agent's stand-in was asked once, on any network
		assertEquals(checks + 1, UmengUpdateAgent.checks);
		assertFalse(UmengUpdateAgent.updateOnlyWifi);

		final RoseApplication app = (RoseApplication) main.getApplication();
		// The like is recorded in memory only, so the file check at the end shows the exit wrote
		// it out.
		app.getObj(LikeCounter.class).like("pin-exit", 3);
		// a device has been up for longer than the two seconds the screen waits for
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		main.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// The second back press leads to the app's exit, which `expectExit` is given to run.
		AppRunner.expectExit(new Runnable() {
			@Override
			public void run() {
				main.onBackPressed();
			}
		});
		assertTrue(main.isFinishing());
		assertTrue(FileUtil.readFile(FilePathHelper.getLikeRecFile(app)).contains("pin-exit"));
		// After exit, the registry lookup throws `NullPointerException`, which is what shows the
		// objects were released.
		try {
			app.getObj(LikeCounter.class);
			throw new AssertionError("the app's objects are kept");
		} catch (NullPointerException e) {
			// cleared
		}
	}
}
