/*
 * Runs one WallpaperWorker through three kinds of pin in turn, with the live-wallpaper feature
 * switched on and HintedWallpaperManager as the wallpaper manager's shadow. The static pin is
 * downloaded asynchronously, so the test polls for the success toast and then reads the system
 * bitmap. The built-in live pin and the forced-live pin are checked right after work returns,
 * through the path LiveFolder records. stop() ends the worker once all three are done.
 */
package com.huaban.bizhi.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.pm.PackageManager;

import com.huaban.bizhi.HintedWallpaperManager;
import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.download.DownloadTest;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.wallpaper.R;
import com.widget.wp2d.LiveFolder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A pin set as wallpaper: a static one is downloaded and handed to WallpaperManager, a built-in
 * live one runs as the live wallpaper, and a static one runs as a scrolling live wallpaper when
 * the session forces live.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HintedWallpaperManager.class)
public class WallpaperWorkerTest {

	@Test
	public void pinsAreSetAsStaticOrLiveWallpaper() throws Exception {
		Activity act = Robolectric.setupActivity(Activity.class);
		// The live cases below need the device to report live-wallpaper support.
		shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
		Pin pin = DownloadTest.pins((RoseApplication) act.getApplication())[5];
		WallpaperWorker worker = new WallpaperWorker(act);

		worker.work(pin);
		// Polls up to 50 × 100 ms, stopping as soon as the success toast shows.
		for (int i = 0; i < 50 && !ShadowToast.showedToast(act.getString(R.string.use_wallpaper_succeed)); i++) {
			AppRunner.idle(100);
		}
		assertTrue(ShadowToast.showedToast(act.getString(R.string.use_wallpaper_succeed)));
		assertNotNull(shadowOf(WallpaperManager.getInstance(act)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		Pin inner = new Pin().setPinid("inner1");
		// A pin with id inner1 is taken as a built-in live one, and its resource becomes the live
		// path.
		worker.work(inner);
		assertEquals(InnerLiveHelper.getRes(act, inner), LiveFolder.getPath(act));

		// With live forced, the same static pin is set as a scrolling layer. Its downloaded file
		// lies in the download directory, which becomes the live path.
		PreferenceHelper.setForceLive(true);
		worker.work(pin);
		String dir = LiveFolder.getPath(act);
		String picture = new File(((RoseApplication) act.getApplication()).getObj(DownloadSupport.class)
				.getFilePath(pin)).getName();
		assertEquals(FilePathHelper.genDownloadDir(act), dir);
		assertTrue(new File(dir, picture).isFile());
		// dir is joined to the file name with no separator, so the live path must already end with
		// one. The layer is defined as the picture's name with 200.
		assertTrue(FileUtil.readFile(dir + "properties.config")
				.contains("scrolllayer_animation.layers_define=" + picture + ", 200"));
		worker.stop();
	}
}
