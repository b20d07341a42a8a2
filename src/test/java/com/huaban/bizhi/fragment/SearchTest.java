/*
 * Drives the search screen under Robolectric: tests reach it through the main screen's search
 * button or by naming SearchFragment directly, type a word, click search, and let the loopers run
 * before checking the result list, the hot-word panel and the empty and clear states. openSearch
 * and search are the shared steps. Every check after them relies on the fixed idle times they
 * wait, since results and hot words arrive asynchronously. One test empties SearchWordLoader's
 * static word cache by reflection, because a list already held there would be shown instead of the
 * built-in words.
 */
package com.huaban.bizhi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.huaban.bizhi.NoServerApplication;
import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.loader.SearchWordLoader;
import com.huaban.wallpaper.R;
import com.huewu.pla.lib.MultiColumnListView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Search and hot words, reached from the main title's search button, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

	/** The main screen with the session's can-search flag stored; its search button opens search. */
	private static Activity openSearch() throws Exception {
		// Set before AppRunner.start, so the main screen already sees the flag when it is created
		// rather than after.
		PreferenceHelper.setSearch(true);
		final Activity main = AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SharedActivity.class).putExtra(FragmentHelper.EXT_FRAGMENT, MainFragment.class.getName()));
		// The click only starts an activity. AppRunner.follow brings up the activity the main
		// screen started, and that activity is what this method returns.
		main.findViewById(R.id.btn_search).performClick();
		final Activity search = AppRunner.follow(main);
		// 600 ms of idling lets the search screen's hot-word load settle before callers check the
		// panel.
		AppRunner.idle(600);
		return search;
	}

	/**
	 * Sets the input and clicks search, then idles 1.5 s so the result, empty or unchanged view is
	 * in place when the caller asserts. The word is passed as given, blank included.
	 */
	private static void search(final Activity act, final String word) {
		((EditText) act.findViewById(R.id.input)).setText(word);
		act.findViewById(R.id.btn_search).performClick();
		AppRunner.idle(1500);
	}

	@Test
	public void keywordSearchPagesAndOpensDetail() throws Exception {
		final Activity act = openSearch();
		search(act, "第");
		final MultiColumnListView list = (MultiColumnListView) act.findViewById(R.id.pla_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_clear).getVisibility());
		// The first page fills the list with 50 pins; the append below takes it to 60, so the next
		// page adds 10.
		assertEquals(50, list.getAdapter().getCount());
		AppRunner.savePng(act, "search-result");

		// The end of the list asks for the next page, which is appended.
		list.smoothScrollBy(100000, 100);
		// Idling lets the scroll reach the end and the next-page request finish before the count
		// is read.
		AppRunner.idle(1500);
		assertEquals(60, list.getAdapter().getCount());

		// A tap on the first row's image starts the detail screen as a new activity, named by its
		// fragment extra.
		list.getChildAt(0).findViewById(R.id.pin_image).performClick();
		final Activity detail = AppRunner.follow(act);
		assertEquals(ScrollableDetailFragment.class.getName(), detail.getIntent().getStringExtra(FragmentHelper.EXT_FRAGMENT));
	}

	/**
	 * The w336dp qualifier fixes the screen width that the wrap check below depends on; at another
	 * width the rows would break differently.
	 */
	@Test
	@Config(qualifiers = "w336dp")
	public void hotWordsFromServerAndTapSearches() throws Exception {
		final Activity act = openSearch();
		final ViewGroup words = (ViewGroup) act.findViewById(R.id.hotkey_layout);
		// The server's six hot words, in its order, become the panel's children; AppRunner.texts
		// reads their labels back.
		assertEquals(Arrays.asList("猫", "樱花", "夜景", "雪山", "熊猫", "桥"), AppRunner.texts(words));
		// The loader keeps the served list, so the same six are readable from it after the panel
		// is filled.
		assertEquals(6, SearchWordLoader.getHotWords().length);
		// the words wrap inside the layout, which sits inside its container's padding: on this
		// screen the last word just does not fit on the first row
		for (int i = 0; i < words.getChildCount(); i++) {
			// Each word's right edge must stay within the layout's own width, even for the word
			// that had to move to the next row.
			assertTrue(words.getChildAt(i).getRight() <= words.getWidth());
		}
		AppRunner.savePng(act, "search-hotwords");

		// Tapping a word searches with it: the input takes the word, the list fills with pins
		// whose descriptions contain it, and the hot-word container is hidden.
		words.getChildAt(0).performClick();
		AppRunner.idle(1500);
		assertEquals("猫", ((EditText) act.findViewById(R.id.input)).getText().toString());
		final MultiColumnListView list = (MultiColumnListView) act.findViewById(R.id.pla_list);
		assertTrue(list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.pin_desc)).getText().toString().contains("猫"));
		}
		assertEquals(View.GONE, act.findViewById(R.id.hotkey_contianer).getVisibility());
	}

	/** The app with no server to reach. */
	@Test
	@Config(application = NoServerApplication.class)
	public void hotWordsFallBackToBuiltInWords() throws Exception {
		// A fresh process: no words cached yet.
		final Field cache = SearchWordLoader.class.getDeclaredField("words");
		// words is static, so it is read and set with null as the instance; clearing it leaves the
		// fragment nothing cached to show.
		cache.setAccessible(true);
		cache.set(null, null);
		// SearchFragment is opened directly, without going through the main screen, since this
		// application reaches no server.
		final Activity act = AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SharedActivity.class).putExtra(FragmentHelper.EXT_FRAGMENT, SearchFragment.class.getName()));
		AppRunner.idle(1000);
		// Twelve built-in words instead of the server's six; checking the first label confirms
		// that the built-in set is the one shown.
		assertEquals(12, ((ViewGroup) act.findViewById(R.id.hotkey_layout)).getChildCount());
		assertEquals("影视", AppRunner.texts(act.findViewById(R.id.hotkey_layout)).get(0));
		// The fallback words are not stored in the loader, whose cache stays null.
		assertNull(SearchWordLoader.getHotWords());
	}

	@Test
	public void emptyKeywordNothingFoundClearAndBack() throws Exception {
		final Activity act = openSearch();
		// A blank word only closes the keyboard: the hot words stay.
		search(act, "  ");
		assertEquals(View.VISIBLE, act.findViewById(R.id.hotkey_contianer).getVisibility());
		// Nothing is requested for a blank word, so the loading view never appears.
		assertEquals(View.GONE, act.findViewById(R.id.search_loading).getVisibility());

		search(act, "没有这个词");
		// A word with no results shows the empty view in place of the list.
		assertEquals(View.VISIBLE, act.findViewById(R.id.search_empty).getVisibility());
		AppRunner.savePng(act, "search-empty");

		// Clear empties the input and hides its own button along with the text.
		act.findViewById(R.id.btn_clear).performClick();
		assertEquals("", ((EditText) act.findViewById(R.id.input)).getText().toString());
		assertEquals(View.GONE, act.findViewById(R.id.btn_clear).getVisibility());

		// Back from a result goes to the hot words, back from the hot words closes the screen.
		act.onBackPressed();
		assertEquals(View.VISIBLE, act.findViewById(R.id.hotkey_contianer).getVisibility());
		// The second press finishes the activity instead of switching views.
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}
}
