/*
 * Hosts a single fragment whose class name and arguments arrive in the launching Intent. On first
 * creation it builds the fragment by reflection and adds it to the content view; after recreation
 * it reuses the fragment the fragment manager restored. While resumed it registers itself with
 * ActivityHelper as the top activity. It passes back presses to the fragment when the fragment
 * implements OnBackListener.
 */
package com.huaban.bizhi.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.huaban.bizhi.helper.ActivityHelper;
import com.huaban.bizhi.helper.FragmentHelper;

public class SharedActivity extends FragmentActivity {

	private Fragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// a recreated activity keeps the fragment that its saved state brought back
		if (null != savedInstanceState) {
			// The restored fragment is looked up again so back presses still reach it; adding a
			// new one here would place a second fragment in the same container.
			fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
			return;
		}
		// extract the Fragment name from the incoming Intent
		fragment = createFragment(getIntent().getStringExtra(FragmentHelper.EXT_FRAGMENT));

		// create the shared Fragment and add it to the view hierarchy
		if (null != fragment) {
			fragment.setArguments(getIntent().getBundleExtra(FragmentHelper.EXT_ARGUMENTS));

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "")
				.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.setTop(this);
	}

	@Override
	protected void onPause() {
		// Leaves the top slot before the superclass pause, mirroring onResume, which sets it after
		// the superclass resume.
		ActivityHelper.leaveTop(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (null == fragment) {
			super.onBackPressed();
		} else {
			if (fragment instanceof OnBackListener) {
				// A true result means the fragment handled the press itself, so the activity is
				// not finished.
				if (!((OnBackListener) fragment).onBack()) super.onBackPressed();
			} else {
				super.onBackPressed();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Fragment createFragment(final String name) {
		Fragment fragment = null;
		if (name != null) {
			try {
				// The class needs an accessible no-argument constructor. A missing class, an
				// abstract class or an inaccessible constructor is printed and yields null, so
				// onCreate adds no fragment.
				Class<Fragment> fragmentClass = (Class<Fragment>) Class.forName(name);
				fragment = fragmentClass.newInstance();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return fragment;
	}
}
