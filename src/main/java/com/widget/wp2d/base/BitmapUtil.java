/*
 * Fills a caller-owned Matrix in place, so one Matrix can be reused across calls.
 */
package com.widget.wp2d.base;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {

	/**
	 * Resets the matrix, then sizes the bitmap (by scale when useScale, else to dstWidth x
	 * dstHeight), rotates it by angle degrees about its centre and puts that centre at
	 * (centerX, centerY).
	 */
	public static void calcMatrixWithBitmapLoc(Matrix matrix, Bitmap bitmap, float angle,
			boolean useScale, float scale, float dstWidth, float dstHeight,
			float centerX, float centerY) {
		final float width = bitmap.getWidth();
		final float height = bitmap.getHeight();
		matrix.reset();
		// Centring on the origin first makes the scale and rotation act about the bitmap's middle.
		// For example, a 100x50 bitmap with scale 2 and angle 90 ends up 100 wide and 200 tall
		// around (centerX, centerY).
		matrix.postTranslate(-width / 2, -height / 2);
		if (useScale) {
			matrix.postScale(scale, scale);
		} else {
			matrix.postScale(dstWidth / width, dstHeight / height);
		}
		matrix.postRotate(angle);
		matrix.postTranslate(centerX, centerY);
	}
}
