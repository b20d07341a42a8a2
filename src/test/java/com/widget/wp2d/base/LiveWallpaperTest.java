package com.widget.wp2d.base;

import static com.widget.wp2d.LivePackages.H;
import static com.widget.wp2d.LivePackages.W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.huaban.bizhi.helper.LiveWpHelper;
import com.widget.wp2d.LiveFolder;
import com.widget.wp2d.LivePackages;
import com.widget.wp2d.LivePackages.FrameHolder;
import com.widget.wp2d.combine.Combine;
import com.widget.wp2d.combine.CombineWP2DService;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import com.huaban.wallpaper.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The wallpaper service as Android hosts it: an engine on a surface, touched, on a package folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final FrameHolder holder = new FrameHolder();

	@After
	public void releaseBitmaps() {
		Combine.releaseBitmaps();
	}

	private WP2DService.CustomEngine startEngine() {
		CombineWP2DService service = Robolectric.setupService(CombineWP2DService.class);
		WP2DService.CustomEngine engine = (WP2DService.CustomEngine) service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		frame();
		return engine;
	}

	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Renderer.FRAME_DELAY + 1));
	}

	private static void tap(WP2DService.CustomEngine engine, int x, int y) {
		long t = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void callSettingStoresTheFolderAndRunningEnginesReload() throws Exception {
		LiveFolder.setPath(RuntimeEnvironment.getApplication(),
				LivePackages.write(new File(tmp.getRoot(), "a"), "", "normal_background.png", Color.BLUE));
		WP2DService.CustomEngine engine = startEngine();
		assertEquals(Color.BLUE, holder.pixel(10, 10));

		String second = LivePackages.write(new File(tmp.getRoot(), "b"), "", "normal_background.png", Color.GREEN);
		Activity activity = Robolectric.setupActivity(Activity.class);
		Renderer old = engine.mRender;
		LiveWpHelper.callSetting(activity, second);

		assertEquals(second, LiveFolder.getPath(activity));
		// The wallpaper service takes the component directly here, so no chooser is opened.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.use_wallpaper_succeed), ShadowToast.getTextOfLatestToast());
		frame();
		assertNotSame(old, engine.mRender);
		assertEquals(Color.GREEN, holder.pixel(10, 10));
	}

	@Test
	public void frameShowsBackgroundRotatingItemAndTouchItem() throws Exception {
		LiveFolder.setPath(RuntimeEnvironment.getApplication(), LivePackages.write(tmp.getRoot(),
				"touch_generate_animation.enable=true\n"
				+ "touch_generate_animation.touch_generate_item_width=60\n"
				+ "touch_generate_animation.touch_generate_item_height=60\n"
				+ "touch_generate_animation.item_scale_factor_min=1\n"
				+ "touch_generate_animation.item_scale_factor_max=1\n"
				+ "fixed_position_rotate_animate.enable=true\n"
				+ "fixed_position_rotate_animate.items_define=40, 40, 0.2, 0.8, 90, rot.png\n",
				"normal_background.png", Color.BLUE, "touch_generate_item.png", Color.YELLOW,
				"rot.png", Color.RED));
		WP2DService.CustomEngine engine = startEngine();
		tap(engine, 200, 300);
		frame();
		holder.save("live-frame.png");

		assertEquals(Color.BLUE, holder.pixel(W - 5, 5));
		assertEquals(Color.RED, holder.pixel(64, 94));
		assertEquals(Color.YELLOW, holder.pixel(200, 300));
	}
}
