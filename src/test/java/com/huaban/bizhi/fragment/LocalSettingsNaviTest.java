/*
 * Opens single fragments in `SharedActivity` through `HomeFragmentTest.open`. It checks that
 * deleting in the local wallpapers screen changes its count, that the settings switch flips the
 * sprite preference, and that the navigation grid shows its entries and pictures.
 */
package com.huaban.bizhi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.helper.SpriteHelper;
import com.huaban.wallpaper.R;

import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * My wallpapers (tabs, count, delete mode), settings and the navigation grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSettingsNaviTest {

	@Test
	public void localDeletesTheCheckedBuiltInWallpaper() throws Exception {
		final Activity act = HomeFragmentTest.open(LocalNewFragment.class);
		AppRunner.idle(1000);
		final TextView count = (TextView) act.findViewById(R.id.local_count);
		final String before = count.getText().toString();
		// The pager's first child is taken as the first tab's grid, which holds the built-in
		// wallpapers.
		final GridView grid = (GridView) ((ViewPager) act.findViewById(R.id.local_pager)).getChildAt(0);
		assertTrue(grid.getChildCount() > 0);
		// A long click checks the first wallpaper and enters delete mode, and the title's right
		// button then deletes what is checked. Only the count text is compared, so any change
		// passes.
		grid.getChildAt(0).findViewById(R.id.local_image).performLongClick();
		act.findViewById(R.id.common_right).performClick();
		AppRunner.idle(500);
		assertNotEquals(before, count.getText().toString());
	}

	@Test
	public void settingsSwitchTheSpriteAndNaviListsEntries() throws Exception {
		Activity act = HomeFragmentTest.open(SettingsFragment.class);
		// The current value is read first, so the switch is checked to invert whatever state an
		// earlier run left.
		final boolean shown = SpriteHelper.getCanShow(act);
		act.findViewById(R.id.sprite_switch).performClick();
		assertEquals(!shown, SpriteHelper.getCanShow(act));

		act = HomeFragmentTest.open(NaviFragment.class);
		AppRunner.idle(2000);
		assertTrue(AppRunner.texts(act.getWindow().getDecorView()).contains("全部分类"));
		// the grid is too short to scroll: its pictures load all the same
		final ImageView picture = (ImageView) act.findViewById(R.id.navi_image);
		assertTrue(picture.getDrawable() instanceof CompositeBitmapDrawable);
	}
}
