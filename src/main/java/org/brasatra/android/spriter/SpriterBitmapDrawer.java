/*
 * Draws each Spriter object through an attached canvas. attachCanvas stores the canvas and saves
 * its state, draw wraps each object's transform in its own save and restore, and detachCanvas
 * restores to the count attachCanvas returned and drops the canvas. draw must only be called
 * between attachCanvas and detachCanvas, because _canvas is null outside that window.
 */
package org.brasatra.android.spriter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brashmonkey.spriter.Drawer;
import com.brashmonkey.spriter.Loader;
import com.brashmonkey.spriter.Timeline;

/**
 * Draws a Spriter player's objects as bitmaps on an Android canvas. Spriter's y axis points up and
 * its angles turn counter-clockwise, so both are flipped for the canvas; the canvas origin is the
 * entity's origin.
 */
public class SpriterBitmapDrawer extends Drawer<Bitmap> {

	/**
	 * Bitmap filtering smooths bitmaps that are scaled or rotated; one Paint is reused for every
	 * object, and its alpha is set again before each draw.
	 */
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Canvas _canvas;

	public SpriterBitmapDrawer(Loader<Bitmap> loader) {
		super(loader);
	}

	/**
	 * Draws on canvas from now on; returns the save count that detachCanvas restores.
	 */
	public int attachCanvas(Canvas canvas) {
		_canvas = canvas;
		return canvas.save();
	}

	public void detachCanvas(int saveCount) {
		_canvas.restoreToCount(saveCount);
		_canvas = null;
	}

	@Override
	public void draw(Timeline.Key.Object object) {
		final Bitmap bitmap = loader.get(object.ref);
		// A file that failed to load is skipped.
		if (null == bitmap) {
			return;
		}
		final int saveCount = _canvas.save();
		// Canvas transforms act on drawn points in reverse order: a point is scaled first, then
		// rotated, then moved to (x, -y).
		_canvas.translate(object.x, -object.y);
		_canvas.rotate(-object.angle);
		_canvas.scale(object.scaleX, object.scaleY);
		// Spriter alpha runs from 0 to 1 and Paint alpha from 0 to 255; for example, 0.5 gives 127
		// because the cast truncates.
		_paint.setAlpha((int) (object.alpha * 255));
		// Pivots are fractions of the bitmap size, with pivotY measured from the bottom because
		// Spriter's y axis points up. For example, pivot (0.5, 0) on a 100x40 bitmap draws at
		// (-50, -40), so the bitmap's bottom centre lands on the object's position.
		_canvas.drawBitmap(bitmap, -object.pivotX * bitmap.getWidth(), -(1 - object.pivotY) * bitmap.getHeight(), _paint);
		_canvas.restoreToCount(saveCount);
	}
}
