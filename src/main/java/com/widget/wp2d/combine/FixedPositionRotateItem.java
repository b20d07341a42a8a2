/*
 * Draws one bitmap spinning at a constant angular speed around a point placed as percentages of
 * the Combine's size. draw advances the angle by the time elapsed since the previous draw, so the
 * spin rate does not depend on frame rate. It then builds the matrix through
 * BitmapUtil.calcMatrixWithBitmapLoc with the target width and height.
 */
package com.widget.wp2d.combine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.widget.wp2d.base.BitmapUtil;

public class FixedPositionRotateItem {
	private Combine mCombine;
	private Bitmap mBitmap;
	private float mCurrAngle;
	private float mAngularSpeed;
	private long mLastTimeStamp;
	private Matrix mMatrix;
	private float mDstWidth, mDstHeight;
	final private float perX;
	final private float perY;
	
	public FixedPositionRotateItem(Combine caller, Context context, String bitmapFileName, float bitmapDstWidth, float bitmapDstHeight, float acenter_x, float acenter_y, float init_speed){
		mCombine = caller;
		BitmapFactory.Options option = new BitmapFactory.Options();
		// inScaled false keeps the image at the pixel size stored in the file instead of scaling
		// it for screen density.
		option.inScaled = false;
		mBitmap = mCombine.loadBitmap2(context, bitmapFileName,option);
		mAngularSpeed = init_speed;// in angle DEGREE per SECOND
		mCurrAngle = 0f;
		mDstWidth = bitmapDstWidth;
		mDstHeight = bitmapDstHeight;
		perX = acenter_x;
		perY = acenter_y;
		mMatrix = new Matrix();
		// The clock starts at construction, so the first draw rotates by the time elapsed since
		// creation.
		mLastTimeStamp = System.currentTimeMillis();
	}

	public void draw(Canvas canvas){
		mMatrix.reset();
		final long curr = System.currentTimeMillis();
		// Example: at 90 degrees per second, a 40 ms gap adds 90 * 40 / 1000 = 3.6 degrees.
		final float deltaAngle = mAngularSpeed * (curr - mLastTimeStamp) / 1000f;
		mCurrAngle += deltaAngle;
		// Keeps the angle within -360 to 360 degrees, exclusive; with a negative speed the angle
		// stays negative, since Java's % keeps the sign.
		mCurrAngle %= 360f; 
		BitmapUtil.calcMatrixWithBitmapLoc(mMatrix, mBitmap, mCurrAngle, false, -1f, mDstWidth, mDstHeight, mCombine.getPixelXPercent(perX), mCombine.getPixelYPercent(perY));
		canvas.drawBitmap(mBitmap, mMatrix, null);
		mLastTimeStamp = curr;
	}
}
