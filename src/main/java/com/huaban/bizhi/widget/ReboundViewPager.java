/*
 * A ViewPager that lets the user pull the first page right, or the last page left, past its end.
 * The whole view moves by half the finger's travel and springs back on release. The rest bounds
 * are saved in mRect on the first overdrag and cleared after the snap back. handleDefault tracks
 * whether moves go to normal pager scrolling or are consumed by the overdrag. OnPageListener
 * receives drag offsets during normal scrolling, the rebound, and page selection, which is
 * reported again when scrolling starts settling.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;

import com.huaban.bizhi.util.FormatUtil;

public class ReboundViewPager extends ViewPager {
	//移动距离少于此值执行click事件
	private static int MAX_DIS_CLICK = FormatUtil.pixOfDip(5);
	
	private Rect mRect = new Rect();
	/**
	 * Fraction of finger movement applied while overdragging, so a 40 px move shifts the view 20
	 * px.
	 */
	private static final float RATIO = 0.5f;
	/**
	 * Default page count until setAdapter is called; the end-page checks use it.
	 */
	private int pagerCount = 3;
	private int currentItem = 0;
	private boolean handleDefault = true;
	private static final int RECOVERY_DURATION = 200;
	/**
	 * A single move event must travel more than 10 dp outward to begin an overdrag, so only quick
	 * pulls at an end trigger it.
	 */
	private static final float SCROLL_WIDTH = FormatUtil.pixOfDip(10);
	
	private float downX = 0;
	private float downY = 0;
	
	private float preX = 0;
	private float preY = 0;
	private boolean isDragging = false;
	private OnPageListener _pageListener;
	
	public ReboundViewPager(Context context) {
		super(context);
	}
	
	public ReboundViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor installs the page listener. A pager built with the one-argument
		// constructor never tracks currentItem or fires onSelected.
		setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItem = position;	
				fireSelected();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {
				// Reports the current item again whenever scrolling enters the settling state.
				if(SCROLL_STATE_SETTLING == state) {
					fireSelected();
				}
			}
		});
	}
	
	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must be non-null here, and the count is read only once, so later changes to
		// the adapter's size are not seen.
		pagerCount = adapter.getCount();
	}
	
	public void setPageListener(OnPageListener pageListener) {
		_pageListener = pageListener;
	} 
	
	public int getPagerCount() {
		return pagerCount;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Recording the down position here resets the click-distance check for each new gesture.
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			preX = downX;
			downY = ev.getY();
			preY = downY;
			isDragging = false;
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// a cancelled gesture, such as one a parent takes over, snaps back as a release does
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			handleDefault = true;
			onTouchActionUp();
			break;
		case MotionEvent.ACTION_MOVE:
			float nowX = ev.getX();
			// offset is the change since the previous move, not since the down event.
			float offset = nowX - preX;
			preX = nowX;
			preY = ev.getY();
			if(!isDragging) {
				// Once the finger is more than 5 dp from the down point, the gesture stays a drag
				// until the next down.
				isDragging = isMovedOut();
			}
			
			//ViewPager的current为0，向右拖时执行本方法
			if(currentItem == 0 ) {
				// On the first page, a fast rightward move starts or extends the overdrag.
				if(offset > SCROLL_WIDTH) {
					overDrag(offset);
				}else if(!handleDefault){
					// Slower moves continue an overdrag in either direction but never push the
					// left edge past the saved rest position. With rest left 0, current left 30
					// and offset -80, the new left would be -10, so that move is dropped.
					if(getLeft() + (int) (offset * RATIO) >= mRect.left) {
						layout(getLeft() + (int) (offset * RATIO), getTop(), getRight()
								+ (int) (offset * RATIO), getBottom());	
					}
				}else {
					handleDefault = true;
				}
			}
			
			//ViewPager的current为pagerCount -1，向左拖时执行本方法
			else if(currentItem == pagerCount - 1) {
				if(offset <  - SCROLL_WIDTH) {
					overDrag(offset);
				}else if(!handleDefault){
					if(getRight() + (int) (offset * RATIO) <= mRect.right) {
						layout(getLeft() + (int) (offset * RATIO), getTop(), getRight()
								+ (int) (offset * RATIO), getBottom());	
					}
				}else {
					handleDefault = true;
				}
			}
			//ViewPager的current不在头、尾时执行本方法
			else {
				// Middle pages never overdrag.
				handleDefault = true;
			}
			if(handleDefault) {
				if(isDragging) {
					fireScroll((int) offset);
				}
			} else {
				// Consuming the move keeps the pager from scrolling pages while the view itself is
				// shifted.
				return true;
			}
			break;
		}
		// Up, cancel and default-handled moves still reach ViewPager so it can scroll or settle.
		return super.onTouchEvent(ev);
	}
	
	private boolean isMovedOut() {
	   // Straight-line distance from the down point to the latest move.
	   return  Math.hypot(downX - preX, downY - preY) > MAX_DIS_CLICK; 
	}
	
	private void overDrag(float offset) {
		// Only the first overdrag of a gesture saves the bounds; a later save would record a
		// position that is already shifted.
		if(mRect.isEmpty()) {
			mRect.set(getLeft(), getTop(), getRight(), getBottom());
		}
		handleDefault = false;
		layout(getLeft() + (int) (offset * RATIO), getTop(), getRight()
				+ (int) (offset * RATIO), getBottom());
	}
	
	private void onTouchActionUp() {
		// An empty mRect means no overdrag happened, so a plain release neither moves the view nor
		// fires onRebound.
		if(!mRect.isEmpty()) {
			recoveryPosition();
			fireRebound();
		}
	}
	
	private void recoveryPosition(){
		// The layout snaps back at once, and the 200 ms animation only draws the return, from the
		// dragged offset to none.
		TranslateAnimation ta = new TranslateAnimation(getLeft() - mRect.left, 0, 0, 0);
		ta.setDuration(RECOVERY_DURATION);
		startAnimation(ta);
		layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
		// Clearing the rect lets the next overdrag save fresh bounds.
		mRect.setEmpty();
	}
	
	private void fireRebound() {
		if(_pageListener != null) {
			_pageListener.onRebound();
		}
	}
	
	private void fireScroll(int offset) {
		if(_pageListener != null) {
			_pageListener.onScrolled(offset);
		}
	}
	
	private void fireSelected() {
		if(_pageListener != null) {
			_pageListener.onSelected(currentItem);
		}
	}
	
	public interface OnPageListener {
		/**
		 * 滑动到偏移量（px）
		 * @param offset
		 */
		public void onScrolled(int offset);
		
		/**
		 * 重新定位
		 */
		public void onRebound();
		
		/**
		 * 重新选择
		 * @param position
		 */
		public void onSelected(int position);
	}
	
}
