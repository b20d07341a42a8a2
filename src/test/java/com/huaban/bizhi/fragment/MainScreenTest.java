/*
 * Starts the main screen either through the splash or straight in a `SharedActivity`. It then
 * checks each tab's content, the screens its rows open, and paging in both directions. Paging is
 * shown through the cache files that the section loader writes under each request's key. The tab
 * fragments live in the child fragment manager of the single top-level fragment, where `tab` finds
 * them. `clickTab` switches tabs and checks that the pager followed. `startMain`, `tab` and
 * `clickTab` are shared with `DetailTest`.
 */
package com.huaban.bizhi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.huaban.bizhi.NoServerApplication;
import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.activity.LaunchActivity;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.ptr.PullToRefreshPLAListView;
import com.huaban.bizhi.ptr.header.CustomViewPager;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.widget.PagerSlidingTabStrip;
import com.huaban.wallpaper.R;
import com.huewu.pla.lib.MultiColumnListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen against the stand-in server: its tabs, the topic and category lists and what
 * they open, the recommended waterfall with its banner and paging, and a tab whose request fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	@Test
	public void fromTheSplashTheTopicTabShowsTopicsAndOpensOne() throws Exception {
		final Activity launch = AppRunner.start(LaunchActivity.class, new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class));
		AppRunner.idle(3500);
		final FragmentActivity main = (FragmentActivity) AppRunner.follow(launch);
		AppRunner.idle(1500);
		final View root = content(main);
		// The tab indexes that `clickTab` takes follow this order.
		assertEquals(Arrays.asList("专题", "分类", "推荐", "本地壁纸"), AppRunner.texts(root.findViewById(R.id.tabs)));

		final ListView topics = (ListView) tab(main, TopicFragment.class).getView();
		assertEquals(3, topics.getAdapter().getCount());
		assertTrue(AppRunner.texts(topics).containsAll(Arrays.asList("2014-03-20", "春天的颜色")));
		// thumbnails come through the bitmap agent into the cells
		assertNotNull(((ImageView) topics.getChildAt(0).findViewById(R.id.topic_image)).getDrawable());
		// `_visible` is the fragment's own flag for being the tab on screen.
		assertTrue(tab(main, TopicFragment.class)._visible);
		assertFalse(tab(main, CategoryFragment.class)._visible);

		// only the tab on screen is visible
		clickTab(main, 1);
		assertTrue(tab(main, CategoryFragment.class)._visible);
		assertFalse(tab(main, TopicFragment.class)._visible);

		topics.getChildAt(0).performClick();
		final FragmentActivity detail = (FragmentActivity) AppRunner.follow(main);
		AppRunner.idle(1500);
		assertEquals(TopicDetailFragment.class.getCanonicalName(), detail.getIntent().getStringExtra(FragmentHelper.EXT_FRAGMENT));
		assertEquals("春日", AppRunner.texts(content(detail).findViewById(R.id.pla_title)).get(0));
		// The topic detail shows the topic's 20 pins.
		assertEquals(20, list(detail).getAdapter().getCount());
		AppRunner.savePng(detail, "main-topic-detail");
	}

	@Test
	public void aCategoryOpensAndPagesIntoTheNextCategory() throws Exception {
		final FragmentActivity main = startMain();
		clickTab(main, 1);
		((ListView) tab(main, CategoryFragment.class).getView()).getChildAt(0).performClick();
		final FragmentActivity detail = (FragmentActivity) AppRunner.follow(main);
		AppRunner.idle(1500);
		assertEquals("风景", AppRunner.texts(content(detail).findViewById(R.id.pla_title)).get(0));
		assertEquals(16, list(detail).getAdapter().getCount());

		// c1 has no older pins: its reply names c2 for the next page, below the oldest pin shown
		scrollToEnd(list(detail));
		pull(ptr(detail), -300);
		AppRunner.idle(1500);
		// The cache key shows the second page was asked of c2 with a max below the oldest pin
		// shown. The count going from 16 to 32 shows that page was appended.
		assertTrue(cached(detail, "category_c2_max45"));
		assertEquals(32, list(detail).getAdapter().getCount());
	}

	@Test
	public void theRecommendedTabShowsTheBannerAndPagesBothWays() throws Exception {
		final FragmentActivity main = startMain();
		clickTab(main, 2);
		final View tab = tab(main, WaterfallFragment.class).getView();
		final CustomViewPager banner = (CustomViewPager) tab.findViewById(R.id.viewpager);
		final MultiColumnListView list = ((PullToRefreshPLAListView) tab.findViewById(R.id.lazy_ptr_pla_listview)).getRefreshableView();
		// The one extra row is the banner header above the 50 pins.
		assertEquals(1 + 50, list.getCount());
		AppRunner.savePng(main, "main-recommended");
		final int page = banner.getCurrentItem();
		// The wait is long enough for the banner's automatic advance to move at least once.
		AppRunner.idle(4500);
		assertNotEquals(page, banner.getCurrentItem());

		// newer than the newest: nothing, and the tip says so
		pull((View) list.getParent(), 300);
		AppRunner.idle(1000);
		assertTrue(cached(main, "home-body_since60"));
		assertEquals(main.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());

		scrollToEnd(list);
		pull((View) list.getParent(), -300);
		AppRunner.idle(1500);
		// Paging down asks for pins below id 11 and adds ten rows, going from 1 + 50 to 1 + 60.
		assertTrue(cached(main, "home-body_max11"));
		assertEquals(1 + 60, list.getCount());
	}

	@Test
	@Config(application = NoServerApplication.class)
	public void aFailedRequestShowsTheFailureTipOfTheVisibleTabOnly() throws Exception {
		final FragmentActivity main = startMain();
		AppRunner.idle(3000);
		// Several tabs load and fail, but only one toast is shown, the one for the tab on screen.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecreatedMainScreenIsOneScreenWhoseShownTabsAreTold() throws Exception {
		final ActivityController<SharedActivity> controller = Robolectric.buildActivity(SharedActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SharedActivity.class)
						.putExtra(FragmentHelper.EXT_FRAGMENT, MainFragment.class.getCanonicalName())).setup();
		AppRunner.idle(1500);
		// a rotation: the activity is made anew from its saved state
		controller.recreate();
		AppRunner.idle(1500);
		final FragmentActivity main = controller.get();
		// A single top-level fragment after recreation shows the restored `MainFragment` was
		// reused, not stacked under a new one.
		assertEquals(1, main.getSupportFragmentManager().getFragments().size());
		clickTab(main, 1);
		// After recreation, the restored tab fragments must still get their visibility updates
		// when tabs change.
		assertTrue(tab(main, CategoryFragment.class)._visible);
		assertFalse(tab(main, TopicFragment.class)._visible);
	}

	@Test
	public void aCorruptCachedSectionIsLoadedFromTheServer() throws Exception {
		// The topic section's cache file is left holding JSON cut off midway, which the loader
		// must reject and then ask the server instead.
		FileUtil.writeFile(FilePathHelper.genSignalCachePath(RuntimeEnvironment.getApplication(), "topic"), "{\"topics\":[{\"topi", false);
		final FragmentActivity main = startMain();
		assertEquals(3, ((ListView) tab(main, TopicFragment.class).getView()).getAdapter().getCount());
	}

	static FragmentActivity startMain() {
		final FragmentActivity main = AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(), SharedActivity.class)
				.putExtra(FragmentHelper.EXT_FRAGMENT, MainFragment.class.getCanonicalName()));
		AppRunner.idle(1500);
		return main;
	}

	private static View content(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}

	@SuppressWarnings("unchecked")
	static <F extends Fragment> F tab(FragmentActivity main, Class<F> cls) {
		// Only the first top-level fragment's children are searched, and null is returned when no
		// child has that class.
		for (Fragment f : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return (F) f;
			}
		}
		return null;
	}

	static void clickTab(FragmentActivity main, int index) {
		final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) content(main).findViewById(R.id.tabs);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
		AppRunner.idle(1500);
		// Checking the pager's item makes a click that did not switch tabs fail here instead of in
		// a later assert.
		assertEquals(index, ((ViewPager) content(main).findViewById(R.id.pager)).getCurrentItem());
	}

	private static PullToRefreshPLAListView ptr(Activity activity) {
		return (PullToRefreshPLAListView) content(activity).findViewById(R.id.lazy_ptr_pla_listview);
	}

	private static MultiColumnListView list(Activity activity) {
		return ptr(activity).getRefreshableView();
	}

	private static void scrollToEnd(MultiColumnListView list) {
		// 100000 px is far past any content, and the idle lets the scroll run to the end.
		list.smoothScrollBy(100000, 1);
		AppRunner.idle(500);
	}

	/** A finger drawn dy pixels down (or up) over the view. */
	private static void pull(View view, int dy) {
		// The drag starts 10 px inside the edge it leaves from and takes ten equal steps, 10 ms
		// apart, ending with an `ACTION_UP`. For example, with dy = -300 on a view 1000 px high it
		// starts at y = 990, moves by 30 px a step to 690, and lifts there.
		final long t = SystemClock.uptimeMillis();
		final float x = view.getWidth() / 2f;
		final float y = dy > 0 ? 10 : view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** Whether the section loader kept the reply to the request with this cache key. */
	private static boolean cached(Activity activity, String key) {
		// Each section reply is written to a file named from its request key, so the file's
		// existence shows which request was made.
		return new File(FilePathHelper.genSignalCachePath(activity, key)).exists();
	}
}
