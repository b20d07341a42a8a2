package com.huaban.bizhi.fragment;

import android.content.Intent;

import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.helper.FragmentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {

	@Test
	public void opens() throws Exception {
		SharedActivity act = AppRunner.start(SharedActivity.class, new Intent(RuntimeEnvironment.getApplication(), SharedActivity.class)
				.putExtra(FragmentHelper.EXT_FRAGMENT, ShellFragment.class.getName()));
		AppRunner.idle(2000);
		System.out.println("texts: " + AppRunner.texts(act.getWindow().getDecorView()));
		System.out.println("session: " + ((com.huaban.bizhi.RoseApplication) act.getApplication()).getObj("session"));
		AppRunner.savePng(act, "shell");
	}
}
