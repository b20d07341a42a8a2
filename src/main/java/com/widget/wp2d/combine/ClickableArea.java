/*
 * Holds rectangular hit areas given as percentages of the Combine's drawing size and tests taps
 * against them. Each rectangle is recomputed in pixels through Combine.getPixelXPercent and
 * getPixelYPercent on every call, so the areas follow surface resizes. A CilckableAreaHook can
 * record a clicked index with clickAtIdx, and onClick clears it after each tap. drawDebug fills
 * the same rectangles with translucent red so the layout can be checked.
 */
package com.widget.wp2d.combine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class ClickableArea {

	public static abstract class CilckableAreaHook {
		public abstract int getIndex();
		public void clickAtIdx(Context c, ClickableArea obj, int idx) {
			obj.free_fall_clicked = idx;
		}
		public abstract void callback(boolean enable, int size, int totalIdxCount); 
	};
	
	private Combine mCombine; //Parent
	/**
	 * -1 means no index is recorded; clickAtIdx sets it and onClick resets it.
	 */
	private int free_fall_clicked = -1;
	
	public class Area {
		private float perLeft, perRight, perTop, perBottom;
		public Area(float perL, float perT, float perR, float perB) {
			perLeft = perL;
			perTop = perT;
			perRight = perR;
			perBottom = perB;
		}
	}
	
	private Area[] mAreas;
	
	private Paint mDebugPaint;
	
	private RectF mRect;
	
	/**
	 * Parses "left,top,right,bottom;..." percentage areas. When free fall is enabled,
	 * the hook receives the area count and the index count extended by two per free fall item.
	 */
	public ClickableArea(Combine caller, boolean debug, String define, boolean free_fall_enable, int free_fall_max_count, CilckableAreaHook callback) {
		mCombine = caller;
		mRect = new RectF();
		mDebugPaint = new Paint();
		mDebugPaint.setColor(0x88FE0000);
		
		String[] values = define.split(";");
		mAreas = new Area[values.length];

		// Example: with three areas, free fall enabled and a max count of 4, the hook gets size 3
		// and totalIdxCount 3 + 4 * 2 = 11.
		int total_index_count = values.length;
		
		for(int i = 0; i < values.length; i++) {
			// Each entry needs at least four comma-separated numbers. Fewer throws
			// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException. An
			// empty define still yields one entry and fails the same way.
			String[] args = values[i].split(",");
			mAreas[i] = new Area(Float.parseFloat(Combine.concateString(args[0])), Float.parseFloat(Combine.concateString(args[1])), 
					Float.parseFloat(Combine.concateString(args[2])), Float.parseFloat(Combine.concateString(args[3])) );
		}
		
		if(free_fall_enable) {
			total_index_count += free_fall_max_count * 2;
		}
		
		if(free_fall_enable && callback != null) {
			callback.callback(free_fall_enable, values.length, total_index_count);
		}
	}
	
	public void onClick(int x, int y) {
		boolean isClicked = false;
		for(int i = 0; i < mAreas.length; i++) {
			// RectF.contains counts a point inside when left <= x < right and top <= y < bottom.
			mRect.set(mCombine.getPixelXPercent(mAreas[i].perLeft), mCombine.getPixelYPercent(mAreas[i].perTop), mCombine.getPixelXPercent(mAreas[i].perRight), mCombine.getPixelYPercent(mAreas[i].perBottom));
			if (mRect.contains(x, y)) {
				isClicked = true;
			}
		}
		if(!isClicked && free_fall_clicked >= 0) {
		}
		free_fall_clicked = -1;
	}
	
	public void drawDebug(Canvas canvas){
		for(int i = 0; i < mAreas.length; i++) {
			mRect.set(mCombine.getPixelXPercent(mAreas[i].perLeft), mCombine.getPixelYPercent(mAreas[i].perTop), mCombine.getPixelXPercent(mAreas[i].perRight), mCombine.getPixelYPercent(mAreas[i].perBottom));
			canvas.drawRect(mRect, mDebugPaint);
		}
	}


	
	
}
