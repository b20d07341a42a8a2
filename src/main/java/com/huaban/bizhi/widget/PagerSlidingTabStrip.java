/*
 * Keeps a horizontal row of text tabs in step with a ViewPager. setViewPager rebuilds the tabs
 * from the pager's adapter and hooks an internal page listener. That listener marks the selected
 * tab, then forwards every page event to the delegate set by setOnPageChangeListener. Style
 * attributes are read once in the constructor and set the tab padding, the tab background and
 * whether the tabs share the width equally.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huaban.wallpaper.R;

/**
 * A row of tabs over a ViewPager, one per page, titled with the adapter's page titles. A tap on a
 * tab shows its page; the tab of the page shown is selected. Page changes are passed on to the
 * listener given by setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout _tabsContainer;
	private final int _tabPadding;
	private final int _tabBackground;
	private final boolean _shouldExpand;

	private ViewPager _pager;
	private ViewPager.OnPageChangeListener _delegate;

	/**
	 * All three callbacks reach the delegate when one is set; only onPageSelected also changes the
	 * tabs, and it does so before the delegate hears of it.
	 */
	private final ViewPager.OnPageChangeListener _pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (_delegate != null) {
				_delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			if (_delegate != null) {
				_delegate.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (_delegate != null) {
				_delegate.onPageScrollStateChanged(state);
			}
		}
	};

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// fillViewport lets the tab row stretch to the strip's width when the tabs are narrower,
		// which the equal-width mode needs.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		_tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tabPaddingLeftRight, 0);
		_tabBackground = a.getResourceId(R.styleable.PagerSlidingTabStrip_tabBackground, R.drawable.selector_tab);
		_shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_shouldExpand, false);
		a.recycle();
		_tabsContainer = new LinearLayout(context);
		addView(_tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The pager must already have its adapter, because its count and titles are read here; calling
	 * again after the adapter changes rebuilds the tabs.
	 */
	public void setViewPager(ViewPager pager) {
		_pager = pager;
		// Removing the listener before adding it keeps it registered once when the same pager is
		// set again.
		pager.removeOnPageChangeListener(_pageListener);
		pager.addOnPageChangeListener(_pageListener);
		_tabsContainer.removeAllViews();
		final int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			addTab(i, pager.getAdapter().getPageTitle(i));
		}
		selectTab(pager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		_delegate = listener;
	}

	private void addTab(final int position, CharSequence title) {
		final TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextColor(getResources().getColorStateList(R.drawable.tab_text_state));
		tab.setBackgroundResource(_tabBackground);
		tab.setPadding(_tabPadding, 0, _tabPadding, 0);
		// Each tab keeps its own position; a tap asks the pager to switch, and the onPageSelected
		// that follows marks the tab.
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_pager.setCurrentItem(position);
			}
		});
		// In expand mode each tab gets zero width and weight 1, so all tabs share the row equally;
		// otherwise each tab is as wide as its text and padding.
		_tabsContainer.addView(tab, _shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	private void selectTab(int position) {
		for (int i = 0; i < _tabsContainer.getChildCount(); i++) {
			_tabsContainer.getChildAt(i).setSelected(i == position);
		}
		// A position with no tab gives null, and then nothing scrolls.
		final View tab = _tabsContainer.getChildAt(position);
		if (tab != null) {
			// Scrolls so the tab is centred: a tab at left 300 and 100 wide in a 400 wide strip
			// scrolls to 300 - 150 = 150.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}
}
