/*
 * Drives a picture's screens end to end under Robolectric. The app is started through AppRunner,
 * and `AppRunner.follow` picks up each activity a click has started. Every action is followed by
 * `AppRunner.idle` so that queued loads and animations finish before the asserts read the views.
 * The swipe detail is checked against `ListSyncHelper`'s list, and the single detail against the
 * `HintedWallpaperManager` shadow and the preview screen. The local tab is checked against the
 * `DownloadSupport` kept in the application's object registry.
 */
package com.huaban.bizhi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.HintedWallpaperManager;
import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.LaunchActivity;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.download.DownloadTest;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.ptr.PullToRefreshPLAListView;
import com.huaban.bizhi.widget.ProgressView;
import com.huaban.wallpaper.R;
import com.huewu.pla.lib.MultiColumnListView;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A picture's screens against the stand-in server: the swipe detail over the waterfall's list and
 * its share, the single detail with set as wallpaper and the launcher preview, and the local tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

	@Test
	public void aWaterfallPinSwipesThroughTheSameListAndSharesWithTheSessionUrl() throws Exception {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		final Activity launch = AppRunner.start(LaunchActivity.class, new Intent(app, LaunchActivity.class));
		// The splash waits before it starts the main screen, so `follow` must come only after this
		// idle has passed that wait.
		AppRunner.idle(3500);
		final FragmentActivity main = (FragmentActivity) AppRunner.follow(launch);
		AppRunner.idle(1500);
		MainScreenTest.clickTab(main, 2);
		final MultiColumnListView list = ((PullToRefreshPLAListView) MainScreenTest.tab(main, WaterfallFragment.class)
				.getView().findViewById(R.id.lazy_ptr_pla_listview)).getRefreshableView();
		// Position 2 is counted in the list's children. The list holds one row more than the
		// pager's pages, which the assert below relies on.
		list.getChildAt(2).findViewById(R.id.pin_image).performClick();
		final Activity detail = AppRunner.follow(main);
		AppRunner.idle(1500);
		// The index the click put into the argument bundle is read back, so the pager is checked
		// against what was passed rather than against a position worked out here.
		final int index = detail.getIntent().getBundleExtra(FragmentHelper.EXT_ARGUMENTS).getInt("index");
		final ViewPager pager = (ViewPager) detail.findViewById(R.id.detail_pager);
		// The list has one row beyond the pins, so 51 list rows mean a 50 page pager.
		assertEquals(list.getCount() - 1, pager.getAdapter().getCount());
		assertEquals(index, pager.getCurrentItem());
		// the large picture (the 360 wide preview) replaced the 240 wide thumb
		assertEquals(360, picture(pager, index).getDrawable().getIntrinsicWidth());
		AppRunner.savePng(detail, "detail-swipe");

		// The page moves with a smooth scroll, so only after the idle has the next page's large
		// picture been loaded into its view.
		pager.setCurrentItem(index + 1, true);
		AppRunner.idle(1500);
		assertEquals(360, picture(pager, index + 1).getDrawable().getIntrinsicWidth());
		detail.findViewById(R.id.btn_share).performClick();
		// The share button starts a chooser, so the `ACTION_SEND` intent is found wrapped in the
		// chooser's `EXTRA_INTENT`.
		final Intent sent = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		final String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains((String) app.getObj("share_url")));
		// The shared URL is the one at `index + 1`, so sharing follows the page now shown, not the
		// page the detail opened on.
		assertTrue(text.contains(ListSyncHelper.getList().get(index + 1).getPictureUrl()));
	}

	@Test
	public void withNoListInMemoryTheButtonsWaitForTheServersPins() throws Exception {
		// as after a restart of the process: the swipe detail asks the server for its list
		ListSyncHelper.setList(null);
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// While the latch is held, the app's I/O waits, so both buttons are clicked while the
		// detail has no pins yet. Releasing it lets the server's list arrive, and the test fails
		// if either click throws.
		final CountDownLatch io = AppRunner.holdIo();
		FragmentHelper.showScrollableDetail(host, "home-body", null, 0);
		final Activity detail = AppRunner.follow(host);
		detail.findViewById(R.id.btn_download).performClick();
		detail.findViewById(R.id.btn_use).performClick();
		io.countDown();
		AppRunner.idle(1500);
		assertEquals(50, ((ViewPager) detail.findViewById(R.id.detail_pager)).getAdapter().getCount());
	}

	@Test
	@Config(shadows = HintedWallpaperManager.class)
	public void aPinAsJsonOpensTheDetailThatSetsTheWallpaperAndPreviewsIt() throws Exception {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The first pin of `DownloadTest`'s set is opened by itself, without a list behind it.
		FragmentHelper.showDetail(host, DownloadTest.pins(app)[0]);
		final Activity detail = AppRunner.follow(host);
		AppRunner.idle(1500);
		assertNotNull(((ImageView) detail.findViewById(R.id.detail_image)).getDrawable());

		detail.findViewById(R.id.btn_use).performClick();
		// These two asserts come before any idle, so the start toast and the disabled button must
		// follow from the click alone. The success toast only appears once the queued work has
		// run.
		assertEquals(app.getString(R.string.set_wallpaper_start), ShadowToast.getTextOfLatestToast());
		assertFalse(detail.findViewById(R.id.btn_use).isEnabled());
		AppRunner.idle(1500);
		assertEquals(app.getString(R.string.use_wallpaper_succeed), ShadowToast.getTextOfLatestToast());
		final WallpaperManager wm = WallpaperManager.getInstance(app);
		// The wallpaper set is the full 960 wide picture, not the shown preview.
		assertEquals(960, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

		// the phone's own apps stand in for a launcher that shares no favourites
		for (int i = 0; i < 6; i++) {
			final PackageInfo p = new PackageInfo();
			p.packageName = "app.n" + i;
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = p.packageName;
			p.applicationInfo.nonLocalizedLabel = "应用" + i;
			shadowOf(app.getPackageManager()).installPackage(p);
		}
		detail.findViewById(R.id.btn_preview).performClick();
		final Activity preview = AppRunner.follow(detail);
		AppRunner.idle(1500);
		assertEquals(View.GONE, preview.findViewById(R.id.preview_tip).getVisibility());
		assertEquals(960, ((ImageView) preview.findViewById(R.id.preview_image)).getDrawable().getIntrinsicWidth());
		assertEquals(1, ((ViewPager) preview.findViewById(R.id.launcher_pager)).getAdapter().getCount());
		assertEquals(4, ((ViewGroup) preview.findViewById(R.id.launcher_bottom)).getChildCount());
		assertEquals(3, AppRunner.texts(preview.findViewById(R.id.launcher_pager)).size());
		AppRunner.savePng(preview, "detail-preview");
	}

	@Test
	public void theLocalTabListsDownloadsPausesResumesDeletesAndOpensOne() throws Exception {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		// The same `DownloadSupport` instance the app uses is fetched, so `start` and
		// `isDownloading` here see the app's own download state.
		final DownloadSupport support = app.getObj(DownloadSupport.class);
		// the local tab is made beside 推荐 before anything is downloaded
		final FragmentActivity main = MainScreenTest.startMain();
		MainScreenTest.clickTab(main, 2);
		final Pin done = DownloadTest.pins(app)[0];
		support.start(done);
		// a picture whose server never answers stays in progress
		final ServerSocket silent = new ServerSocket(0);
		// The JSON round trip yields a separate `Pin`, so changing its picture URL leaves
		// `pins(app)[1]` as it was.
		final Pin slow = JSON.parseObject(JSON.toJSONString(DownloadTest.pins(app)[1]), Pin.class)
				.setPictureUrl("http://127.0.0.1:" + silent.getLocalPort() + "/p.png");
		support.start(slow);
		MainScreenTest.clickTab(main, 3);
		final MultiColumnListView list = (MultiColumnListView) MainScreenTest.tab(main, LocalFragment.class).getView().findViewById(R.id.pla_list);
		// Row 0 is the finished download with its progress hidden, and row 1 is the silent one
		// still in progress.
		assertEquals(2, list.getChildCount());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.local_progress).getVisibility());
		final ProgressView progress = (ProgressView) list.getChildAt(1).findViewById(R.id.local_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		AppRunner.savePng(main, "detail-local");

		// Each click on the progress view toggles pause, and `DownloadSupport` stops and restarts
		// the download to match.
		progress.performClick();
		assertTrue(progress.isPaused());
		assertFalse(support.isDownloading(slow));
		progress.performClick();
		assertFalse(progress.isPaused());
		assertTrue(support.isDownloading(slow));
		// The bottom bar removes the row and its download from `DownloadSupport`, leaving only the
		// finished pin.
		list.getChildAt(1).findViewById(R.id.local_bottom).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(support.getAllPins().contains(slow));
		silent.close();

		// The remaining row opens `DetailFragment` with its pin as JSON under "pin". Only the pin
		// id is compared, since the parsed copy is a new object.
		list.getChildAt(0).findViewById(R.id.local_image).performClick();
		final Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailFragment.class.getCanonicalName(), next.getStringExtra(FragmentHelper.EXT_FRAGMENT));
		assertEquals(done.getPinid(), JSON.parseObject(next.getBundleExtra(FragmentHelper.EXT_ARGUMENTS).getString("pin"), Pin.class).getPinid());
	}

	/** The picture of the pager's page at the given position. */
	private static ImageView picture(ViewPager pager, int position) {
		// A ViewPager keeps only the pages near the current one as children, in no fixed order, so
		// the adapter is asked which position each child shows. Null comes back when that page is
		// not attached.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getAdapter().getItemPosition(pager.getChildAt(i)) == position) {
				return (ImageView) pager.getChildAt(i).findViewById(R.id.pic_image);
			}
		}
		return null;
	}
}
