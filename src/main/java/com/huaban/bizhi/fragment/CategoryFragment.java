/*
 * Lists wallpaper categories. The loader is created once per fragment, while the list view and its
 * adapter are built with each view and dropped in onDestroyView. When a new view has an empty
 * adapter, onViewCreated asks the loader for the category section, and the reply in onLoaded fills
 * the adapter. Visibility and scroll state are forwarded to the adapter, and bitmaps held by the
 * list's image views are released when the view goes.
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
import com.huaban.bizhi.adapter.CategoryAdapter;
import com.huaban.bizhi.api.bean.CategoryResponse;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.wallpaper.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryFragment extends ListFragment implements
        SectionLoader.OnLoadedListener<CategoryResponse>, AbsListView.OnScrollListener {

    private static final Logger LOG =
            LoggerFactory.getLogger(CategoryFragment.class);

    public CategoryFragment() {
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Built here rather than per view, so one loader serves every view the fragment creates.
        this._loader = new SectionLoader<CategoryResponse>((RoseApplication) this.getActivity()
                .getApplication());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        this._listView = (ListView) inflater
                .inflate(R.layout.common_listview, null);
        this.initListView();

        return this._listView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Because onDestroyView clears _adapter, each recreated view starts with a fresh, empty
        // adapter and therefore loads again.
        if (this._adapter.getCount() == 0) {
            this.loadList();
        }
    }

    private void loadList() {
        this._loader.load(buildRequest(),
                CategoryResponse.class, this);
    }

    private SectionRequest buildRequest() {
        return new SectionRequest().setTag(Constants.CATEGORY);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Order matters: the adapter is marked hidden and the image bitmaps are released before
        // the fields are cleared. After that, onLoaded, onVisibleChange and onScrollStateChanged
        // see a null adapter and do nothing.
        this._adapter.setVisible(false);
        FragmentHelper.releaseImageViewableBitmaps(this._listView);
        this._adapter = null;
        this._listView = null;
    }

    private void initListView() {
        this._listView.setDividerHeight(2);
        this._listView.setPadding(0, 0, 0, 0);
        // Null on every new view after onDestroyView, so a new adapter is created here and only
        // the next load fills it.
        if (this._adapter == null) {
            this._adapter = new CategoryAdapter(this.getActivity());
        }

        this._listView.setAdapter(this._adapter);
        this._listView.setOnScrollListener(this);
    }

    @Override
    public void onLoaded(final CategoryResponse resp, final boolean fromCache) {
        // A null response is treated as a network error. A null or empty array shows the "no more"
        // tip instead. Both tips appear only while the fragment is visible. A reply that arrives
        // after the view is gone is dropped; the next view loads again.
        if (null == this._adapter) {
            return;
        }
        if (resp == null) {
            this.showTipIfVisible(R.string.net_error);
        }
        else if ((null != resp.getCategorys()) && (resp.getCategorys().length != 0)) {
            this._adapter.addCategorys(resp.getCategorys());
            this._adapter.notifyDataSetChanged();
        }
        else {
            this.showTipIfVisible(R.string.no_more);
        }
    }

    @Override
    public void onVisibleChange(final boolean visible) {
        super.onVisibleChange(visible);
        if (this._adapter != null) {
            this._adapter.setVisible(visible);
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
    }

    /**
     * Only the scroll state is passed on; onScroll is left empty.
     */
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        if (this._adapter != null) {
            this._adapter.scrollStateChanged(scrollState);
        }
    }

    SectionLoader<CategoryResponse> _loader;
    private CategoryAdapter _adapter;
    private ListView _listView;
}
