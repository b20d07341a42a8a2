package com.huaban.bizhi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.widget.NumberProgressBar;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;
import com.huaban.bizhi.widget.hlv.HListView;
import com.huaban.wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The mock home screen against the stand-in server: series list, picking a pin, the icons, use,
 * the popup and categories.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFragmentTest {

	static Activity open(Class<?> fragment) {
		return AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(), SharedActivity.class)
				.putExtra(FragmentHelper.EXT_FRAGMENT, fragment.getName()));
	}

	@Test
	public void seriesLoadAndPickingAThumbShowsThatPin() throws Exception {
		final Activity act = open(HomeFragment.class);
		AppRunner.idle(3000);
		final ListView list = (ListView) act.findViewById(R.id.series_lsit);
		// the built-in live series, then the server's four series
		final int rows = list.getAdapter().getCount();
		assertTrue("rows " + rows, rows >= 4);
		assertTrue(AppRunner.texts(list).contains("风景精选"));

		// a tap on the third thumb of the second row shows that pin and selects it in the banner
		final View row = list.getChildAt(1);
		final HListView thumbs = (HListView) row.findViewById(R.id.seri_images);
		thumbs.getChildAt(2).performClick();
		AppRunner.idle(2000);
		final EcoGallery banner = (EcoGallery) act.findViewById(R.id.series_banner);
		assertEquals(3, banner.getSelectedItemPosition());
		assertEquals(100, ((NumberProgressBar) act.findViewById(R.id.load_progress)).getProgress());
		AppRunner.savePng(act, "home-picked");
	}

	@Test
	public void iconsUseMenuAndCategories() throws Exception {
		final Activity act = open(HomeFragment.class);
		AppRunner.idle(2000);
		final View launcher = act.findViewById(R.id.launcher_pager);
		assertNotNull(launcher);
		assertEquals(View.GONE, ((View) launcher.getParent()).getVisibility());
		act.findViewById(R.id.btn_visible).performClick();
		assertEquals(View.VISIBLE, ((View) launcher.getParent()).getVisibility());

		act.findViewById(R.id.btn_operation).performClick();
		AppRunner.idle(500);
		assertNotNull(((SharedActivity) act).getSupportFragmentManager().findFragmentByTag("popup_btns"));

		act.findViewById(R.id.btn_cate).performClick();
		final Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(CategoryFragment.class.getCanonicalName(), next.getStringExtra(FragmentHelper.EXT_FRAGMENT));
	}
}
