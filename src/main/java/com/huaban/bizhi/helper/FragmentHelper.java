/*
 * Opens fragments inside SharedActivity: each helper puts the fragment's canonical class name
 * under EXT_FRAGMENT and its arguments bundle under EXT_ARGUMENTS. startFragmentByIntent then
 * routes the intent to SharedActivity. The argument keys written here have to match the keys each
 * target fragment reads. Two further helpers clear image drawables from a view tree: one looks at
 * direct children only, the other at every depth.
 */
package com.huaban.bizhi.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.fragment.CategoryDetailFragment;
import com.huaban.bizhi.fragment.DetailFragment;
import com.huaban.bizhi.fragment.PreviewFragment;
import com.huaban.bizhi.fragment.ScrollableDetailFragment;
import com.huaban.bizhi.fragment.TopicDetailFragment;
import com.huaban.bizhi.fragment.WaterfallFragment;

import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;

public class FragmentHelper {
	/**
	 * Intent extra holding the canonical class name of the fragment to host.
	 */
	public static final String EXT_FRAGMENT = "_fragment_";
	/**
	 * Intent extra holding the Bundle passed to the hosted fragment as its arguments.
	 */
	public static final String EXT_ARGUMENTS = "_arguments_";

	/**
	 * fragmentName is the canonical class name of the fragment that SharedActivity will host.
	 */
	public static boolean startFragment(Activity context, String fragmentName) {
		final Intent intent = new Intent();
		intent.putExtra(EXT_FRAGMENT, fragmentName);
		return startFragmentByIntent(context, intent);
	}

	public static boolean startFragmentByIntent(Activity context, Intent intent) {
		// Nothing is started and false is returned when the intent is null or has no fragment
		// name.
		if (intent != null && intent.getStringExtra(EXT_FRAGMENT) != null) {
			intent.setClass(context, SharedActivity.class);
			context.startActivity(intent);
			return true;
		} else {
			return false;
		}
	}

	public static void showDetail(final Activity context, final Pin pin) {
		final Intent intent = new Intent();
		intent.putExtra(EXT_FRAGMENT, DetailFragment.class.getCanonicalName());
		final Bundle bundle = new Bundle();
		// The pin travels as a JSON string under "pin", while showPreview uses "pin_key"; each key
		// must match its target fragment.
		bundle.putString("pin", JSON.toJSONString(pin));
		intent.putExtra(EXT_ARGUMENTS, bundle);

		startFragmentByIntent(context, intent);
	}

	public static void showScrollableDetail(final Activity context, String tag,
			String listId, int position) {
		final Intent intent = new Intent();
		intent.putExtra(EXT_FRAGMENT,
				ScrollableDetailFragment.class.getCanonicalName());
		final Bundle bundle = new Bundle();
		bundle.putString("section_tag", tag);
		bundle.putString("list_id", listId);
		bundle.putInt("index", position);
		intent.putExtra(EXT_ARGUMENTS, bundle);
		startFragmentByIntent(context, intent);
	}

	public static void showPreview(final Activity context, final Pin pin) {
		final Intent intent = new Intent();
		intent.putExtra(EXT_FRAGMENT, PreviewFragment.class.getCanonicalName());
		final Bundle bundle = new Bundle();
		bundle.putString("pin_key", JSON.toJSONString(pin));

		intent.putExtra(EXT_ARGUMENTS, bundle);
		startFragmentByIntent(context, intent);
	}

	public static void showWaterfall(final Activity context, String tag,
			String title, String id) {
		final Bundle bundle = new Bundle();
		bundle.putString(WaterfallFragment.KEY_TITLE, title);
		// WaterfallFragment reads the tag through Constants.SECTION_TAG, so this literal must
		// equal that constant. No header flag is set, so these fragments open without a banner.
		bundle.putString("section_tag", tag);

		Class<? extends Fragment> f;
		// Category and topic tags open their own fragments with an id argument; any other tag
		// opens a plain WaterfallFragment.
		if ("category".equals(tag)) {
			f = CategoryDetailFragment.class;
			bundle.putString("category-id", id);
		} else if ("topic".equals(tag)) {
			f = TopicDetailFragment.class;
			bundle.putString("topic-id", id);
		} else {
			f = WaterfallFragment.class;
		}

		final Intent intent = new Intent();
		intent.putExtra(EXT_FRAGMENT, f.getCanonicalName());
		intent.putExtra(EXT_ARGUMENTS, bundle);
		startFragmentByIntent(context, intent);
	}

	public static void releaseImageViewableBitmaps(ViewGroup vg) {
		for (int idx = 0; idx < vg.getChildCount(); idx++) {
			final View v = vg.getChildAt(idx);
			// Only direct children are examined, and each child's tag must be null or an SIVHolder
			// or the cast throws.
			final SIVHolder imageViewable = (SIVHolder) v.getTag();
			if (null != imageViewable) {
				imageViewable._view.replaceDrawable(null);
			}
		}
	}

	/**
	 * Clears the drawable of every SmartImageView under the group, at any depth, so the views no
	 * longer hold their bitmaps. A null group is skipped.
	 */
	public static void releaseAllImages(ViewGroup vg) {
		if (null == vg) {
			return;
		}
		for (int idx = 0; idx < vg.getChildCount(); idx++) {
			final View v = vg.getChildAt(idx);
			if (v instanceof ViewGroup) {
				releaseAllImages((ViewGroup) v);
			} else if (v instanceof SmartImageView) {
				((SmartImageView) v).replaceDrawable(null);
			}
		}
	}
}
