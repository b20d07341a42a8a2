/*
 * Runs the home screen in a `SharedActivity` against the app's server and checks what happens when
 * the series list loads and a thumb is picked. It also covers the banner, live video previews,
 * setting the wallpaper, the operation popup, the launcher icon overlay with its wallpaper
 * scrolling, and how the preview is sized on a wide screen. `open` and `pick` are shared with
 * other tests in this package, and `pick` leaves the screen after a thumb has been clicked and its
 * picture has loaded.
 */
package com.huaban.bizhi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.huaban.bizhi.HintedWallpaperManager;
import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.launcher.LauncherHolder;
import com.huaban.bizhi.widget.NumberProgressBar;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;
import com.huaban.bizhi.widget.hlv.HListView;
import com.huaban.wallpaper.R;

import java.io.File;
import java.lang.reflect.Field;

import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.android.view.SIVHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The mock home screen against the stand-in server: series list, picking a pin, the icons, use,
 * the popup and categories.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFragmentTest {

	/**
	 * The fragment's class name goes under `EXT_FRAGMENT`, and `SharedActivity` shows that
	 * fragment.
	 */
	static Activity open(Class<?> fragment) {
		return AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(), SharedActivity.class)
				.putExtra(FragmentHelper.EXT_FRAGMENT, fragment.getName()));
	}

	/** Opens the home screen and taps the thumb col of series row (row 1: the server's first series). */
	static Activity pick(int row, int col) {
		final Activity act = open(HomeFragment.class);
		// The idle lets the series requests finish before the list is read, so rows exist for the
		// click.
		AppRunner.idle(3000);
		final ListView list = (ListView) act.findViewById(R.id.series_lsit);
		((HListView) list.getChildAt(row).findViewById(R.id.seri_images)).getChildAt(col).performClick();
		AppRunner.idle(2000);
		return act;
	}

	@Test
	public void seriesLoadAndPickingAThumbOrSwipingTheBannerShowsThatPin() throws Exception {
		final Activity act = open(HomeFragment.class);
		AppRunner.idle(3000);
		final ListView list = (ListView) act.findViewById(R.id.series_lsit);
		// the thumbs of a row load with no drag
		final HListView row = (HListView) list.getChildAt(1).findViewById(R.id.seri_images);
		// A `CompositeBitmapDrawable` in the first thumb shows the bitmap loader filled the row
		// without any scroll to trigger it.
		assertTrue(((ImageView) row.getChildAt(0).findViewById(R.id.pic_image)).getDrawable() instanceof CompositeBitmapDrawable);
		row.getChildAt(2).performClick();
		AppRunner.idle(2000);
		// the built-in live series, then the server's four series
		final int rows = list.getAdapter().getCount();
		// At least four rows are required, not an exact count, so extra series from the server do
		// not break the test.
		assertTrue("rows " + rows, rows >= 4);
		assertTrue(AppRunner.texts(list).contains("风景精选"));

		// the third thumb of the second row shows that pin and selects it in the banner
		final EcoGallery banner = (EcoGallery) act.findViewById(R.id.series_banner);
		// Clicking column 2 of row 1 leaves the banner at position 3. A change to how thumbs map
		// onto banner items must change this number.
		assertEquals(3, banner.getSelectedItemPosition());
		final NumberProgressBar progress = (NumberProgressBar) act.findViewById(R.id.load_progress);
		// The progress bar reads 100 only once the picked picture has finished loading.
		assertEquals(100, progress.getProgress());
		AppRunner.savePng(act, "home-picked");

		// selecting the next banner item shows the next pin's picture (a touch swipe ends in the
		// Gallery's settle runnable, which reposts itself at one instant of Robolectric's clock)
		banner.setSelection(4, true);
		AppRunner.idle(2000);
		assertEquals(4, banner.getSelectedItemPosition());
		// The preview's loader state is kept in the view's tag as an `SIVHolder`, whose `_url` is
		// the last requested picture and whose `_view` is the image it fills.
		final SIVHolder wallpaper = (SIVHolder) act.findViewById(R.id.preview_image).getTag();
		assertTrue(wallpaper._url, wallpaper._url.endsWith("/img/green.png"));
		assertTrue(wallpaper._view.getDrawable() instanceof CompositeBitmapDrawable);
		assertEquals(100, progress.getProgress());
	}

	@Test
	public void aLivePinDownloadsItsPreviewAndPlaysItLooped() throws Exception {
		final Activity act = pick(1, 2);
		((EcoGallery) act.findViewById(R.id.series_banner)).setSelection(5, true);
		AppRunner.idle(2000);
		// Position 5 is the pin whose live id is "1001", and its preview must have been saved to
		// this file before playback starts.
		final String file = FilePathHelper.getLivePreviewFile(act, "1001");
		assertTrue(new File(file).isFile());
		final ShadowVideoView video = shadowOf((VideoView) act.findViewById(R.id.video_view));
		assertEquals(file, video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// the pin repeats twice: the end of a play starts it again
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(ShadowVideoView.START, video.getPrevVideoState());
	}

	@Test
	@Config(shadows = HintedWallpaperManager.class)
	public void useSetsTheWallpaperAndThePopupSharesAndDownloads() throws Exception {
		final Activity act = pick(1, 2);
		act.findViewById(R.id.btn_use).performClick();
		// Setting the wallpaper first downloads the picture, which is why this idle is longer.
		AppRunner.idle(3000);
		assertNotNull(shadowOf(WallpaperManager.getInstance(act)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		assertEquals(act.getString(R.string.use_wallpaper_succeed), ShadowToast.getTextOfLatestToast());

		act.findViewById(R.id.btn_operation).performClick();
		AppRunner.idle(500);
		final View popup = ((SharedActivity) act).getSupportFragmentManager().findFragmentByTag("popup_btns").getView();
		popup.findViewById(R.id.menu_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());
		popup.findViewById(R.id.menu_download).performClick();
		// Use has already saved the picture, so the popup's download reports it as already
		// downloaded instead of starting again.
		assertEquals(act.getString(R.string.download_already), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w360dp-h880dp")
	public void theBuiltInPinPlaysItsVideoAndTheIconsShowAboveTheStripThenMenuAndCategories() throws Exception {
		final Activity act = open(HomeFragment.class);
		AppRunner.idle(2000);
		final ShadowVideoView video = shadowOf((VideoView) act.findViewById(R.id.video_view));
		// With nothing picked, the video plays the preview of the first built-in live pin.
		assertEquals(InnerLiveHelper.getPreview(act, InnerLiveHelper.getList(act).get(0)), video.getVideoPath());
		assertTrue(new File(video.getVideoPath()).getName().startsWith("video"));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		final View launcher = act.findViewById(R.id.launcher_pager);
		assertNotNull(launcher);
		// The launcher overlay exists from the start but its parent stays hidden until
		// `btn_visible` is tapped.
		assertEquals(View.GONE, ((View) launcher.getParent()).getVisibility());
		act.findViewById(R.id.btn_visible).performClick();
		AppRunner.idle(1000);
		assertEquals(View.VISIBLE, ((View) launcher.getParent()).getVisibility());
		// the indicator and the dock end above the anchored series strip
		final int strip = top(act.findViewById(R.id.panel_layout));
		assertTrue(top(act.findViewById(R.id.launcher_indicator)) + act.findViewById(R.id.launcher_indicator).getHeight() <= strip);
		assertTrue(top(act.findViewById(R.id.launcher_bottom)) + act.findViewById(R.id.launcher_bottom).getHeight() <= strip);
		AppRunner.savePng(act, "home-icons");

		act.findViewById(R.id.btn_operation).performClick();
		AppRunner.idle(500);
		assertNotNull(((SharedActivity) act).getSupportFragmentManager().findFragmentByTag("popup_btns"));

		act.findViewById(R.id.btn_cate).performClick();
		final Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(CategoryFragment.class.getCanonicalName(), next.getStringExtra(FragmentHelper.EXT_FRAGMENT));
	}

	@Test
	@Config(qualifiers = "w640dp-h480dp")
	public void onAScreenWiderThanThePictureTheWallpaperTakesTheWidthAndThePicturesRatio() {
		final Activity act = open(HomeFragment.class);
		AppRunner.idle(1000);
		final ViewGroup.LayoutParams params = act.findViewById(R.id.preview_image).getLayoutParams();
		assertEquals(ScreenUtil.getScreenWidth(act), params.width);
		assertEquals(params.width * 800 / 960, params.height);
	}

	/**
	 * Gives the view's top in window coordinates, the second entry of `getLocationInWindow`.
	 */
	private static int top(View v) {
		final int[] xy = new int[2];
		v.getLocationInWindow(xy);
		return xy[1];
	}

	@Test
	public void theWallpaperScrollsWithTheLauncherPages() throws Exception {
		// 20 more apps than this one: 17 fill two launcher pages, the last 4 the dock
		for (int i = 0; i < 20; i++) {
			final PackageInfo p = new PackageInfo();
			p.applicationInfo = new ApplicationInfo();
			// The same string is given to both the package and its application info, so the
			// package manager lists a launchable entry under one name.
			p.packageName = p.applicationInfo.packageName = "app.n" + i;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		}
		// LauncherHolder keeps the first launcher it read for the whole process
		final Field queried = LauncherHolder.class.getDeclaredField("queried");
		queried.setAccessible(true);
		queried.set(null, false);
		final Activity act = pick(1, 2);
		act.findViewById(R.id.btn_visible).performClick();
		final ViewPager pager = (ViewPager) act.findViewById(R.id.launcher_pager);
		// Twenty-one apps with four in the dock leave seventeen for the pages, which fill two.
		assertEquals(2, pager.getAdapter().getCount());
		final HorizontalScrollView scroll = (HorizontalScrollView) act.findViewById(R.id.scroll_view);
		// a 960x800 picture fills the screen's height and overflows its width; the last page
		// shows the picture's right edge, the first its left edge
		final int screenW = scroll.getWidth(), pictureW = scroll.getHeight() * 960 / 800;
		assertEquals(pictureW, act.findViewById(R.id.preview_image).getWidth());
		pager.setCurrentItem(0, true);
		AppRunner.idle(1000);
		assertEquals(0, scroll.getScrollX());
		// a drag past the first page's edge that is cancelled, as when a parent takes it, snaps back
		final int left = pager.getLeft();
		final long t = SystemClock.uptimeMillis();
		// All events share the same down time, and the moves go 30 px right each, reaching 60 px
		// past the start.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 70, 100, 0));
		assertTrue(pager.getLeft() > left);
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_CANCEL, 70, 100, 0));
		assertEquals(left, pager.getLeft());
		pager.setCurrentItem(1, true);
		AppRunner.idle(1000);
		// On the last page the scroll sits at its maximum, so the picture's right edge meets the
		// screen's right edge.
		assertEquals(pictureW - screenW, scroll.getScrollX());
	}
}
