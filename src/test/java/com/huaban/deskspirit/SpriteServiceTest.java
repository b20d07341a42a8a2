/*
 * Runs SpriteService under Robolectric with a home activity registered and on top, then watches
 * the window manager's views to see the sprite and its guide come and go. The service's timer
 * ticks in real time and posts window changes to the main looper, so waitShown sleeps and idles
 * that looper until the sprite window appears or goes. Tests drive it through the start intent's
 * show flag, the task on top, screen broadcasts, touches and SpriteHelper's stored settings.
 * tearDown destroys any service a test left running.
 */
package com.huaban.deskspirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.huaban.bizhi.helper.SpriteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The desk sprite as Android runs it: SpriteService started with the home screen in front, its timer
 * adding the sprite window, the Spriter player animating the shipped SCML.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteServiceTest {

	/**
	 * A home activity that exists only in the shadow package manager; setUp makes it the launcher
	 * and the top task.
	 */
	private static final ComponentName HOME = new ComponentName("com.example.home", "com.example.home.Home");

	private Application app;
	private ServiceController<SpriteService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The activity plus a MAIN, HOME and DEFAULT filter let it resolve as home, which
		// Util.isHome confirms below.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(HOME);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(HOME, filter);
		// Home is on top before any test starts the service.
		foreground(HOME);
		assertTrue(Util.isHome(app));
	}

	@After
	public void tearDown() {
		// Tests that destroy the service themselves set it to null, so it is not destroyed twice.
		if (null != service) {
			service.destroy();
		}
	}

	private void foreground(ComponentName top) {
		// Replaces the whole task list with one task whose top activity is the given component.
		final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void start(boolean canShow) {
		// KEY_SHOW carries the can-show flag; startCommand(0, 1) delivers it with start id 1.
		service = Robolectric.buildService(SpriteService.class, new Intent().putExtra(SpriteHelper.KEY_SHOW, canShow))
				.create().startCommand(0, 1);
	}

	private List<View> windows() {
		// Every view added to the window manager; the sprite and the guide are separate windows.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private SpriterView sprite() {
		for (View v : windows()) {
			if (v instanceof SpriterView) {
				return (SpriterView) v;
			}
		}
		return null;
	}

	/** Lets the service's timer tick (once a second) and the main looper run, until the sprite is shown or not. */
	private void waitShown(boolean shown) throws InterruptedException {
		// Up to 60 rounds of a 50 ms sleep and a looper idle, about 3 s, spanning a few timer
		// ticks.
		for (int i = 0; i < 60 && (null != sprite()) != shown; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(shown, null != sprite());
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now; x and y are in the view's own coordinates.
		final long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Draws the sprite view as its window shows it. */
	private static Bitmap draw(SpriterView view) {
		// Measured and laid out at exactly the sprite's own size, since a view that is never laid
		// out draws nothing.
		final int w = view.getSpriteWidth(), h = view.getSpriteHeight();
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void showsOnHomeAnimatesAndHidesOffHome() throws Exception {
		SpriteHelper.setGuideShowed(app, true);
		start(true);
		waitShown(true);
		assertEquals(1, windows().size());
		// The player runs every 25 ms: the shipped SCML's keys at 0 and 500 ms give two poses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		// 25 ms is one player step, so this capture shows the pose at 0; 475 ms more reach the key
		// at 500 ms.
		final Bitmap first = draw(sprite());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(475));
		final Bitmap second = draw(sprite());
		// 150 px wide at xxhdpi, and the pixel at 75, 100 must be drawn, so the sprite is not
		// empty.
		assertEquals(150, first.getWidth());
		assertTrue(Color.alpha(first.getPixel(75, 100)) > 0);
		assertFalse(first.sameAs(second));
		// Both poses side by side on a light green ground, written to target/sprite.png to be
		// looked at by eye.
		final Bitmap strip = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(strip);
		canvas.drawColor(Color.rgb(200, 230, 200));
		canvas.drawBitmap(first, 0, 0, null);
		canvas.drawBitmap(second, 150, 0, null);
		final FileOutputStream out = new FileOutputStream(new File("target", "sprite.png"));
		strip.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// Another app in front: the sprite goes; home again: it comes back.
		foreground(new ComponentName(app, SpriteService.class));
		waitShown(false);
		foreground(HOME);
		waitShown(true);
		// Screen off hides it too.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitShown(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitShown(true);
	}

	@Test
	public void dragTucksAtEdgeAndTapOpensApp() throws Exception {
		SpriteHelper.setGuideShowed(app, true);
		start(true);
		waitShown(true);
		final SpriterView view = sprite();
		// The window's layout params are read live, so the asserts below see the drag's effect.
		final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
		final int y = params.y;
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, MotionEvent.ACTION_MOVE, 20, 200);
		// After a 10 px move right, x is 15; the 190 px move down changes y.
		assertEquals(15, params.x);
		assertTrue(params.y != y);
		// Released at the last move's point, near the left edge.
		touch(view, MotionEvent.ACTION_UP, 20, 200);
		// Released near the left edge: a third of the sprite hangs off screen.
		assertEquals(-view.getSpriteWidth() / 3, params.x);
		// A drag is not a tap, so nothing is launched.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		// A 2 px move between down and up counts as a tap, which opens the app with _from_ set to
		// sprite.
		touch(view, MotionEvent.ACTION_UP, 12, 12);
		final Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals("sprite", launch.getStringExtra("_from_"));
		assertEquals(app.getPackageName(), launch.getComponent().getPackageName());
	}

	@Test
	public void guideShowsOnFirstRunAndGoesWithOneTouch() throws Exception {
		// The guide flag is left unset, so this first run shows the guide as a second window.
		start(true);
		waitShown(true);
		ImageView guide = null;
		for (View v : windows()) {
			// The guide is the ImageView among the windows; if there were several, the last would
			// be kept.
			if (v instanceof ImageView) {
				guide = (ImageView) v;
			}
		}
		assertNotNull(guide);
		// A single ACTION_DOWN removes the guide window and records the guide as shown.
		touch(guide, MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(1, windows().size());
		assertTrue(SpriteHelper.getGuideShowed(app));
	}

	@Test
	public void destroyedItLeavesNeitherTheSpriteNorTheGuide() throws Exception {
		start(true);
		waitShown(true);
		// Sprite and guide make two windows before the destroy; none may remain after it.
		assertEquals(2, windows().size());
		service.destroy();
		service = null;
		assertTrue(windows().isEmpty());
	}

	@Test
	public void aStickyRestartBringsNoIntentAndADestroyDropsTheWindowItsTimerPosted() throws Exception {
		SpriteHelper.setGuideShowed(app, true);
		// Created but not started through the controller, so onStartCommand can be called with a
		// null intent.
		service = Robolectric.buildService(SpriteService.class).create();
		// the system restarts a killed sticky service with no intent
		service.get().onStartCommand(null, 0, 1);
		// the timer's first tick posts the sprite's window; the service stops before it is added
		for (int i = 0; i < 40 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		// The loop waits up to 40 × 50 ms for the timer to post to the main looper without running
		// the post, so the add is still queued here.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		service.destroy();
		service = null;
		// Idling after the destroy runs the queued add, and still no window may remain.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void settingsSwitchHidesAndShows() throws Exception {
		SpriteHelper.setGuideShowed(app, true);
		start(true);
		waitShown(true);
		// setCanShow starts the service again with an intent; the test takes that intent from the
		// shadow and delivers it as the system would.
		SpriteHelper.setCanShow(app, false);
		assertFalse(SpriteHelper.getCanShow(app));
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		waitShown(false);
		SpriteHelper.setCanShow(app, true);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		waitShown(true);
	}
}
