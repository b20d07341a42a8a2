/*
 * Lists topics in a plain ListView, loaded by a SectionLoader with a request tagged as a topic.
 * The loader is made once in onCreate and lives as long as the fragment. The adapter and list view
 * are made on each view creation and dropped in onDestroyView. onViewCreated marks the adapter
 * visible and loads when it is empty. Replies are appended through onLoaded, and scroll states are
 * passed to the adapter.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.TopicAdapter;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.TopicResponse;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.wallpaper.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicFragment extends ListFragment 
    implements SectionLoader.OnLoadedListener<TopicResponse>, AbsListView.OnScrollListener {

    private static final Logger LOG = LoggerFactory.getLogger(TopicFragment.class);

    /**
     * Created in onCreate and kept for the whole fragment life, across view recreations.
     */
    SectionLoader<TopicResponse> _loader;
    /**
     * Null between onDestroyView and the next onCreateView; onLoaded and the scroll callback check
     * for this.
     */
    TopicAdapter _adapter;
    ListView _listView;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        _loader = new SectionLoader<TopicResponse>((RoseApplication)getActivity().getApplication());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        LOG.debug("onCreateView");
        _listView = (ListView) inflater.inflate(R.layout.common_listview, null);
        initListView();
        return _listView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The new adapter is marked visible before any topics are loaded into it.
        onVisibleChange(true);
        // A load starts only when the adapter holds no topics.
        if(_adapter.getCount() == 0 ) {
            loadList();
        }
    }

    private void loadList() {
        _loader.load(buildRequest(), TopicResponse.class, this);
    }

    private SectionRequest buildRequest() {
        // The request carries only the topic tag and no offset, so each load asks for the same
        // list.
        return new SectionRequest().setTag(Constants.TOPIC);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _adapter.setVisible(false);
        FragmentHelper.releaseImageViewableBitmaps(_listView);
        // Dropping the adapter makes late replies a no-op in onLoaded and makes initListView build
        // a new adapter for the next view.
        _adapter = null;
        _listView = null;
    }

    private void initListView() {
        // Removes the row dividers and adds a 6 dp right padding only.
        _listView.setDividerHeight(0);
        final int padding = FormatUtil.pixOfDip(6);
        _listView.setPadding(0, 0, padding, 0);
        if (_adapter == null) {
            _adapter = new TopicAdapter(getActivity());
        }
        _listView.setAdapter(_adapter);
        _listView.setOnScrollListener(this);
    }

    @Override
    public void onLoaded(TopicResponse resp, boolean fromCache) {
        // Null means the request failed, and an empty topic array means there is nothing more to
        // show. Otherwise the topics are appended. A reply that arrives after the view is gone is
        // dropped; the next view loads again.
        if (null == _adapter) {
            return;
        }
        if (resp == null) {
            showTipIfVisible(R.string.net_error);
        } else if (resp.getTopics() == null || resp.getTopics().length == 0) {
            showTipIfVisible(R.string.no_more);
        } else {
            _adapter.addTopics(resp.getTopics());
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onVisibleChange(boolean isVisible) {
        super.onVisibleChange(isVisible);
        if (LOG.isDebugEnabled()) {
            LOG.debug("onVisibleChange {}", isVisible);
        }
        // Visibility changes that arrive while there is no view are ignored.
        if (_adapter != null) {
            _adapter.setVisible(isVisible);
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        if (null != _adapter) {
            // Each scroll state change is passed on to the adapter, while onScroll positions are
            // ignored.
            _adapter.scrollStateChanged(scrollState);
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
        // do nothing
    }
}
