/*
 * Draws a short-lived sprite at a touch point that fades out linearly over
 * TOUCH_GENERATE_ITEM_HOLD_MILLSECONDS. The constructor fixes its rotation, a random size and its
 * creation time; the owner calls draw each frame and removes the item once shouldDeleted reports
 * that it has faded.
 */
package com.widget.wp2d.combine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.widget.wp2d.base.BitmapUtil;

import java.util.Random;

/**
 *
 * TouchGenerateItem will bright at some specific point when user touches the screen and lead to generate a touch event,
 * it will disappear automatically there.
 */

public class TouchGenerateItem {
    /**
     * Shared by all instances and created by the first constructor call, seeded with the current
     * time.
     */
    private static Random mRandom;

    private Bitmap mBitmap;
    private float mWidth;
    private float mHeight;
    private float mAngular;
    private int posX;
    private int posY;
    private float mAlpha;
    private Matrix mMatrix;
    private Paint mPaint;

    private long mGenerateTime;

    public TouchGenerateItem (Bitmap bitmap, boolean givenAngular, int initAngular, int x, int y) {
        if (mRandom == null) {
            mRandom = new Random(System.currentTimeMillis());
        }

        mBitmap = bitmap;
        if (givenAngular) {
            mAngular = initAngular;
        } else {
            // Random rotation in [0, TOUCH_GENERATE_ITEM_ANGULAR_MAX).
            mAngular = mRandom.nextFloat() * Combine.TOUCH_GENERATE_ITEM_ANGULAR_MAX.value;
        }
        posX = x;
        posY = y;

        mAlpha = 1.0f;

        mMatrix = new Matrix();

        // width and height are the configured item size scaled by a random factor
        float factor = mRandom.nextFloat() * (Combine.TOUCH_GENERATE_ITEM_SCALE_FACTOR_MAX.value - Combine.TOUCH_GENERATE_ITEM_SCALE_FACTOR_MIN.value)
                + Combine.TOUCH_GENERATE_ITEM_SCALE_FACTOR_MIN.value;
        // With scale limits 0.5 and 1.5 and a random 0.3 the factor is 0.8, so an item width of
        // 100 becomes 80; width and height share the factor, keeping their ratio.
        mWidth = Combine.TOUCH_GENERATE_ITEM_WIDTH.value * factor;
        mHeight = Combine.TOUCH_GENERATE_ITEM_HEIGHT.value * factor;

        mPaint = new Paint();

        // Fading is timed from this moment.
        mGenerateTime = System.currentTimeMillis();
    }

    public void draw (Canvas canvas) {
        long curr = System.currentTimeMillis();
        // Past the hold time alpha is forced to 0, which is what shouldDeleted checks, and nothing
        // is drawn.
        if (curr-mGenerateTime > Combine.TOUCH_GENERATE_ITEM_HOLD_MILLSECONDS.value) {
            mAlpha = 0.0f;
        } else {
            BitmapUtil.calcMatrixWithBitmapLoc(mMatrix, mBitmap, mAngular, false, -1, mWidth, mHeight, posX, posY);

            mPaint.setAlpha((int) (mAlpha*255));
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);

            // Alpha for the next frame is computed after drawing, so each frame uses the previous
            // value: the first draw is at 1, and a draw 250 ms into a 1000 ms hold sets 0.75 for
            // the next one.
            mAlpha = 1 - (curr-mGenerateTime) * 1.0f / Combine.TOUCH_GENERATE_ITEM_HOLD_MILLSECONDS.value;
        }
    }

    public boolean shouldDeleted () {
        // Exact 0 comes from the expiry branch of draw, or from the fade formula when elapsed time
        // equals the hold time.
        if (mAlpha == 0.0f) {
            return true;
        } else {
            return false;
        }
    }
}
