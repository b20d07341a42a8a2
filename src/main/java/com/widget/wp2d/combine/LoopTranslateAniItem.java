/*
 * Moves a bitmap along a looping chain of keyframes while cross-fading through a separate list of
 * bitmaps, and can hold the whole animation back until a tap lands in configured areas. The
 * constructor parses a ';'-separated definition into an optional ClickAction, the bitmap list and
 * the keyframes. draw is called each frame and moves two independent cursors, one over keyframe
 * segments and one over bitmaps, each timed from its own stored timestamp. tapAt passes touches to
 * the ClickAction, which resets both timestamps and lets draw run for a set number of keyframe
 * loops before the item is frozen or hidden again.
 */
package com.widget.wp2d.combine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.widget.wp2d.base.BitmapUtil;

import java.util.Arrays;

/**
 *
 * LoopTranslateAniItem is to switch front and end automatically, maybe contain clickAction which can be defined in res file.
 *
 *
 */
public class LoopTranslateAniItem {
    /**
     * Bitmaps shown in turn; draw treats the entry at mLoopAlphaAniOffset as the current bitmap
     * and the following entry as its fade target.
     */
    private AlphaChangeAniDefine[] mAlphaChangeAniDefines;

    private Paint mPaint;
    private Matrix mMatrix;
    /**
     * Keyframes; each draw interpolates from entry mCurrentStepOffset to the next one, so at least
     * two entries are needed.
     */
    private AniDefine mAniFrameDefines[];
    /**
     * Start keyframe of the running segment; wrapping in draw keeps it at or below length-2 so
     * offset+1 is a valid index.
     */
    private int mCurrentStepOffset;
    /**
     * Time the running segment began; segment progress is measured from it, and testContain resets
     * it so a tap starts the segment at zero progress.
     */
    private long mLastStepTimestamp;

    private int mLoopAlphaAniOffset;
    /**
     * Time the current cross-fade began; also reset by testContain.
     */
    private long mLoopAlphaLastDrawTimeStamp;

    /**
     * Null when the definition has no leading clicked_action segment, in which case the item
     * animates without waiting for taps.
     */
    private ClickAction mClickAction;
    /**
     * Supplies bitmap loading and percentage-to-pixel conversion; it must be assigned before any
     * inner class is built, because they read it.
     */
    private Combine mCombine;

    /**
     * One bitmap of the cross-fade list with its fade time in milliseconds: 0 holds it at full
     * alpha and never advances, a positive time cross-fades into the next bitmap, and a negative
     * time switches to it after the absolute time without fading.
     */
    private class AlphaChangeAniDefine {
        private Bitmap mBitmap;
        private long   mAniTime;

        AlphaChangeAniDefine (Context context, String adefine, String atimedefine) {
            BitmapFactory.Options op = new BitmapFactory.Options();
            // inScaled false loads the bitmap at its stored pixel size instead of scaling it for
            // screen density.
            op.inScaled = false;
            mBitmap = mCombine.loadBitmap2(context,Combine.concateString(adefine),op);
            mAniTime = 0;
            // Without a time the entry keeps 0, so the cross-fade stops on this bitmap.
            if (atimedefine != null) {
                mAniTime = Long.parseLong(Combine.concateString(atimedefine));
            }
        }
    }

    /**
     * One keyframe: x and y percentages converted through mCombine, a scale factor or fit mode, an
     * alpha multiplier, the duration of the segment that starts here, and an optional rotation.
     */
    private class AniDefine {
        private float thePerX;
        private float thePerY;
        // -1 : should calculate to fit width
        // -2 : should calculate to fit height
        private float theScaleFac;
        private float theAlpha;
        private float theAngular;
        private long  theInterval;

        public AniDefine (String adefine) {
            // Fields are positional; fewer than five throws ArrayIndexOutOfBoundsException, and a
            // missing sixth field leaves the rotation at 0.
            String[] defines = adefine.split(",");
            thePerX = Float.parseFloat(Combine.concateString(defines[0]));
            thePerY = Float.parseFloat(Combine.concateString(defines[1]));
            theScaleFac = Float.parseFloat(Combine.concateString(defines[2]));
            theAlpha = Float.parseFloat(Combine.concateString(defines[3]));
            theInterval = Long.parseLong(Combine.concateString(defines[4]));
            theAngular = defines.length >= 6 ? Float.parseFloat(Combine.concateString(defines[5])) : 0;
        }
    }

    // we only give very simple logic here: the rect can't be overlay within two or more.
    private class ClickAction {
        /**
         * Number of tap rectangles; each takes four consecutive entries of theRectsPoint as left,
         * top, right and bottom percentages.
         */
        private int theRectCount;
        /**
         * When false the item is not drawn until tapped; when true it is frozen at the start of
         * its current segment, which is keyframe 0 after a finished run.
         */
        private boolean theShowFirstFrame;
        private float[] theRectsPoint;
        /**
         * Number of full keyframe loops played per tap.
         */
        private int theLoopTimes;
        private boolean theDebug;

        /**
         * True while a tap-started run is playing; set by testContain and cleared by
         * oneLoopFinished.
         */
        private boolean isClicked;
        private int mLoopCount;
        private RectF mCacheRect;
        private Paint mDebugPaint;

        public boolean isClicked() {
            return isClicked;
        }

        /**
         * Called by draw each time the keyframe cursor wraps to 0; with theLoopTimes 2 the first
         * wrap leaves isClicked set and the second clears it, while 0 or 1 stops after one loop.
         */
        public void oneLoopFinished () {
            mLoopCount ++;
            if (mLoopCount >= theLoopTimes) {
                isClicked = false;
            }
        }

        /**
         * Percentages are converted to pixels on every call, reusing mCacheRect instead of
         * allocating.
         */
        public void drawDebug (Canvas canvas) {
            for (int i=0; i<theRectCount; i++) {
                mCacheRect.set(
                        mCombine.getPixelXPercent(theRectsPoint[i*4+0]),
                        mCombine.getPixelYPercent(theRectsPoint[i*4+1]),
                        mCombine.getPixelXPercent(theRectsPoint[i*4+2]),
                        mCombine.getPixelYPercent(theRectsPoint[i*4+3])
                    );
                canvas.drawRect(mCacheRect, mDebugPaint);
            }
        }

        public ClickAction (String adefine) {
            // Field layout: a leading tag (skipped), the show-first-frame flag, the debug flag,
            // the loop count, then groups of four rectangle coordinates; each goes through
            // Combine.concateString before parsing.
            String[] defines = adefine.split(",");
            theShowFirstFrame = Boolean.parseBoolean(Combine.concateString(defines[1]));
            theDebug = Boolean.parseBoolean(Combine.concateString(defines[2]));
            theLoopTimes = Integer.parseInt(Combine.concateString(defines[3]));
            // Integer division drops an incomplete trailing group: 14 fields give (14-4)/4 = 2
            // rectangles and the last two values are ignored.
            theRectCount = (defines.length - 4) / 4;
            theRectsPoint = new float[theRectCount*4];
            for (int i=0; i<theRectCount; i++) {
                for (int j=0; j<4; j++) {
                    theRectsPoint[i*4+j] = Float.parseFloat(Combine.concateString(defines[i*4+j+4]));
                }
            }

            mCacheRect = new RectF();
            mDebugPaint = new Paint();
            // ARGB 0x88ff0000 is semi-transparent red.
            mDebugPaint.setColor(0x88ff0000);
        }

        // test the x, y whether belong to a rect, the final result is test all the rect.
        public void testContain (int x, int y) {
            for (int i=0; i<theRectCount; i++) {
                mCacheRect.set(
                                mCombine.getPixelXPercent(theRectsPoint[i*4+0]),
                                mCombine.getPixelYPercent(theRectsPoint[i*4+1]),
                                mCombine.getPixelXPercent(theRectsPoint[i*4+2]),
                                mCombine.getPixelYPercent(theRectsPoint[i*4+3])
                        );
                // Taps during a run are ignored and only the first matching rectangle counts;
                // setting both outer timestamps to now restarts the segment and the cross-fade
                // from zero progress, and mLoopCount starts over.
                if (mCacheRect.contains(x, y) && !isClicked) {
                    // notify the click action
                    long curr = System.currentTimeMillis();
                    mLastStepTimestamp = curr;
                    mLoopAlphaLastDrawTimeStamp = curr;
                    mLoopCount = 0;
                    isClicked = true;
                    break;
                }
            }
        }
    }

    /**
     * Definition segments are ';'-separated: an optional clicked_action segment, then the bitmap
     * list, then one segment per keyframe. mCombine is set first because AlphaChangeAniDefine
     * loads its bitmap through it.
     */
    public LoopTranslateAniItem(Combine caller, Context context, String adefines) {
        mCombine = caller;
        mPaint = new Paint();
        mMatrix = new Matrix();

        String[] anis_str = adefines.split(";");

        // parse the optional click action setting
        int count = anis_str.length;
        // Only the prefix test uses the concateString result; the raw segment goes to ClickAction,
        // which applies concateString to each field.
        if (Combine.concateString(anis_str[0]).startsWith("clicked_action")) {
            mClickAction = new ClickAction(anis_str[0]);
            anis_str = Arrays.copyOfRange(anis_str, 1, count);
            count = anis_str.length;
        }

        // format is ALPHA_ANI_NAME,ALPHA_ANI_TIME;...;
        String[] alpha_ani_defines = anis_str[0].split(",");
        // form count if that there are two string in that split part, one is alpha_ani_name, the other is ome image loop time
        mAlphaChangeAniDefines = new AlphaChangeAniDefine[(alpha_ani_defines.length + 2 - 1)/2];
        int i;
        // Fields are read as name,time pairs; with an odd count the last bitmap has no time and
        // gets 0. The array holds ceil(n/2) entries, so 5 fields give (5+1)/2 = 3.
        for (i=0; i<alpha_ani_defines.length; i+=2) {
            mAlphaChangeAniDefines[i/2] = new AlphaChangeAniDefine(context,alpha_ani_defines[i],
                                                                   (i+1)<alpha_ani_defines.length ? alpha_ani_defines[i+1] : null);
        }

        // Every segment after the bitmap list is a keyframe, hence count-1 of them.
        mAniFrameDefines = new AniDefine[count-1];
        // format is  PERCANTAGE_X,PERCANTAGE_Y,SCALE,ALPHA,INTERVAL[,ANGULAR];...
        for (i=0; i<count-1; i++) {
            mAniFrameDefines[i] = new AniDefine(anis_str[i+1]);
        }

        // init total animation parameter
        mCurrentStepOffset = 0;
        // Both timestamps start equal, so the first segment and the first cross-fade begin
        // together.
        mLastStepTimestamp = System.currentTimeMillis();

        // init loop alpha animation
        mLoopAlphaAniOffset = 0;
        mLoopAlphaLastDrawTimeStamp = mLastStepTimestamp;
    }

    /**
     * curr drives the animation only while running; when frozen the segment start time is used in
     * its place, which gives zero progress on both cursors.
     */
    public void draw (Canvas canvas, long curr) {
        // draw debug rect before anything else, even when the item itself is not shown
        if (mClickAction != null && mClickAction.theDebug) {
            mClickAction.drawDebug(canvas);
        }

        long total_ani_progress_time;
        // Captured before the cursor can advance below, so a frame that completes a segment still
        // draws that segment's end state at progress 1.
        int draw_offset = mCurrentStepOffset;

        // Waiting for a tap: either draw nothing, or freeze by using the segment start as the
        // current time.
        if (mClickAction != null &&
            !mClickAction.isClicked()) {
            if (!mClickAction.theShowFirstFrame) {
                return;
            } else {
                total_ani_progress_time = mLastStepTimestamp;
            }
        } else {
            total_ani_progress_time = curr;
        }

        // Progress is elapsed time over the start keyframe's interval: 250 ms into a 1000 ms
        // segment gives 0.25.
        float total_ani_progress = (total_ani_progress_time - mLastStepTimestamp) * 1.0f / (float)mAniFrameDefines[mCurrentStepOffset].theInterval;
        // On completion the cursor moves on and the next segment starts at this time; time past
        // the interval is not carried over.
        if (total_ani_progress >= 1f) {
            mCurrentStepOffset++;
            // Wrapping after length-2 keeps draw_offset+1 in range: with 4 keyframes the segments
            // run 0→1, 1→2, 2→3, then 0→1 again.
            if (mCurrentStepOffset > mAniFrameDefines.length-2) {
                // restart loop state
                mCurrentStepOffset = 0;
            }
            total_ani_progress = 1f;
            mLastStepTimestamp = total_ani_progress_time;
        }

        // calculate now state
        float draw_percentage_x = getPercentFloat(mAniFrameDefines[draw_offset].thePerX,
                mAniFrameDefines[draw_offset+1].thePerX,
                total_ani_progress);
        float draw_percentage_y = getPercentFloat(mAniFrameDefines[draw_offset].thePerY,
                mAniFrameDefines[draw_offset+1].thePerY,
                total_ani_progress);
        float draw_scale_fac = getPercentFloat(mAniFrameDefines[draw_offset].theScaleFac,
                mAniFrameDefines[draw_offset+1].theScaleFac,
                total_ani_progress);
        float draw_alpha = getPercentFloat(mAniFrameDefines[draw_offset].theAlpha,
                mAniFrameDefines[draw_offset+1].theAlpha,
                total_ani_progress);
        float draw_angular = getPercentFloat(mAniFrameDefines[draw_offset].theAngular,
                mAniFrameDefines[draw_offset+1].theAngular,
                total_ani_progress);

        // The cross-fade is timed from the same clock value as the segments, so it also stops
        // while frozen.
        long loopalphachange_progress_time = total_ani_progress_time - mLoopAlphaLastDrawTimeStamp;
        float loopalphachange_progress = 0f;

        // Do use Matrix to translate & scale bitmap
        if (mAniFrameDefines[draw_offset].theScaleFac == -1) {
            // fit width mode
            BitmapUtil.calcMatrixWithBitmapLoc(mMatrix, mAlphaChangeAniDefines[mLoopAlphaAniOffset].mBitmap, draw_angular, false,
                                               -1,
                                               mCombine.getPixelXPercent(1.0f),
                                               mCombine.getPixelYPercent(0.0f),
                                               mCombine.getPixelXPercent(draw_percentage_x),
                                               mCombine.getPixelYPercent(draw_percentage_y));
        } else if (mAniFrameDefines[draw_offset].theScaleFac == -2) {
            // fit height mode
            // lead to a fact that the picture will not fill full of the whole screen.
            float _fit_width = mCombine.getPixelXPercent(1.0f) / Combine.LOOP_TRANSLATION_ITEM_WIDTH.value * mAlphaChangeAniDefines[mLoopAlphaAniOffset].mBitmap.getWidth();
            // The fit-height size scales the bitmap by canvas value over configured item size: if
            // getPixelXPercent(1.0f) is 1080 and LOOP_TRANSLATION_ITEM_WIDTH is 540, a 300 px wide
            // bitmap becomes 600.
            float _fit_height = mCombine.getPixelYPercent(0.0f) / Combine.LOOP_TRANSLATION_ITEM_HEIGHT.value * mAlphaChangeAniDefines[mLoopAlphaAniOffset].mBitmap.getHeight();

            BitmapUtil.calcMatrixWithBitmapLoc(mMatrix, mAlphaChangeAniDefines[mLoopAlphaAniOffset].mBitmap, draw_angular, false,
                                               -1,
                                               _fit_width,
                                               _fit_height,
                                               mCombine.getPixelXPercent(draw_percentage_x),
                                               mCombine.getPixelYPercent(draw_percentage_y));
        } else {
            // The mode is chosen from the start keyframe's theScaleFac only, and the interpolated
            // draw_scale_fac is used only in this branch.
            BitmapUtil.calcMatrixWithBitmapLoc(mMatrix, mAlphaChangeAniDefines[mLoopAlphaAniOffset].mBitmap, draw_angular, true,
                                               draw_scale_fac,
                                               -1,
                                               -1,
                                               mCombine.getPixelXPercent(draw_percentage_x),
                                               mCombine.getPixelYPercent(draw_percentage_y));
        }

        // draw color
        float alpha_change_ani_alpha = 0f;
        // With a 0 fade time loopalphachange_progress stays 0, so the advance check after drawing
        // never moves past this bitmap.
        if (mAlphaChangeAniDefines[mLoopAlphaAniOffset].mAniTime == 0) {
            // force to draw fill alpha
            alpha_change_ani_alpha = 1f;
        } else {
            // Progress is capped at 1: with 2000 ms and 500 ms elapsed it is 0.25, so the current
            // bitmap draws at 0.75 and the next at 0.25.
            loopalphachange_progress = loopalphachange_progress_time * 1f / Math.abs(mAlphaChangeAniDefines[mLoopAlphaAniOffset].mAniTime);
            if (loopalphachange_progress > 1f) {
                loopalphachange_progress = 1f;
            }
            if (mAlphaChangeAniDefines[mLoopAlphaAniOffset].mAniTime < 0) {
                // keep previous alpha
                alpha_change_ani_alpha = 1f;
            } else {
                // current alpha fade out
                alpha_change_ani_alpha = 1f - loopalphachange_progress;
            }
        }

        // The keyframe alpha multiplies the fade alpha: 0.75 × 255 × 0.8 truncates to 153.
        mPaint.setAlpha((int)(alpha_change_ani_alpha * 255.0f * draw_alpha));
        canvas.drawBitmap(mAlphaChangeAniDefines[mLoopAlphaAniOffset].mBitmap, mMatrix, mPaint);

        // The fade target is drawn over the current bitmap with a matrix recomputed for its own
        // size; with a single bitmap there is no target.
        if (mAlphaChangeAniDefines[mLoopAlphaAniOffset].mAniTime != 0 && mLoopAlphaAniOffset+1 < mAlphaChangeAniDefines.length) {
            // do matrix again
            if (mAniFrameDefines[draw_offset].theScaleFac == -1) {
                // fit width mode
                BitmapUtil.calcMatrixWithBitmapLoc(mMatrix, mAlphaChangeAniDefines[mLoopAlphaAniOffset+1].mBitmap, draw_angular, false,
                        -1,
                        mCombine.getPixelXPercent(1.0f),
                        mCombine.getPixelYPercent(0.0f),
                        mCombine.getPixelXPercent(draw_percentage_x),
                        mCombine.getPixelYPercent(draw_percentage_y));
            } else if (mAniFrameDefines[draw_offset].theScaleFac == -2) {
                float _fit_width = mCombine.getPixelXPercent(1.0f) / Combine.LOOP_TRANSLATION_ITEM_WIDTH.value * mAlphaChangeAniDefines[mLoopAlphaAniOffset+1].mBitmap.getWidth();
                float _fit_height = mCombine.getPixelYPercent(0.0f) / Combine.LOOP_TRANSLATION_ITEM_HEIGHT.value * mAlphaChangeAniDefines[mLoopAlphaAniOffset+1].mBitmap.getHeight();

                BitmapUtil.calcMatrixWithBitmapLoc(mMatrix, mAlphaChangeAniDefines[mLoopAlphaAniOffset+1].mBitmap, draw_angular, false,
                        -1,
                        _fit_width,
                        _fit_height,
                        mCombine.getPixelXPercent(draw_percentage_x),
                        mCombine.getPixelYPercent(draw_percentage_y));
            } else {
                BitmapUtil.calcMatrixWithBitmapLoc(mMatrix, mAlphaChangeAniDefines[mLoopAlphaAniOffset+1].mBitmap, draw_angular, true,
                        draw_scale_fac,
                        -1,
                        -1,
                        mCombine.getPixelXPercent(draw_percentage_x),
                        mCombine.getPixelYPercent(draw_percentage_y));
            }
            // A negative time keeps the target invisible, so the change happens all at once when
            // progress reaches 1.
            if (mAlphaChangeAniDefines[mLoopAlphaAniOffset].mAniTime < 0) {
                // next frame stays hidden
                alpha_change_ani_alpha = 0f;
            } else {
                // next frame fades in
                alpha_change_ani_alpha = loopalphachange_progress;
            }
            mPaint.setAlpha((int)(alpha_change_ani_alpha * 255.0f * draw_alpha));
            canvas.drawBitmap(mAlphaChangeAniDefines[mLoopAlphaAniOffset+1].mBitmap, mMatrix, mPaint);
        }

        // Exact comparison works because progress was clamped to 1 above.
        if (loopalphachange_progress == 1f) {
            // progress to next bitmap
            mLoopAlphaAniOffset++;
            // Wrapping at length-1 makes the last bitmap only ever a fade target: with three
            // bitmaps the current index runs 0, 1, 0, so after fading into bitmap 2 the next frame
            // shows bitmap 0.
            if (mLoopAlphaAniOffset >= mAlphaChangeAniDefines.length-1) {
                mLoopAlphaAniOffset = 0;
            }

            // The next cross-fade starts at this frame's time, dropping any excess.
            mLoopAlphaLastDrawTimeStamp = total_ani_progress_time;
        }

        // total_ani_progress is exactly 1 only on a frame that finished a segment, so offset 0
        // here means the cursor just wrapped and one full keyframe loop is done.
        if (total_ani_progress == 1f && mCurrentStepOffset == 0 && mClickAction != null && mClickAction.isClicked) {
            // just one loop has been finished
            mClickAction.oneLoopFinished();
        }
    }

    /**
     * Linear blend from x toward y: x 0.2, y 0.6 and percent 0.25 give 0.3.
     */
    private final float getPercentFloat (float x, float y, float percent) {
        return (y-x) * percent + x;
    }

    /**
     * Without a ClickAction taps do nothing.
     */
    public void tapAt (int x, int y) {
        if (mClickAction != null) {
            mClickAction.testContain(x,y);
        }
    }
}
