/*
 * Shows the locally stored wallpapers in a multi-column list. onCreateView inflates the list and
 * attaches a LocalAdapter bound to it, and onDestroyView tears both down. Visibility changes from
 * the pager are passed on to the adapter while one exists.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huaban.bizhi.adapter.LocalAdapter;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.wallpaper.R;
import com.huewu.pla.lib.MultiColumnListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFragment extends ListFragment {

	private static final Logger LOG = LoggerFactory.getLogger(LocalFragment.class);

	private MultiColumnListView _listView;
	private LocalAdapter _adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.pla_listview, null);
		_listView = (MultiColumnListView) root.findViewById(R.id.pla_list);
		initListView();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter is destroyed and the bitmaps held by the list's image views are released
		// before both references are dropped, so the next onCreateView builds a fresh adapter.
		_adapter.destroy();
		FragmentHelper.releaseImageViewableBitmaps(_listView);
		_adapter = null;
		_listView = null;
	}

	private void initListView() {
		if (_adapter == null) {
			_adapter = new LocalAdapter(getActivity());
		}
		_adapter.setHostView(_listView);
		_listView.setAdapter(_adapter);
	}

	@Override
	public void onVisibleChange(boolean visible) {
		super.onVisibleChange(visible);
		// The adapter is null before the first view and after onDestroyView, so a visibility call
		// at those times only updates the base flag.
		if (_adapter != null) {
			_adapter.setVisible(visible);
		}
	}
}
