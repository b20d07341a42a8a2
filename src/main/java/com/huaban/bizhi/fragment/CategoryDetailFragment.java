/*
 * Shows a waterfall of one category and pages through it by category id. The starting id comes
 * from the fragment arguments and is kept across state saves, and each loaded response supplies
 * the ids to request next when scrolling down or up. buildRequest adds the chosen id to the base
 * request that WaterfallFragment builds.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.adapter.PtrWaterfallAdapter;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.SectionResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryDetailFragment extends WaterfallFragment {

    private static final Logger LOG = LoggerFactory.getLogger(CategoryDetailFragment.class);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            this._defaultId = bundle.getString(Constants.CATEGORY_ID);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Constants.CATEGORY_ID, this._defaultId);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            this._defaultId = savedInstanceState.getString(Constants.CATEGORY_ID);
        }
    }

    @Override
    protected SectionRequest buildRequest(final LoadDirection direction) {
        return super.buildRequest(direction).setCategoryId(this.chooseId(direction));
    }

    /**
     * Picks the page cursor for a direction: DOWN uses the max-side id from the last response and
     * UP the since-side id. Any other direction, or a cursor that is still null before the first
     * response, falls back to the starting id.
     */
    private String chooseId(final LoadDirection direction) {
        String id = null;
        if (LoadDirection.DOWN == direction) {
            id = this._nextId;
        }
        else if (LoadDirection.UP == direction) {
            id = this._preId;
        }
        if (id == null) {
            id = this._defaultId;
        }
        return id;
    }

    @Override
    public void onLoaded(final SectionResponse resp, final boolean fromCache) {
        super.onLoaded(resp, fromCache);
        // A null response keeps the previous cursors, so the next load asks for the same page
        // again.
        if (resp != null) {
            this._nextId = resp.getCateIdForMax();
            this._preId = resp.getCateIdForSince();
        }
    }

    @Override
    protected PtrWaterfallAdapter genWaterfallAdapter() {
        return new PtrWaterfallAdapter(this.getActivity(), this._tag, this._defaultId);
    }

    private String _defaultId;

    private String _nextId;

    private String _preId;
}
