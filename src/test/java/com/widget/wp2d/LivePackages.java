/*
 * Lays out a live-wallpaper package on disk and captures rendered frames for tests. write creates
 * the config file and solid PNG assets in a folder. frame advances Robolectric's main looper past
 * one render delay. FrameHolder gives every lockCanvas call a Canvas on one shared W x H bitmap.
 * Callers write a package, point the app at it, start an engine or view on a FrameHolder, then
 * call frame before reading pixels.
 */
package com.widget.wp2d;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.widget.wp2d.base.Renderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

/**
 * Writes live-wallpaper package folders for tests, and a surface holder whose canvas draws into a
 * bitmap, so that a test can drive an engine or a view and read its frames.
 */
public class LivePackages {

	/**
	 * Frame size in pixels. FrameHolder's bitmap and getSurfaceFrame both use it, and tests derive
	 * their probe points from it.
	 */
	public static final int W = 320;
	public static final int H = 470;

	/** Lets the renderer draw one frame on the main looper. */
	public static void frame() {
		// Idling one millisecond past FRAME_DELAY makes a callback posted with exactly that delay
		// due, so it runs within this call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Renderer.FRAME_DELAY + 1));
	}

	/** Writes properties.config and one solid square PNG per name/colour pair; returns "dir/". */
	public static String write(File dir, String config, Object... namesAndColours) throws IOException {
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "properties.config"));
		w.write(config);
		w.close();
		// The arguments come in pairs of a file name and an Integer ARGB colour. An odd count
		// throws ArrayIndexOutOfBoundsException on the last name, and a colour that is not an
		// Integer fails its cast.
		for (int i = 0; i < namesAndColours.length; i += 2) {
			Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			b.eraseColor((Integer) namesAndColours[i + 1]);
			FileOutputStream out = new FileOutputStream(new File(dir, (String) namesAndColours[i]));
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		// The trailing separator lets callers append file names directly, as the scroll-layer test
		// does with dir + "layer0.png".
		return dir.getAbsolutePath() + File.separator;
	}

	public static class FrameHolder implements SurfaceHolder {
		public final Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

		public int pixel(int x, int y) {
			return frame.getPixel(x, y);
		}

		/**
		 * Writes the current frame under target/ so it can be inspected by eye.
		 */
		public void save(String name) throws IOException {
			new File("target").mkdirs();
			FileOutputStream out = new FileOutputStream(new File("target", name));
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}

		/**
		 * Every lock draws onto the same bitmap, so a frame's pixels stay until the next frame
		 * draws over them. The dirty rect is ignored and posting does nothing.
		 */
		@Override public Canvas lockCanvas() { return new Canvas(frame); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, W, H); }
		@Override public Surface getSurface() { return null; }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}
}
