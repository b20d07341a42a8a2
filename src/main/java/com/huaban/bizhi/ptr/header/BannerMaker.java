/*
 * Builds a banner header: an inflated pager whose height is the screen width times 0.618, with a
 * page indicator shown only once an adapter with real pages is set. An auto-advance task on the
 * application's shared UI loop moves to the next page every 4000 ms and reschedules itself. A
 * touch move pauses it, and lifting the finger clears the pause 4000 ms later. Stopping drops the
 * task reference, so the next run exits without rescheduling, and calling startAutoTask again
 * makes the old chain end the same way.
 */
package com.huaban.bizhi.ptr.header;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.CirclePagerAdapter;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.wallpaper.R;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.brasatra.idiom.ExectionLoop;

public class BannerMaker {
	private CustomViewPager mViewPager;
	private CirclePageIndicator mIndicator;
	private View mView;
	final ExectionLoop _uiLoop;
	private TimerTask _timerTask;
	private static final float GOLD_FACTOR = 0.618f;
	private static final int AUTO_TASK_SLEEP = 4000;
	AtomicBoolean mPause = new AtomicBoolean(false);
	
	public BannerMaker(Context context) {
		mView = View.inflate(context, R.layout.view_banner, null);
		mView.setPadding(0, 0, 0, FormatUtil.pixOfDip(2f));
		mViewPager = (CustomViewPager) mView.findViewById(R.id.viewpager);
		mIndicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);
		mIndicator.setVisibility(View.INVISIBLE);
		// A 1080 px wide screen gives a pager 667 px tall, since 1080 × 0.618 = 667.44 is
		// truncated.
		mViewPager.getLayoutParams().height = (int) (ScreenUtil.getScreenWidth(context) * GOLD_FACTOR);
		mViewPager.setMoveAndUpListener(new CustomViewPager.onMoveAndUpListener() {

			@Override
			public void onUp() {
				resumeAutoTask();
			}

			@Override
			public void onMove() {
				pauseAutoTask();
			}
		});
		
		// The context must be an Activity whose application is a RoseApplication, or this cast
		// throws.
		final RoseApplication app = (RoseApplication) ((Activity) context).getApplication();
		this._uiLoop = app.getObj("ui_loop");
	}
	
	public void setAdapter(CirclePagerAdapter adapter) {
		mViewPager.setAdapter(adapter);
		if (adapter != null && adapter.getRealCount() > 0) {
			mIndicator.setVisibility(View.VISIBLE);
			mIndicator.setRealAdapterCount(adapter.getRealCount());
			mIndicator.setViewPager(mViewPager);
		}
	}
	
	public void startAutoTask() {
		_timerTask = new TimerTask() {

			@Override
			public void run() {
				// The identity check ends this chain once the field is cleared or holds a newer
				// task.
				if (this != _timerTask) {
					return;
				} else if (!mPause.get()) {
					goNextPage();
				}
				
				// Rescheduling also happens while paused, so the chain keeps ticking and resumes
				// paging as soon as the flag clears.
				_uiLoop.schedule(this, AUTO_TASK_SLEEP);
			}
		};
		
		_uiLoop.schedule(_timerTask, AUTO_TASK_SLEEP);
	}
	
	private void goNextPage() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
	}
	
	private void resumeAutoTask() {
		
		this._uiLoop.schedule(new Runnable() {
			@Override
			public void run() {
				if (_timerTask != null) {
					mPause.compareAndSet(true, false);
				}
			}}, AUTO_TASK_SLEEP);
	}
	
	private void pauseAutoTask() {
		if (_timerTask != null) {
			mPause.compareAndSet(false, true);
		}
	}
	
	public void stopAutoTask() {
		this._timerTask = null;
	}
	
	public View getView() {
		return mView;
	}
	
	public int getCurrentItem() {
		return mViewPager.getCurrentItem();
	}
	
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
	}
}
