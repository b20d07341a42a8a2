/*
 * Base class for the pager's list tabs. newInstance maps a TYPE string to a concrete fragment and
 * hands each instance the business agent, image agent and UI loop from the application's object
 * registry. When the system recreates a fragment through its no-argument constructor, newInstance
 * is not run, so onCreate fetches the same three objects from the activity's application.
 * Visibility is pushed in from outside through onVisibleChange, and that flag decides whether
 * showTipIfVisible shows a toast.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.util.ToastUtil;

import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.BlobAgent;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ListFragment extends AbsFragment {

	private static final Logger LOG = LoggerFactory.getLogger(ListFragment.class);

	public static Fragment newInstance(String type, RoseApplication context) {
		ListFragment f = null;
		if (TYPE.WATERFALL.equals(type)) {
			f = new WaterfallFragment();
			Bundle b = new Bundle();
			// Only the waterfall tab receives arguments: a header flag set to true and a section
			// tag set to HOME_BODY.
			b.putBoolean(WaterfallFragment.KEY_HASHEAD, true);
			b.putString(Constants.SECTION_TAG, Constants.HOME_BODY);
			f.setArguments(b);
		} else if (TYPE.CATEGORY.equals(type)) {
			f = new CategoryFragment();
		} else if (TYPE.TOPIC.equals(type)) {
			f = new TopicFragment();
		} else if (TYPE.LOCAL.equals(type)) {
			f = new LocalFragment();
		}

		f._businessAgent = context.getObj(BusinessServerAgent.class);
		f._imageAgent = context.getObj(BlobAgent.class);
		f._uiLoop = context.getObj("ui_loop");
		return f;
	}

	protected BusinessServerAgent _businessAgent;
	protected BlobAgent _imageAgent;

	protected ExectionLoop _uiLoop;

	/**
	 * Starts false, so tips stay hidden until a caller reports the fragment as visible.
	 */
	protected boolean _visible = false;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A null business agent marks an instance that did not come through newInstance, for
		// example one restored by the system.
		if (_businessAgent == null) {
			fetchDependency();
		}
	}

	private void fetchDependency() {
		RoseApplication context = (RoseApplication) getActivity().getApplication();
		_businessAgent = context.getObj(BusinessServerAgent.class);
		_imageAgent = context.getObj(BlobAgent.class);
		_uiLoop = context.getObj("ui_loop");
	}

	public void onVisibleChange(boolean visible) {
		this._visible = visible;
		if (LOG.isDebugEnabled()) {
			LOG.debug("{},onVisibleChange:{}", this.toString(), visible);
		}
	}

	/**
	 * Toasts the string resource only while the fragment is marked visible, so tabs that are off
	 * screen stay silent.
	 */
	protected void showTipIfVisible(int tipId) {
		if (_visible) {
			ToastUtil.show(getActivity().getString(tipId));
		}
	}

	public static class TYPE {
		public static final String WATERFALL = "waterfall";
		public static final String CATEGORY = "category";
		public static final String TOPIC = "topic";
		public static final String LOCAL = "local";
	}
}
