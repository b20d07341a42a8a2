/*
 * Drives the app under Robolectric. start builds an activity through its full setup, and follow
 * starts whatever activity another one last asked for. idle advances real time and the paused main
 * looper together, so results from the app's background threads reach the main thread. texts and
 * savePng read back what a window shows, holdIo stalls the IO loop so a test can act while work
 * waits, and expectExit traps a process exit.
 */
package com.huaban.bizhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.brasatra.idiom.ExectionLoop;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts activities as Android would, lets the app's own threads and the main looper
 * run together, and reads what a screen shows.
 */
public final class AppRunner {

	private AppRunner() {
	}

	/** Runs the main looper alongside the IO threads for about ms milliseconds of both clocks. */
	public static void idle(long ms) {
		// idle works in steps of 50 ms, so ms is rounded up to a multiple of 50. idle(120) takes
		// three steps, 150 ms on each clock, and an ms of 0 or less does nothing.
		for (long t = 0; t < ms; t += 50) {
			try {
				// The real sleep gives background threads time to post their work. idleFor then
				// runs the main-thread tasks that fall due within the next 50 ms of looper time.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Holds the app's IO thread, where every request starts and is answered, until the latch is counted down. */
	public static CountDownLatch holdIo() {
		final CountDownLatch latch = new CountDownLatch(1);
		((ExectionLoop) ((RoseApplication) RuntimeEnvironment.getApplication()).getObj("io_loop")).submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The wait ends after 10 seconds even if nobody counts down, so a test that
					// never releases the latch still lets the loop go on.
					latch.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		return latch;
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the given one asked for last, or returns null. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws ClassNotFoundException {
		final Intent next = shadowOf(from).getNextStartedActivity();
		if (null == next) {
			return null;
		}
		return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** The texts of the visible text views under v, in layout order. */
	public static List<String> texts(View v) {
		final List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// An invisible or gone view hides its whole subtree, so nothing under it is collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Runs the action, which must end the process with status 0; the exit is stopped and checked. */
	public static void expectExit(Runnable action) {
		final SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(final Permission perm) {
			}

			@Override
			public void checkExit(final int status) {
				// The exit status becomes the exception message, which the catch below compares
				// with exit 0.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// AssertionError is not a SecurityException, so reaching this line fails the test.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			if (!"exit 0".equals(e.getMessage())) {
				throw new AssertionError(e.getMessage());
			}
		} finally {
			System.setSecurityManager(before);
		}
	}

	/** Draws the activity's window into target/NAME.png. */
	public static File savePng(Activity activity, String name) throws Exception {
		final View root = activity.getWindow().getDecorView().getRootView();
		// Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out becomes
		// a 1x1 image.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target", name + ".png");
		final FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
