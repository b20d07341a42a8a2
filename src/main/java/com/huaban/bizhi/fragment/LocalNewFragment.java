/*
 * Shows the user's local wallpapers in a three-tab pager (all, live and static), with a count line
 * and an empty view for the selected tab. onCreate reads every downloaded pin once, splits the
 * pins per tab and appends the bundled live wallpapers to the first two tabs. The pager adapter
 * makes each tab's grid and LocalAdapter lazily. The adapters report delete mode through onMode,
 * which turns the title bar's right button from settings into delete; onRightBtn, onBack and page
 * changes all leave delete mode again. _curIndex ties the counter, deletion and back handling to
 * the visible tab.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.OnBackListener;
import com.huaban.bizhi.adapter.LocalAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.widget.PagerSlidingTabStrip;
import com.huaban.wallpaper.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalNewFragment extends TitleFragment implements
        LocalAdapter.OnModeChangeListener, OnBackListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(LocalNewFragment.class);
    private DownloadSupport _downloadSupport;
    /**
     * Set only through onMode. While true, the right button deletes instead of opening settings,
     * and back leaves the mode first.
     */
    private boolean _isDeleteMode;

    /**
     * Tab labels. Their order fixes the meaning of indexes 0 (all), 1 (live) and 2 (static) used
     * by filterData and the pin lists.
     */
    private String[] titles;

    /**
     * One pin list per tab, in title order. A pin can sit in more than one list, so deletion
     * removes it from each.
     */
    private List<List<Pin>> _allPins;
    /**
     * Filled by makeGrid at each page's index as pages are made, so it can hold fewer entries than
     * there are tabs until every page exists.
     */
    private List<ListAdapter> _adapters;
    private int _curIndex;

    private TextView _count;
    private ViewPager _pager;
    private View _empty;

    /**
     * Pages are grid views cached in views, so a page made once is reused rather than rebuilt.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private final String[] tabs;
        private View[] views;

        public MyPagerAdapter(String[] mTitles) {
            tabs = mTitles;
            views = new View[mTitles.length];
        }

        @Override
        public int getCount() {
            return tabs == null ? 0 : tabs.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            if (views[i] == null) {
                views[i] = makeGrid(i);
            }
            container.addView(views[i]);
            return views[i];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _titleId = R.string.my_wallpaper;

        _downloadSupport = ((RoseApplication) getActivity().getApplication())
                .getObj(DownloadSupport.class);

        titles = new String[] { getString(R.string.my_wallpaper),
                getString(R.string.wp_dynamic), getString(R.string.wp_static), };

        // The guard lets an instance whose view is recreated keep its lists instead of reading
        // storage again.
        if (_allPins == null) {
            _allPins = new ArrayList<List<Pin>>(titles.length);
            initData();
            // Must follow initData, which creates the lists this appends to.
            appendInner();
        }

        if (_adapters == null) {
            _adapters = new ArrayList<ListAdapter>(titles.length);
        }
    }

    /**
     * Bundled live wallpapers go to the all and live tabs after the downloaded ones, and the same
     * objects are shared by both lists.
     */
    private void appendInner() {
        List<Pin> inners = InnerLiveHelper.getList(getActivity());
        if (inners != null) {
            _allPins.get(0).addAll(inners);
            _allPins.get(1).addAll(inners);
        }
    }

    private void initData() {
        List<Pin> originData = _downloadSupport.getAllPins();
        for (int i = 0; i < titles.length; i++) {
            _allPins.add(filterData(originData, i));
        }
    }

    /**
     * Walks originData from the end, so each tab lists pins in reverse of the stored order. Index
     * 0 keeps every pin, 1 only live ones and 2 only non-live ones. Example: [a live, b static, c
     * live] gives [c, b, a], [c, a] and [b]. A null input gives null rather than an empty list.
     */
    private List<Pin> filterData(List<Pin> originData, int index) {
        List<Pin> targetData = null;

        if (originData != null) {
            targetData = new ArrayList<Pin>();
            for (int i = originData.size() - 1; i >= 0; i--) {
                Pin origin = originData.get(i);
                if (index == 0) {
                    targetData.add(origin);
                    continue;
                }

                boolean isLive = PinHelper.isLive(origin);
                if ((index == 1 && isLive) || (index == 2 && !isLive)) {
                    targetData.add(origin);
                }
            }
        }

        return targetData;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initRightBtn();
        initView();
    }

    private void initRightBtn() {
        super.listenRightBtn(new View.OnClickListener() {
            public void onClick(View v) {
                onRightBtn();
            }
        });
        resetRightBtn();
    }

    private void resetRightBtn() {
        _btnRight.setImageResource(R.drawable.imgbtn_settings);
    }

    /**
     * In delete mode, the checked pins are removed, delete mode is left and the counter is
     * refreshed for the shrunk list. Otherwise the settings screen opens.
     */
    private void onRightBtn() {
        if (_isDeleteMode) {
            deleteChecked();
            onBack();
            refreshCounter();
        } else {
            FragmentHelper.startFragment(getActivity(),
                    SettingsFragment.class.getCanonicalName());
        }
    }

    /**
     * Takes the checked pins from the visible tab's adapter and removes each one from every tab's
     * list, since a shared pin would otherwise linger in another tab. Bundled pins are deleted
     * through InnerLiveHelper, others through the download store.
     */
    public void deleteChecked() {
        List<Pin> checkeds = getAdapterOf(_curIndex).getChecked();
        for (Pin checked : checkeds) {
            for (int i = 0; i < _allPins.size(); i++) {
                _allPins.get(i).remove(checked);
            }

            if (InnerLiveHelper.isInner(checked)) {
                InnerLiveHelper.delete(getActivity(), checked);
            } else {
                _downloadSupport.delete(checked);
            }
        }
    }

    private void initView() {
        View root = View.inflate(getActivity(), R.layout.local_new, null);
        _count = (TextView) root.findViewById(R.id.local_count);
        _empty = root.findViewById(R.id.local_empty);
        refreshCounter();
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) root
                .findViewById(R.id.local_tabs);
        _pager = (ViewPager) root.findViewById(R.id.local_pager);
        // With three tabs, a limit of 2 keeps every page within range of whichever one is
        // selected.
        _pager.setOffscreenPageLimit(2);
        _pager.setAdapter(new MyPagerAdapter(titles));
        tabs.setViewPager(_pager);
        tabs.setOnPageChangeListener(pageListener);
        showRealView(root);
    }

    /**
     * Shows the count for the visible tab. A count of zero hides the text and shows the empty view
     * instead.
     */
    private void refreshCounter() {
        int curCounter = _allPins.get(_curIndex).size();
        _count.setText(getString(R.string.local_count_tip, curCounter));
        _count.setVisibility(curCounter > 0 ? View.VISIBLE : View.INVISIBLE);
        _empty.setVisibility(curCounter == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a tab's grid over that tab's own pin list, so the adapter sees removals made in
     * deleteChecked. This fragment listens for the adapter's mode changes.
     */
    private View makeGrid(int i) {
        List<Pin> pins = _allPins.get(i);
        LocalAdapter adapter = new LocalAdapter(getActivity(), pins)
                .setModeListener(this);

        _adapters.add(i, adapter);

        GridView grid = (GridView) View.inflate(getActivity(),
                R.layout.local_grid, null);
        adapter.setHostView(grid);
        grid.setAdapter(adapter);
        return grid;
    }

    private LocalAdapter getAdapterOf(int i) {
        return (LocalAdapter) _adapters.get(i);
    }

    /**
     * On a tab switch, delete mode is dropped and the newly visible tab's adapter, if already
     * made, leaves delete mode before the counter follows the new tab.
     */
    private ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int i) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("onPageSelected, position=" + i);
            }

            _curIndex = i;

            if (_isDeleteMode) {
                onMode(false, 0);
            }

            if (_curIndex < _adapters.size()) {
                getAdapterOf(_curIndex).leaveDelMode();
            }

            refreshCounter();
        };
    };

    /**
     * Called by the adapters, with count being the number of checked pins. In delete mode, 0
     * checked disables and greys the button, while 1 or more makes it delete. Leaving the mode
     * restores the enabled settings button.
     */
    @Override
    public void onMode(boolean delMode, int count) {
        _isDeleteMode = delMode;
        if (_isDeleteMode) {
            if (count == 0) {
                _btnRight.setEnabled(false);
                _btnRight.setImageResource(R.drawable.btn_delete_disabled);
            } else {
                _btnRight.setEnabled(true);
                _btnRight.setImageResource(R.drawable.imgbtn_delete);
            }
        } else {
            _btnRight.setEnabled(true);
            resetRightBtn();
        }
    }

    @Override
    protected void onBackClicked() {
        // Back first leaves delete mode. The default back handling runs only when not in delete
        // mode.
        if (!onBack()) {
            super.onBackClicked();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each adapter made so far is destroyed and the pager's images are released, since the
        // views go away with this callback.
        for (int i = 0; i < _adapters.size(); i++) {
            getAdapterOf(i).destroy();
        }
        FragmentHelper.releaseAllImages(_pager);
    }

    /**
     * Returns true when it consumed the back press by leaving delete mode, and false when there
     * was nothing to leave.
     */
    public boolean onBack() {
        boolean dealBack = false;
        if (_isDeleteMode) {
            onMode(false, 0);
            dealBack = true;
            getAdapterOf(_curIndex).leaveDelMode();
        }

        return dealBack;
    }
}
