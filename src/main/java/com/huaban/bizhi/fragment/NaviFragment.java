/*
 * Loads one page of navigation entries (section tag "navigate", at most PAGE_SIZE items) through a
 * SectionLoader and shows them in a pull-to-refresh grid. On view creation it either loads, when
 * the adapter is empty, or rebuilds the grid over the existing adapter. onLoaded creates the
 * adapter on the first successful response and builds the view. Pulling up never fetches more: it
 * ends the refresh and reports there is nothing more.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.NaviAdapter;
import com.huaban.bizhi.api.bean.NaviResponse;
import com.huaban.bizhi.api.bean.Navigate;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.widget.LoadingView;
import com.huaban.bizhi.ptr.PtrGridView;
import com.huaban.bizhi.ptr.PullToRefreshBase;
import com.huaban.wallpaper.R;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class NaviFragment extends LoadedFragment implements
        SectionLoader.OnLoadedListener<NaviResponse>, AbsListView.OnScrollListener,
        PullToRefreshBase.OnRefreshListener2<GridView> {

    private static final Logger LOG = LoggerFactory
            .getLogger(NaviFragment.class);

    private NaviAdapter _adapter;
    private SectionLoader<NaviResponse> _loader;
    private PtrGridView _ptrView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so a recreated view reuses the same loader.
        _loader = new SectionLoader<NaviResponse>((RoseApplication) getActivity()
                .getApplication());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadDataOrBuildView();
    }

    private void loadDataOrBuildView() {
        if (isAdapterEmpty(_adapter)) {
            loadList();
        } else {
            buildView();
        }
    }

    private void buildView() {
        _ptrView = (PtrGridView) View.inflate(getActivity(),
                R.layout.ptr_gridview, null);
        // Only the pull from the end is enabled, which leads to onPullUpToRefresh.
        _ptrView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        _ptrView.setAdapter(_adapter);
        _adapter.setVisible(true);
        _ptrView.setOnRefreshListener(this);
        _ptrView.setOnScrollListener(this);
        showRealView(_ptrView);
    }

    private void loadList() {
        _loader.load(buildRequest(), NaviResponse.class, this);
    }

    private SectionRequest buildRequest() {
        return new SectionRequest().setTag("navigate").setLimit(Constants.PAGE_SIZE);
    }

    /**
     * Returns early once the fragment is leaving, so no view is built for a closing screen. A null
     * response, or a null list while nothing is shown yet, counts as a network error and switches
     * to the error tip. A null list after data is shown only reports no more.
     */
    public void onLoaded(NaviResponse resp, boolean fromCache) {
        if (isLeaving()) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("got resp, count {}",
                    resp == null || resp.getNavis() == null ? "null" : resp
                            .getNavis().length);
        }

        if (resp == null || resp.getNavis() == null) {
            if (resp == null || isAdapterEmpty(_adapter)) {
                ToastUtil.show(getString(R.string.net_error));
                tipError();
            } else {
                ToastUtil.show(getString(R.string.no_more));
            }
        } else {
            refreshPage(Arrays.asList(resp.getNavis()));
        }
    }

    /**
     * Builds the adapter and grid only while nothing is shown; later responses are dropped.
     */
    private void refreshPage(List<Navigate> naviList) {
        if (isAdapterEmpty(_adapter)) {
            _adapter = new NaviAdapter(getActivity(), naviList);
            buildView();
        }
    }

    @Override
    protected LoadingView.OnLoadListener genLoader() {
        // The loading view's retry repeats the same load-or-build choice as view creation.
        return new LoadingView.OnLoadListener() {
            public void onLoad() {
                loadDataOrBuildView();
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields are cleared after release so later callbacks, such as onScrollStateChanged,
        // skip the destroyed adapter.
        if (_adapter != null) {
            _adapter.destroy();
            _adapter = null;
        }

        if (_ptrView != null) {
            FragmentHelper.releaseImageViewableBitmaps(_ptrView
                    .getRefreshableView());
            _ptrView = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Forwarded only while an adapter exists.
        if (_adapter != null) {
            _adapter.scrollStateChanged(scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        // There is no paging: the refresh indicator closes at once and the user is told there is
        // nothing more.
        _ptrView.onRefreshComplete();
        ToastUtil.show(getString(R.string.no_more));
    }

}
