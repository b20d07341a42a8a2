/*
 * Shares one Android Bitmap among several holders, such as the memory cache, drawables and load
 * callbacks, each of which owns one count. The count is atomic, so holders on different threads
 * may retain and release, and the pixels are recycled at the moment the count reaches zero.
 */
package org.brasatra.android.bitmap;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A reference counted bitmap. It starts with one reference, held by whoever created it; retain()
 * adds one, release() drops one, and the last release recycles the bitmap, after which it must not
 * be used.
 */
public class CompositeBitmap {

	private static final Logger LOG = LoggerFactory.getLogger(CompositeBitmap.class);

	/**
	 * Decodes the stream with the given config; null when the data is no image. The last argument
	 * is not used.
	 */
	public static CompositeBitmap decodeFrom(final InputStream is, final Bitmap.Config config,
			final Object options) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = config;
		// Returns null when BitmapFactory cannot decode the data; callers close the stream
		// themselves.
		final Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
		return null != bitmap ? new CompositeBitmap(bitmap) : null;
	}

	/**
	 * Takes over the bitmap: it is recycled with the last release.
	 */
	public CompositeBitmap(final Bitmap bitmap) {
		this._bitmap = bitmap;
	}

	public int getWidth() {
		return this._bitmap.getWidth();
	}

	public int getHeight() {
		return this._bitmap.getHeight();
	}

	public void draw(final Canvas canvas, final int x, final int y, final Paint paint) {
		canvas.drawBitmap(this._bitmap, x, y, paint);
	}

	public void retain() {
		this._refs.incrementAndGet();
	}

	public void release() {
		final int refs = this._refs.decrementAndGet();
		// Only the release that takes the count from 1 to 0 recycles; any extra release after that
		// just logs.
		if (0 == refs) {
			this._bitmap.recycle();
		} else if (refs < 0) {
			LOG.warn("bitmap({}) released more often than retained", this);
		}
	}

	/**
	 * The bytes the pixels take, counted against the cache's budget; for example, 400 row bytes
	 * times 50 rows is 20000.
	 */
	int sizeInBytes() {
		return this._bitmap.getRowBytes() * this._bitmap.getHeight();
	}

	private final Bitmap _bitmap;
	private final AtomicInteger _refs = new AtomicInteger(1);

	/** The disk cache file holding this bitmap's bytes, set by the agent that cached it. */
	volatile String _persistFilename;
}
