/*
 * Home screen: a ViewPager with four fixed tabs, each tab a ListFragment that CommonPagerAdapter
 * builds on demand and that PagerSlidingTabStrip labels. The adapter keeps one fragment per tab
 * index and _curTabIndex tracks the selected tab, so page changes, onPause and onResume can tell
 * the right fragment whether it is visible. The header shows a search button only when preferences
 * allow it, and a more button that opens PopupFragment. onBack needs two presses within two
 * seconds before it shuts down app-wide services and ends the process.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.OnBackListener;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.model.BiZhiTab;
import com.huaban.bizhi.stat.LikeCounter;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.widget.PagerSlidingTabStrip;
import com.huaban.wallpaper.R;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFragment extends Fragment implements OnBackListener {

	private static final int SECOND = 1000;
	private static final Logger LOG = LoggerFactory.getLogger(MainFragment.class);

	private FragmentStatePagerAdapter _adapter;

	private List<BiZhiTab> _tabList;

	private ViewPager _pager;
	private PagerSlidingTabStrip _tabs;

	private RoseApplication _context;

	private int _curTabIndex = 0;

	/**
	 * On each selection the previous tab is marked hidden before the index moves, then the new tab
	 * is marked visible. For example, moving from tab 0 to tab 2 sends false to fragment 0 and
	 * true to fragment 2.
	 */
	private SimpleOnPageChangeListener pageListener = new SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("onPageSelected, position=" + position);
			}

			((ListFragment) _adapter.getItem(_curTabIndex)).onVisibleChange(false);
			_curTabIndex = position;
			((ListFragment) _adapter.getItem(_curTabIndex)).onVisibleChange(true);
		}
	};

	public MainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tabs are built in onCreate, before the view exists, so onActivityCreated can hook up
		// the adapter.
		_tabList = genTabs();
		_context = (RoseApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_main, null);
		_pager = (ViewPager) root.findViewById(R.id.pager);
		_tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
		_tabs.setOnPageChangeListener(pageListener);
		// The search flag is read once per view creation, from the value LogoFragment stored from
		// the session response.
		showOrHideSearch(root.findViewById(R.id.btn_search));
		root.findViewById(R.id.btn_more).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new PopupFragment().show(getFragmentManager(), "popup");
			}
		});
		return root;
	}

	private void showOrHideSearch(View view) {
		if (PreferenceHelper.canSearch()) {
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentHelper.startFragment(getActivity(), SearchFragment.class.getCanonicalName());
				}
			});
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		setCurrentVisible(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setCurrentVisible(true);
	}

	private void setCurrentVisible(boolean isVisible) {
		// Nothing happens while no adapter has been set up.
		if (_adapter != null) {
			((ListFragment) _adapter.getItem(_curTabIndex)).onVisibleChange(isVisible);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		selfUpdate();

		if (_tabList == null) {
			_tabs.setVisibility(View.INVISIBLE);
		} else {
			// The adapter is reused across view recreation, which keeps its cached fragment array.
			if (_adapter == null) {
				_adapter = new CommonPagerAdapter(getChildFragmentManager(), _tabList);
			}
			_pager.setAdapter(_adapter);
			_tabs.setViewPager(_pager);
		}
	}

	private void selfUpdate() {
		// Lets the update check run on any network, not only Wi-Fi, before requesting an update
		// for this activity.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(getActivity());
	}

	private List<BiZhiTab> genTabs() {
		return new ArrayList<BiZhiTab>() {
			private static final long serialVersionUID = 1L;

			{
				// The order here is the tab order: 0 topic, 1 category, 2 waterfall, 3 local.
				// Because _curTabIndex starts at 0, the topic tab is the first one marked visible.
				add(new BiZhiTab(ListFragment.TYPE.TOPIC, "专题"));
				add(new BiZhiTab(ListFragment.TYPE.CATEGORY, "分类"));
				add(new BiZhiTab(ListFragment.TYPE.WATERFALL, "推荐"));
				add(new BiZhiTab(ListFragment.TYPE.LOCAL, "本地壁纸"));
			}
		};
	}

	class CommonPagerAdapter extends FragmentStatePagerAdapter {

		private final List<BiZhiTab> tabs;

		/**
		 * One slot per tab. getItem fills the slots lazily and instantiateItem overwrites them.
		 */
		private Fragment[] fragments;

		public CommonPagerAdapter(FragmentManager fm, List<BiZhiTab> pagerTypes) {
			super(fm);
			this.tabs = pagerTypes;
			this.fragments = new Fragment[pagerTypes.size()];
		}

		@Override
		public Fragment getItem(int i) {
			// An index out of range falls back to tab 0 instead of throwing; getItem(7) with four
			// tabs returns the topic fragment.
			if (i < 0 || i >= fragments.length) {
				i = 0;
			}
			// Each tab's fragment is created once and then reused, so visibility calls reach the
			// same instance the pager shows.
			if (fragments[i] == null) {
				fragments[i] = ListFragment.newInstance(tabs.get(i).getType(), _context);
			}
			return fragments[i];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a state restore the pager brings back its own tab fragments without calling
			// getItem, so the cache takes the fragment that is actually shown.
			fragments[position] = (Fragment) super.instantiateItem(container, position);
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs.get(position).getName();
		}

		@Override
		public int getCount() {
			return tabs == null ? 0 : tabs.size();
		}
	}

	// exit
	private long backPressTime = 0;

	@Override
	public boolean onBack() {
		// uptimeMillis counts time since boot, leaving out deep sleep, and changes to the wall
		// clock do not affect it.
		long currentTime = SystemClock.uptimeMillis();
		// Example: a press at 10000 ms sets the mark and shows the hint. A second press at 11500
		// ms is 1500 ms later and exits; one at 12500 ms would only reset the mark and show the
		// hint again.
		if ((currentTime - backPressTime) > 2 * SECOND) {
			backPressTime = currentTime;
			ToastUtil.show(getResources().getString(R.string.press_again_to_leave));
		} else {
			onExit();
		}
		// Returns true in both branches, so the press is always reported as handled.
		return true;
	}

	/**
	 * Finishes the activity, shuts down the download and like-counter objects, empties the
	 * application registry and then ends the process with System.exit, so nothing after that call
	 * runs.
	 */
	private void onExit() {
		getActivity().finish();
		_context.getObj(DownloadSupport.class).onDestroy();
		_context.getObj(LikeCounter.class).onDestroy();
		_context.clearObjs();
		System.exit(0);
	}
}
