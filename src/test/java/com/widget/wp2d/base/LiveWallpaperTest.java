/*
 * Runs the combined wallpaper service's engine on a FrameHolder, feeds it touch events and checks
 * sampled pixels as frames advance on the main looper. Each test writes a package with
 * LivePackages.write and stores it with LiveFolder.setPath. It then calls startEngine, which takes
 * the engine through creation and surface setup and renders the first frame. Checks on holds and
 * fades pair Thread.sleep with looper idling, because these tests wait out real elapsed time
 * before sampling. Combine.releaseBitmaps is called after every test.
 */
package com.widget.wp2d.base;

import static com.widget.wp2d.LivePackages.H;
import static com.widget.wp2d.LivePackages.frame;
import static com.widget.wp2d.LivePackages.W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import java.io.FileOutputStream;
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

	/**
	 * JUnit makes a new instance for each test, so each test starts with a fresh blank frame
	 * bitmap.
	 */
	private final FrameHolder holder = new FrameHolder();

	@After
	public void releaseBitmaps() {
		Combine.releaseBitmaps();
	}

	/**
	 * Calls onCreate, onSurfaceCreated and onSurfaceChanged in the order a host would, with the
	 * FrameHolder as the surface and W x H as its size. It then idles one frame so the first
	 * picture is already in the bitmap when the test samples it.
	 */
	private WP2DService.CustomEngine startEngine() {
		CombineWP2DService service = Robolectric.setupService(CombineWP2DService.class);
		WP2DService.CustomEngine engine = (WP2DService.CustomEngine) service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		frame();
		return engine;
	}

	private static void frames(int n) {
		// Idles n frame delays plus one millisecond in one call. For n = 5 and a delay of d, that
		// is 5d + 1 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * Renderer.FRAME_DELAY + 1));
	}

	/**
	 * A down and an up at one point, 50 ms apart.
	 */
	private static void tap(WP2DService.CustomEngine engine, int x, int y) {
		touch(engine, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(engine, 50, MotionEvent.ACTION_UP, x, y);
	}

	private static void touch(WP2DService.CustomEngine engine, int after, int action, int x, int y) {
		// Each call reads uptime afresh, uses it as the down time, and adds after only to the
		// event time. The offsets therefore set a gesture's spacing, for example 20 ms from down
		// to up in fling.
		long t = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(t, t + after, action, x, y, 0));
	}

	/** A swipe to the left: Down, Scroll, then a Fling with a negative x velocity. */
	private static void fling(WP2DService.CustomEngine engine) {
		// The finger travels 200 px to the left, from x 250 to x 50 at y 200, within 20 ms.
		touch(engine, 0, MotionEvent.ACTION_DOWN, 250, 200);
		touch(engine, 10, MotionEvent.ACTION_MOVE, 150, 200);
		touch(engine, 20, MotionEvent.ACTION_UP, 50, 200);
	}

	@Test
	public void callSettingStoresTheFolderAndRunningEnginesReload() throws Exception {
		// Folder a has a blue background, so the later reload shows up as a change to green at the
		// same pixel.
		LiveFolder.setPath(RuntimeEnvironment.getApplication(),
				LivePackages.write(new File(tmp.getRoot(), "a"), "", "normal_background.png", Color.BLUE));
		WP2DService.CustomEngine engine = startEngine();
		assertEquals(Color.BLUE, holder.pixel(10, 10));

		String second = LivePackages.write(new File(tmp.getRoot(), "b"), "", "normal_background.png", Color.GREEN);
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Keeps the first renderer so the test can show that callSetting made the engine build a
		// new one.
		Renderer old = engine.mRender;
		LiveWpHelper.callSetting(activity, second);

		assertEquals(second, LiveFolder.getPath(activity));
		// The wallpaper service takes the component directly here, so no chooser is opened.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.use_wallpaper_succeed), ShadowToast.getTextOfLatestToast());
		// The reload becomes visible only after another frame is idled.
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
				+ "touch_generate_animation.touch_generate_item_hold_millseconds=200\n"
				+ "fixed_position_rotate_animate.enable=true\n"
				+ "fixed_position_rotate_animate.items_define=40, 40, 0.2, 0.8, 90, rot.png\n",
				"normal_background.png", Color.BLUE, "touch_generate_item.png", Color.YELLOW,
				"rot.png", Color.RED));
		WP2DService.CustomEngine engine = startEngine();
		tap(engine, 200, 300);
		frame();
		holder.save("live-frame.png");

		assertEquals(Color.BLUE, holder.pixel(W - 5, 5));
		// (64, 94) is 0.2 of W by 0.2 of H and falls on the red rotating item. (W - 5, 5) is a
		// corner that only the background covers.
		assertEquals(Color.RED, holder.pixel(64, 94));
		// Tapping at (200, 300) leaves the yellow touch item under the finger.
		assertEquals(Color.YELLOW, holder.pixel(200, 300));
		// The touch item fades out over its hold time and is gone after it.
		Thread.sleep(250);
		// The 250 ms slept above is longer than the 200 ms hold in the config, so these frames
		// redraw without the item.
		frames(2);
		assertEquals(Color.BLUE, holder.pixel(200, 300));
	}

	@Test
	public void scrollingLayerMovesOneStepPerTapOrFling() throws Exception {
		String dir = LivePackages.write(tmp.getRoot(), "scrolllayer_animation.enable=true\n"
				+ "scrolllayer_animation.use_last_layout_count=1\n"
				+ "scrolllayer_animation.layer0_scroll_speed=16\n"
				+ "scrolllayer_animation.src_rect=32, 16\n"
				+ "scrolllayer_animation.scroll_animation_during=100\n");
		// 64 px wide, red left half and green right half; the 32 px window starts centred.
		Bitmap layer = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
		layer.eraseColor(Color.RED);
		Canvas right = new Canvas(layer);
		right.clipRect(32, 0, 64, 16);
		right.drawColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(dir + "layer0.png");
		layer.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		LiveFolder.setPath(RuntimeEnvironment.getApplication(), dir);
		WP2DService.CustomEngine engine = startEngine();
		// The 32 px window starts at source x 16 on the 64 px layer and is stretched to W. W/4
		// (80) therefore maps to source x 16 + 8 = 24, which is red. 3W/4 (240) maps to 16 + 24 =
		// 40, which is green.
		assertEquals(Color.RED, holder.pixel(W / 4, H / 2));
		assertEquals(Color.GREEN, holder.pixel(W * 3 / 4, H / 2));

		// With a step of 16 px, one tap moves the window's left edge from 16 to 0, so 3W/4 samples
		// source x 24, which is red. Five frames are idled so the step has finished before
		// sampling.
		tap(engine, 20, 100);
		frames(5);
		assertEquals(Color.RED, holder.pixel(W * 3 / 4, H / 2));

		fling(engine);
		frames(5);
		// Two flings move the window two steps the other way, to a left edge of 32. W/4 then
		// samples source x 32 + 8 = 40, which is green.
		fling(engine);
		frames(5);
		assertEquals(Color.GREEN, holder.pixel(W / 4, H / 2));
	}

	@Test
	public void freeFallItemsFallAndTurnToFadingSpotsWhenTapped() throws Exception {
		LiveFolder.setPath(RuntimeEnvironment.getApplication(), LivePackages.write(tmp.getRoot(),
				"free_fall_animation.enable=true\n"
				+ "free_fall_animation.free_fall_animation_item_string_define=leaf.png, 100, spot.png, 500\n"
				+ "free_fall_animation.item_clickable=true\n"
				+ "free_fall_animation.user_touch_generate_item=true\n"
				+ "free_fall_animation.generate_peer_counte=1\n"
				+ "free_fall_animation.generate_interval=60000\n"
				+ "free_fall_animation.item_left_wind_acc_max=0\n"
				+ "free_fall_animation.item_right_wind_acc_max=0\n"
				+ "free_fall_animation.init_speed.snow_random_velocity_x_max=0\n"
				+ "free_fall_animation.init_speed.snow_random_velocity_y_max=0\n"
				+ "free_fall_animation.generate_left_percent=0.5\n"
				+ "free_fall_animation.generate_right_percent=0.5\n"
				+ "free_fall_animation.generate_top_percent=0.8\n"
				+ "free_fall_animation.generate_bottom_percent=0.8\n",
				"normal_background.png", Color.BLUE, "leaf.png", Color.GREEN, "spot.png", Color.RED));
		WP2DService.CustomEngine engine = startEngine();
		// The leaf is generated at x 160, half of W, because the left and right percents are both
		// 0.5.
		assertEquals(Color.GREEN, holder.pixel(160, 94));
		// 42 steps of 1/60 s at 5 m/s2 drop the leaf 1.25 m, 125 px; it is at least 25 px tall.
		frames(40);
		// After the drop, the start point shows the background and a point 131 px lower shows the
		// leaf.
		assertEquals(Color.BLUE, holder.pixel(160, 94));
		assertEquals(Color.GREEN, holder.pixel(160, 225));

		// A touch makes a leaf under the finger; the tap that follows turns it into a spot.
		touch(engine, 0, MotionEvent.ACTION_DOWN, 80, 400);
		frame();
		assertEquals(Color.GREEN, holder.pixel(80, 400));
		touch(engine, 50, MotionEvent.ACTION_UP, 80, 400);
		frame();
		// Only the red channel is checked, because the spot may already be partly faded when this
		// frame is drawn.
		assertTrue(Color.red(holder.pixel(80, 400)) > 200);
		// The sleep is longer than the 500 given after spot.png in the item definition, so the
		// spot has gone before the next frames.
		Thread.sleep(600);
		frames(2);
		assertEquals(Color.BLUE, holder.pixel(80, 400));
	}

	@Test
	public void tapsCrossFadeSlidesAndPlayTheLoopItemOnce() throws Exception {
		LiveFolder.setPath(RuntimeEnvironment.getApplication(), LivePackages.write(tmp.getRoot(),
				"slide_animation.enable=true\n"
				+ "slide_animation.slide_items_define=s0.png, 200; s1.png, 200\n"
				+ "loop_translation_animation.enable=true\n"
				+ "loop_translation_animation.loop_translation_define=clicked_action, true, false, 1,"
				+ " 0.0, 0.5, 1.0, 0.0; a.png, 0; 0.2, 0.8, 2.0, 1.0, 600, 0; 0.8, 0.8, 2.0, 1.0, 600, 0\n",
				"s0.png", Color.GREEN, "s1.png", Color.CYAN, "a.png", Color.YELLOW));
		WP2DService.CustomEngine engine = startEngine();
		// The bottom-right corner shows the first slide, which is green. (64, 94), at 0.2 W by 0.2
		// H, is the loop item's resting point.
		assertEquals(Color.GREEN, holder.pixel(W - 5, H - 5));
		assertEquals(Color.YELLOW, holder.pixel(64, 94));

		// Above the item's click rect (the lower half) only the slide reacts.
		tap(engine, 10, 100);
		frame();
		// Sleeping longer than the 200 given for s0.png lets the cross-fade finish on s1, which is
		// cyan.
		Thread.sleep(250);
		frames(2);
		assertEquals(Color.CYAN, holder.pixel(W - 5, H - 5));
		assertEquals(Color.YELLOW, holder.pixel(64, 94));

		tap(engine, 10, 400);
		frame();
		// After a tap in the lower half, 150 ms into the item's single run it has left its start
		// point.
		Thread.sleep(150);
		frame();
		assertNotEquals(Color.YELLOW, holder.pixel(64, 94));
		Thread.sleep(500);
		frame();
		// After 500 ms more the item is at 256, which is 0.8 of W.
		assertEquals(Color.YELLOW, holder.pixel(256, 94));
		// One frame later the single play has ended and the item is back at its start point.
		frame();
		assertEquals(Color.YELLOW, holder.pixel(64, 94));
		assertEquals(Color.GREEN, holder.pixel(256, 94));
	}

	@Test
	public void shineTwinklesInItsBandAndClickableAreasShowTheirDebugRects() throws Exception {
		LiveFolder.setPath(RuntimeEnvironment.getApplication(), LivePackages.write(tmp.getRoot(),
				"shine_animation.enable=true\n"
				+ "shine_animation.define=star.png, 20, 20, 1, 1, 3, 0.0, 0.9, 0.05, 0.4\n"
				+ "detect_clickable_area.enable=true\n"
				+ "detect_clickable_area.debug=true\n"
				+ "detect_clickable_area.define=0.0, 1.0, 0.5, 0.5\n",
				"normal_background.png", Color.BLUE, "star.png", Color.WHITE));
		startEngine();
		// Twenty frames give the shine time to light some stars.
		frames(20);
		int lit = 0;
		// Counts the pixels that are not background, scanning only the lower half of the frame.
		for (int y = H / 2; y < H; y++)
			for (int x = 0; x < W; x++)
				if (holder.pixel(x, y) != Color.BLUE)
					lit++;
		assertTrue(lit > 0);
		// The top-right corner stays plain background, while (10, 10) lies in the debug-drawn
		// clickable area and has a raised red channel.
		assertEquals(Color.BLUE, holder.pixel(W - 10, 10));
		assertTrue(Color.red(holder.pixel(10, 10)) > 100);
	}
}
