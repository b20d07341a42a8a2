/*
 * Shows a waterfall of wallpapers for a single topic by adding a topic id to the parent fragment's
 * requests and adapter. The id comes from the fragment arguments in onCreate, is written to the
 * saved state, and is read back from there when the view state is restored.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.adapter.PtrWaterfallAdapter;
import com.huaban.bizhi.api.bean.SectionRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicDetailFragment extends WaterfallFragment {
    
    private static final Logger LOG = LoggerFactory.getLogger(TopicDetailFragment.class);
    
    private String _topicId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = this.getArguments();
        if (null != bundle) {
            _topicId = bundle.getString(Constants.TOPIC_ID);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A saved id overrides the one read from the arguments in onCreate.
        if (null != savedInstanceState) {
            _topicId = savedInstanceState.getString(Constants.TOPIC_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Constants.TOPIC_ID, _topicId);
    }

    @Override
    protected SectionRequest buildRequest(final LoadDirection direction) {
        // Every request built by the parent, whatever its load direction, is narrowed to this
        // topic.
        return super.buildRequest(direction).setTopicId(_topicId);
    }

    @Override
    protected PtrWaterfallAdapter genWaterfallAdapter() {
        // The adapter gets the parent's _tag together with the topic id.
        return new PtrWaterfallAdapter(getActivity(), _tag, _topicId);
    }

}
