/*
 * Covers the wallpaper packages the app supplies itself. The tests check the renderer's fallback
 * when no folder is stored, and CombineView drawing a preview folder that is stored separately.
 * They also check LiveWpHelper setting built-in and downloaded pins as live wallpaper. Each test
 * renders into a FrameHolder or checks which folder LiveFolder reports afterwards.
 * Combine.releaseBitmaps runs after each test.
 */
package com.widget.wp2d.combine;

import static com.widget.wp2d.LivePackages.H;
import static com.widget.wp2d.LivePackages.frame;
import static com.widget.wp2d.LivePackages.W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.LiveWpHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.util.FileUtil;
import com.widget.wp2d.LiveFolder;
import com.widget.wp2d.LivePackages;
import com.widget.wp2d.LivePackages.FrameHolder;
import com.widget.wp2d.base.Renderer;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The packages the app ships and previews: the shell package as default wallpaper, the in-app
 * preview view, and the built-in packages set as wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePackagesFromAppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final FrameHolder holder = new FrameHolder();

	@After
	public void releaseBitmaps() {
		Combine.releaseBitmaps();
	}

	@Test
	public void withNoFolderStoredTheServiceDrawsTheUnpackedShell() {
		Context app = RuntimeEnvironment.getApplication();
		// Uses the service's renderer without an engine. The holder and size go to the renderer
		// directly, and then one frame is idled.
		Renderer renderer = Robolectric.setupService(CombineWP2DService.class).getRenderer();
		renderer.surfaceCreated(holder);
		renderer.surfaceChanged(holder, 0, W, H);
		frame();

		// No folder was stored beforehand, so the path reported is the shell directory, and that
		// directory holds a properties.config once the frame has run.
		assertEquals(FilePathHelper.genShellDir(app), LiveFolder.getPath(app));
		assertTrue(new File(LiveFolder.getPath(app), "properties.config").isFile());
		assertEquals(0xFF1E3A5F, holder.pixel(5, 5));
	}

	@Test
	public void previewViewDrawsThePreviewFolderAndTakesTaps() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The preview folder is set with setPreviewPath, which is separate from the wallpaper
		// folder, and CombineView draws from it.
		LiveFolder.setPreviewPath(activity, LivePackages.write(tmp.getRoot(),
				"touch_generate_animation.enable=true\n",
				"normal_background.png", Color.GREEN, "touch_generate_item.png", Color.MAGENTA));
		CombineView view = new CombineView(activity);
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, W, H);
		// Down and up share one down time and are 50 ms apart, which forms a tap at (100, 100).
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		frame();

		assertEquals(Color.GREEN, holder.pixel(W - 5, H - 5));
		// A green corner shows the preview loaded the folder, and magenta under the tap shows it
		// handled the touch.
		assertEquals(Color.MAGENTA, holder.pixel(100, 100));
	}

	@Test
	public void builtInPackagesAreListedAndSetAsWallpaperAndStaticPinsOnlyWhenForced() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Turns on the live-wallpaper system feature in the shadow package manager before any
		// wallpaper is set.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
		// A new Pin with the same id is found in the list, so list membership here goes by equals
		// on the pin rather than by identity.
		Pin inner = new Pin().setPinid("inner1");
		assertTrue(InnerLiveHelper.getList(activity).contains(inner));
		assertTrue(new File(InnerLiveHelper.getThumb(activity, inner)).isFile());

		// A built-in pin with a null picture path makes its resource folder the live folder.
		assertTrue(LiveWpHelper.setLiveWallpaper(activity, null, inner));
		assertEquals(InnerLiveHelper.getRes(activity, inner), LiveFolder.getPath(activity));
		assertTrue(new File(LiveFolder.getPath(activity), "properties.config").isFile());

		String picture = FilePathHelper.genDownloadDir(activity) + "42.jpg";
		Pin still = new Pin().setPinid("42");
		// A still picture is refused until forceLive is set. After that, the download directory
		// becomes the folder, with a generated config naming the picture as a scrolling layer.
		assertFalse(LiveWpHelper.setLiveWallpaper(activity, picture, still));
		PreferenceHelper.setForceLive(true);
		assertTrue(LiveWpHelper.setLiveWallpaper(activity, picture, still));
		assertEquals(FilePathHelper.genDownloadDir(activity), LiveFolder.getPath(activity));
		assertTrue(FileUtil.readFile(LiveFolder.getPath(activity) + "properties.config")
				.contains("scrolllayer_animation.layers_define=42.jpg, 200"));
	}
}
