/*
 * Draws up to three bitmap layers, moving them sideways by whole steps to give a parallax scroll.
 * onMessage turns a Fling or Tap message into a one-step move left or right and starts the
 * Scroller, which serves only as a timer. draw then moves each layer by its own per-step pixel
 * amount times the current offset plus the elapsed fraction of the animation. When the animation
 * ends, draw commits the step. The constructor either loads layer0 to layer2 from config or loads
 * one external image and fits it to the screen height.
 */
package com.widget.wp2d.combine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.widget.Scroller;

import com.widget.wp2d.base.MyLog;

public class LayerController {
    private Scroller mScroller;
    private Layer[] mLayers;
    /**
     * mCurrentOffset is a whole step count kept within plus or minus MAX_OFFSET_STEP;
     * mCurrentToward is the -1, 0 or 1 step being animated.
     */
    private int mCurrentOffset = 0;
    private int mCurrentToward = 0;
    private Rect mDrawRect = new Rect();
    /**
     * Size of the visible window into each bitmap, with origin 0,0; draw recentres a copy of it on
     * each layer.
     */
    private Rect mBitmapSrcRect = new Rect(); 

    private class Layer {
        Bitmap mBitmap;
        float step_offset_x;
        float step_offset_y;
        float width;
        float height;
        float center_x;
        float center_y;

        public Layer(Bitmap bitmap, String speed_define) {
            mBitmap = bitmap;
            width = (float)mBitmap.getWidth();
            height = (float)mBitmap.getHeight();
            center_x = width / 2;
            center_y = height / 2;
            // The speed text is "x" or "x,y" in pixels per step; a missing y means no vertical
            // movement.
            String[] strings = speed_define.split(",");
            step_offset_x = Float.parseFloat(Combine.concateString(strings[0]));
            if (strings.length > 1) {
                step_offset_y = Float.parseFloat(Combine.concateString(strings[1]));
            } else {
                step_offset_y = 0;
            }
        }
    }

    public LayerController(Context context, Combine combine) {
        mScroller = new Scroller(context);
        mScroller.forceFinished(true);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        mLayers = new Layer[3];
        if (Combine.SCROLLLAYER_EXTERNAL_DEFINE.value.equalsIgnoreCase("null")) {
            mLayers[0] = new Layer(combine.loadBitmap2( context, "layer0.png", opt), Combine.LAYER0_SCROLL_SPEED.value);
            if (Combine.USE_LAST_LAYOUT_COUNT.value > 1) {
                mLayers[1] = new Layer(combine.loadBitmap2( context, "layer1.png", opt), Combine.LAYER1_SCROLL_SPEED.value);
            }
            if (Combine.USE_LAST_LAYOUT_COUNT.value > 2) {
                mLayers[2] = new Layer(combine.loadBitmap2( context, "layer2.png", opt), Combine.LAYER2_SCROLL_SPEED.value);
            }
            // The window defaults to the full size of layer 0, or is taken from a "width,height"
            // config value.
            if (Combine.LAYER_SRC_RECT.value.equalsIgnoreCase("null")) {
                mBitmapSrcRect.set(0, 0, mLayers[0].mBitmap.getWidth(), 
                                        mLayers[0].mBitmap.getHeight());
            } else {
                String[] strings = Combine.LAYER_SRC_RECT.value.split(",");
                mBitmapSrcRect.set(0, 0, 
                        Integer.parseInt(Combine.concateString(strings[0])),
                        Integer.parseInt(Combine.concateString(strings[1])));
            
            }
        } else  {
            // The external text is "file,xspeed"; since it is already split on commas, strings[1]
            // has no comma left and the layer's y step becomes 0.
            String[] strings = Combine.SCROLLLAYER_EXTERNAL_DEFINE.value.split(",");
            mLayers = new Layer[3];
            mLayers[0] = new Layer(combine.loadBitmap2( context, Combine.concateString(strings[0]), opt), strings[1]);
            Combine.USE_LAST_LAYOUT_COUNT.value = 1;
            float scr_width = context.getResources().getDisplayMetrics().widthPixels;
            float scr_height = context.getResources().getDisplayMetrics().heightPixels;
            // The image is scaled to the screen height: a 2000x1000 image on a 1080x1920 screen
            // gives ratio 1.92 and a scaled width of 3840.
            float ratio = scr_height / mLayers[0].height;
            float currentW = mLayers[0].width * ratio;
            if (currentW <= scr_width) {
                mBitmapSrcRect.set(0, 0, (int)mLayers[0].width, (int)mLayers[0].height);
                // The whole image fits, so there is nothing to scroll; a zero maximum lets
                // onMessage accept only offset 0.
                Combine.MAX_OFFSET_STEP.value = 0;
            } else {
                int srcW = (int)(scr_width / ratio);
                mBitmapSrcRect.set(0, 0, srcW, (int)mLayers[0].height);
                // Continuing the example, srcW is 562, leaving 1438 px of slack; with
                // MAX_OFFSET_STEP 2 each step is capped at 1438 / 4 = 359, so two steps shift 718
                // px and stay within the 719 px on each side.
                int final_offset_step = (int)((mLayers[0].width - srcW) / ((float)(Combine.MAX_OFFSET_STEP.value * 2)));
                mLayers[0].step_offset_x = mLayers[0].step_offset_x > final_offset_step ? final_offset_step : mLayers[0].step_offset_x;
            }
        }
    }

    public void onMessage(Message msg, final Rect screenRect) {
            // Input is dropped while a step is still animating, so steps never overlap.
            if (!mScroller.isFinished()) {
                return;
            }
            String action = (String) msg.obj;
            int windowWidth = screenRect.right;
            int keyLeftToward = -1;
            int keyRightToward = 1;
            int toward = 0;
            if(action.equalsIgnoreCase("Fling")) {
                int fling_offset = msg.arg1;
								
                // A positive fling offset moves toward -1, a negative or zero one toward +1.
                toward = (fling_offset > 0)? keyLeftToward : keyRightToward;
            } else if(action.equalsIgnoreCase("Tap")) {
                int x = msg.arg1;
                if (x < windowWidth / 2) {
                    MyLog.e("cloud MSG_CLICK left");
                    toward = keyLeftToward;
                } else {
                    MyLog.e("cloud MSG_CLICK right");
                    toward = keyRightToward;
                }
            } else {
                return;
            }

            // A step is accepted only if it keeps the offset within the allowed range; otherwise
            // the message has no effect.
            if (mCurrentOffset + toward >= -Combine.MAX_OFFSET_STEP.value && 
                mCurrentOffset + toward <= Combine.MAX_OFFSET_STEP.value) {
                mCurrentToward = toward;
                // The scroll distance is never read; draw uses only timePassed against the
                // duration.
                mScroller.startScroll(0, 0, 317, 317, Combine.SCROLL_ANIMATION_DURING.value); 
            }
    }

    public void draw(Canvas canvas, final Rect screenRect ) {
        for (int i = 0; i < Combine.USE_LAST_LAYOUT_COUNT.value; i++) {
            mDrawRect.set(mBitmapSrcRect);
            // Centres the window on the bitmap: for width 2000 and window 562 the left edge is
            // 1000 - 281 = 719.
            mDrawRect.offset((int)(mLayers[i].center_x - mBitmapSrcRect.right / 2),
                            (int)(mLayers[i].center_y - mBitmapSrcRect.bottom / 2));

            float offset_percent = (float)mCurrentOffset;
            if (!mScroller.isFinished()) {
                // Adds the elapsed share of the step: offset 1 moving -1 halfway through gives
                // 0.5, which with a 300 px step shifts 150 px.
                offset_percent += (1.0f * mCurrentToward * mScroller.timePassed()) / Combine.SCROLL_ANIMATION_DURING.value;
                mScroller.computeScrollOffset();
                // The first layer to see the animation end commits the step, and later layers in
                // the same call use the new offset.
                if (mScroller.isFinished()) {
                    mCurrentOffset += mCurrentToward;
                    mCurrentToward = 0;
                }
            } 

            int offset_x = (int) (mLayers[i].step_offset_x * offset_percent);
            int offset_y = (int) (mLayers[i].step_offset_y * offset_percent);
            mDrawRect.offset(offset_x, offset_y);
            // The window's contents are stretched onto the whole screen rectangle.
            canvas.drawBitmap(mLayers[i].mBitmap, mDrawRect, screenRect, null);
        }    
    }
}
