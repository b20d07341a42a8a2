/*
 * Lets a view draw a shared CompositeBitmap as a Drawable. draw and release share the drawable's
 * lock, so a release from another thread cannot drop the bitmap in the middle of a draw.
 */
package org.brasatra.android.bitmap;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a CompositeBitmap stretched over its bounds. It holds a reference of its own on the bitmap
 * from construction until release(), which SmartImageView.replaceDrawable calls when the drawable
 * is replaced.
 */
public class CompositeBitmapDrawable extends Drawable {

	public CompositeBitmapDrawable(final Resources res, final CompositeBitmap bitmap) {
		bitmap.retain();
		this._bitmap = bitmap;
		this._width = bitmap.getWidth();
		// The sizes are copied, so the intrinsic size stays valid after release.
		this._height = bitmap.getHeight();
	}

	/**
	 * Drops the drawable's reference; nothing is drawn afterwards.
	 */
	public synchronized void release() {
		if (null != this._bitmap) {
			this._bitmap.release();
			this._bitmap = null;
		}
	}

	@Override
	public synchronized void draw(final Canvas canvas) {
		if (null == this._bitmap) {
			return;
		}
		final Rect bounds = getBounds();
		final int saved = canvas.save();
		canvas.translate(bounds.left, bounds.top);
		// Scales so the bitmap fills its bounds exactly, without keeping the aspect ratio; for
		// example, a 200x100 bitmap in 400x100 bounds is scaled 2 by 1.
		canvas.scale((float) bounds.width() / this._bitmap.getWidth(),
				(float) bounds.height() / this._bitmap.getHeight());
		this._bitmap.draw(canvas, 0, 0, this._paint);
		// Restores the canvas so the translate and scale do not carry over into later drawing.
		canvas.restoreToCount(saved);
	}

	@Override
	public int getIntrinsicWidth() {
		return this._width;
	}

	@Override
	public int getIntrinsicHeight() {
		return this._height;
	}

	@Override
	public void setAlpha(final int alpha) {
		this._paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		this._paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Always reported as translucent, whatever the bitmap's pixels are.
		return PixelFormat.TRANSLUCENT;
	}

	private CompositeBitmap _bitmap;
	private final int _width;
	private final int _height;
	/**
	 * Filtering smooths the bitmap when it is scaled.
	 */
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
}
