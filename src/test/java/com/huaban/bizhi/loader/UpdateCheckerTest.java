/*
 * Runs UpdateChecker.check against a server that offers version 7 and follows it to the install
 * prompt, once with Wi-Fi connected and once without. start() clears the cache, sets the Wi-Fi
 * state and opens a SharedActivity whose fragment manager holds the dialogs, and only then checks.
 * dialog() polls for a tagged dialog until its view exists. installs() checks the downloaded
 * package and the answer kept with it before accepting the install.
 */
package com.huaban.bizhi.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;

import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.SharedActivity;
import com.huaban.bizhi.fragment.HelpFragment;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.update.api.bean.SelfUpdateResponse;
import com.huaban.wallpaper.R;

import org.brasatra.rosa.api.RemoteContentAgent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's own self-update against the stand-in server, whose catalogue holds a version above the
 * app's: the new package is downloaded through the RemoteContentAgent with the server's answer kept
 * beside it, by itself on Wi-Fi, else once the reminder is accepted; then the install dialog asks.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	/**
	 * The activity the dialogs are shown on; start sets it, and dialog and installs read it.
	 */
	private SharedActivity _top;

	private RoseApplication start(final boolean wifi) {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		// Deleting the cache directory removes any package an earlier test downloaded, so each
		// test downloads afresh.
		FileUtil.deleteFile(FilePathHelper.genCacheDir(app));
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi connected or disconnected decides between downloading at once and asking first.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		this._top = AppRunner.start(SharedActivity.class, new Intent(app, SharedActivity.class)
				.putExtra(FragmentHelper.EXT_FRAGMENT, HelpFragment.class.getCanonicalName()));
		// Called after the activity exists, since the dialogs are looked up in that activity's
		// fragment manager.
		new UpdateChecker(app).check();
		return app;
	}

	private DialogFragment dialog(final String tag) {
		// Up to 50 steps of 100 ms. A dialog counts only once its view exists, because its buttons
		// are reached through that view; after 5 s the result is null.
		for (int i = 0; i < 50; i++) {
			AppRunner.idle(100);
			final DialogFragment d = (DialogFragment) this._top.getSupportFragmentManager().findFragmentByTag(tag);
			if (null != d && null != d.getView()) {
				return d;
			}
		}
		return null;
	}

	private void installs(final RoseApplication app) throws Exception {
		final DialogFragment install = dialog("update_install");
		assertNotNull(install);
		final RemoteContentAgent.Content apk = app.getObj(RemoteContentAgent.class)
				.getContentOf(app.getPackageName().replace('.', '_') + "_7.apk");
		// The server's answer is kept as an attachment of the content, and its apk size must equal
		// the file's length, so a partial download fails here.
		final SelfUpdateResponse kept = apk.loadAttachment(SelfUpdateResponse.class);
		assertEquals(Integer.valueOf(7), kept.getAppVer());
		assertEquals(kept.getApkSize().longValue(), apk.getFile().length());

		// The right button accepts. The activity it starts views the package file with the Android
		// package MIME type.
		install.getView().findViewById(R.id.btn_right).performClick();
		final Intent view = shadowOf(this._top).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(apk.getFile().getAbsolutePath(), view.getData().getPath());
	}

	@Test
	public void onWifiTheNewVersionDownloadsByItselfThenAsksToInstall() throws Exception {
		final RoseApplication app = start(true);
		installs(app);
		// On Wi-Fi the download reminder never appears.
		assertNull(this._top.getSupportFragmentManager().findFragmentByTag("update_download"));
	}

	@Test
	public void elsewhereTheReminderAsksFirst() throws Exception {
		final RoseApplication app = start(false);
		final DialogFragment remind = dialog("update_download");
		assertNotNull(remind);
		// Before the reminder is accepted, nothing has been downloaded.
		assertNull(app.getObj(RemoteContentAgent.class).getContentOf(app.getPackageName().replace('.', '_') + "_7.apk"));
		remind.getView().findViewById(R.id.btn_right).performClick();
		installs(app);
	}
}
