/*
 * Routes the launcher start to the splash fragment by naming its class in the launching intent
 * before normal activity creation runs.
 */
package com.huaban.bizhi.activity;

import android.os.Bundle;

import com.huaban.bizhi.fragment.LogoFragment;
import com.huaban.bizhi.helper.FragmentHelper;

/**
 * The launcher entry: hosts the splash, LogoFragment, as SharedActivity hosts any fragment.
 */
public class LaunchActivity extends SharedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra is put before super.onCreate so the name is already on the intent while the
		// superclass creates the screen.
		getIntent().putExtra(FragmentHelper.EXT_FRAGMENT, LogoFragment.class.getCanonicalName());
		super.onCreate(savedInstanceState);
	}
}
