/*
 * Opens ShellFragment inside SharedActivity and checks the shell screen piece by piece: the live
 * preview built from the shell package on disk, the animated use button, the one-time guide, the
 * promotion drawer and its download, sharing, settings, the way into home, and the two-press exit.
 * open() starts the activity and idles a second, so the session, the shell package and the
 * promotion list are in place before any check. The drawer test reads the promotions back through
 * PromotionLoader. That loader answers from the cache the screen's first load wrote, so the rows
 * can be compared with exactly what was served.
 */
package com.huaban.bizhi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.BizNames;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.loader.PromotionLoader;
import com.huaban.sdk.api.promotion.PromotionListResponse;
import com.huaban.wallpaper.R;
import com.widget.wp2d.LiveFolder;
import com.widget.wp2d.combine.CombineView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.brasatra.android.view.SmartImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The shell screen as the README opens it: SharedActivity naming ShellFragment, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {

	private static SharedActivity open() {
		final SharedActivity act = AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SharedActivity.class).putExtra(FragmentHelper.EXT_FRAGMENT, ShellFragment.class.getCanonicalName()));
		// One second of idling lets the screen's session setup and loads finish before tests look
		// at its views.
		AppRunner.idle(1000);
		return act;
	}

	@Test
	public void previewsTheShellPackageAndAnimatesTheUseButtonUntilTouched() throws Exception {
		final SharedActivity act = open();
		final RoseApplication app = (RoseApplication) act.getApplication();
		AppRunner.savePng(act, "shell");

		// The session object is registered on the application by the time the screen shows.
		assertNotNull(app.getObj(BizNames.SESSION));
		final ViewGroup show = (ViewGroup) act.findViewById(R.id.live_show);
		assertTrue(show.getChildAt(0) instanceof CombineView);
		// The preview reads from the same directory the shell package is unpacked into, and that
		// directory must hold properties.config.
		assertEquals(FilePathHelper.genShellDir(app), LiveFolder.getPreviewPath(app));
		assertTrue(new File(FilePathHelper.genShellDir(app), "properties.config").isFile());

		final ImageView img = (ImageView) act.findViewById(R.id.live_use_img);
		// The use button's image starts as a running animation. An ACTION_DOWN alone, not a full
		// click, replaces it with a still drawable.
		assertTrue(((AnimationDrawable) img.getDrawable()).isRunning());
		act.findViewById(R.id.live_use).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(img.getDrawable() instanceof AnimationDrawable);
	}

	@Test
	public void useButtonSetsTheShellPackageAsLiveWallpaper() {
		final SharedActivity act = open();
		// A click points the live wallpaper's path at the shell directory and confirms with a
		// toast.
		act.findViewById(R.id.live_use).performClick();

		assertEquals(FilePathHelper.genShellDir(act), LiveFolder.getPath(act));
		assertEquals(act.getString(R.string.use_wallpaper_succeed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guideShowsOnceAndItsButtonRecordsIt() {
		final SharedActivity act = open();
		final View guide = act.findViewById(R.id.guide_enter);
		assertEquals(View.VISIBLE, guide.getVisibility());

		// The click hides the guide and records in preferences that it was shown.
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		assertTrue(PreferenceHelper.isShellGuideShowed());
		// A second open finds no guide view at all, so once recorded it is never added, rather
		// than added and hidden.
		assertNull(open().findViewById(R.id.guide_enter));
	}

	@Test
	public void drawerListsThePromotionsAndATapDownloadsTheApp() throws Exception {
		final SharedActivity act = open();
		// live_list opens the drawer.
		act.findViewById(R.id.live_list).performClick();
		// the drawer slides as the window is drawn
		final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// Fifteen 100 ms steps, each followed by a full draw into a 320×470 bitmap, give the slide
		// both time and frames to finish, so the list rows are laid out.
		for (int i = 0; i < 15; i++) {
			AppRunner.idle(100);
			act.getWindow().getDecorView().draw(canvas);
		}
		final ListView list = (ListView) act.findViewById(R.id.promotion_list);
		// Read from the cache after the screen's own load, so it is the same list the drawer was
		// built from.
		final PromotionListResponse served = cached(act);
		final View row = list.getChildAt(0);
		assertEquals(served.getPromotions()[0].getAppName(),
				((TextView) row.findViewById(R.id.promotion_title)).getText().toString());
		assertNotNull(((SmartImageView) row.findViewById(R.id.promotion_image)).getDrawable());
		AppRunner.savePng(act, "shell-drawer");

		// An item click shows a toast and queues a DownloadManager request. The first queued
		// request must carry the first promotion's URL.
		list.performItemClick(row, 0, 0);
		assertEquals(act.getString(R.string.promotion_downloading), ShadowToast.getTextOfLatestToast());
		final DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(served.getPromotions()[0].getPromotionUrl(),
				shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
	}

	/** The list as the next start reads it: from the cache that the first load wrote. */
	private static PromotionListResponse cached(Activity act) {
		// The listener stores each callback as a pair of response and from-cache flag.
		final List<Object[]> got = new ArrayList<Object[]>();
		new PromotionLoader((RoseApplication) act.getApplication()).load(new PromotionLoader.PromotionListener() {
			@Override
			public void onLoaded(PromotionListResponse resp, boolean fromCache) {
				got.add(new Object[] { resp, fromCache });
			}
		});
		// got.get(0) is read right after load returns, so the cached answer must arrive within the
		// call. It must be flagged as coming from the cache, not the network.
		assertEquals(Boolean.TRUE, got.get(0)[1]);
		return (PromotionListResponse) got.get(0)[0];
	}

	@Test
	public void shareSendsTheAppsShareUrl() {
		final SharedActivity act = open();
		act.findViewById(R.id.live_share).performClick();

		// The share button starts a chooser; its EXTRA_INTENT is the ACTION_SEND intent whose text
		// includes the app's share URL.
		final Intent chooser = shadowOf(act).getNextStartedActivity();
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		final String url = ((RoseApplication) act.getApplication()).getObj(BizNames.SHARE_URL);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));
	}

	@Test
	public void settingsButtonOpensTheSettingsScreen() throws Exception {
		final SharedActivity act = open();
		act.findViewById(R.id.live_setting).performClick();

		// Settings open as another activity naming ShellSettings, and its view tree shows the
		// clear-cache label.
		final Activity settings = AppRunner.follow(act);
		AppRunner.idle(500);
		assertEquals(ShellSettings.class.getCanonicalName(), settings.getIntent().getStringExtra(FragmentHelper.EXT_FRAGMENT));
		assertTrue(AppRunner.texts(settings.getWindow().getDecorView()).contains(act.getString(R.string.clear_cache)));
	}

	@Test
	public void enterHomeOpensHomeFromTheShellAndBackReturns() throws Exception {
		final SharedActivity act = open();
		act.findViewById(R.id.live_enter_home).performClick();

		final Activity home = AppRunner.follow(act);
		AppRunner.idle(1000);
		assertEquals(HomeFragment.class.getCanonicalName(), home.getIntent().getStringExtra(FragmentHelper.EXT_FRAGMENT));
		// Home is opened with from_shell set in its arguments. Backing out of it finishes only
		// home and leaves the shell running.
		assertTrue(home.getIntent().getBundleExtra(FragmentHelper.EXT_ARGUMENTS).getBoolean("from_shell"));
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertFalse(act.isFinishing());
	}

	@Test
	public void backAsksForASecondPressWithinTwoSecondsThenExits() {
		final SharedActivity act = open();
		// the clock of the test starts near 0, where a phone's uptime is long past 2 s
		AppRunner.idle(2100);
		// The first press only shows the press-again toast.
		act.onBackPressed();
		assertEquals(act.getString(R.string.press_again_to_leave), ShadowToast.getTextOfLatestToast());
		// a second press after more than 2 s asks again instead of leaving
		AppRunner.idle(2100);
		// Reset so that the assertion below sees a newly shown toast, not the earlier one.
		ShadowToast.reset();
		act.onBackPressed();
		assertEquals(act.getString(R.string.press_again_to_leave), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		// within 2 s the screen closes and the process ends
		AppRunner.expectExit(new Runnable() {
			@Override
			public void run() {
				// This press follows the second with no idling, well inside 2 s, so the activity
				// finishes and expectExit sees the process end.
				act.onBackPressed();
			}
		});
		assertTrue(act.isFinishing());
	}
}
