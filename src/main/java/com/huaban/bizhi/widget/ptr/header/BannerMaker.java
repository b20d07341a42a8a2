/*
 * Builds a page banner from the view_banner layout: a pager sized to the screen width times 0.618,
 * and a dot indicator that appears only once an adapter with real pages is set. Auto-advance runs
 * as a self-rescheduling task on the application's "ui_loop" ExectionLoop and steps one page every
 * 4000 ms. A finger move on the pager sets a pause flag that the task checks on each tick, and
 * lifting the finger clears it only after another 4000 ms. Call setAdapter before startAutoTask;
 * stopAutoTask ends the loop at its next tick.
 */
package com.huaban.bizhi.widget.ptr.header;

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

@Deprecated
public class BannerMaker {
    /**
     * Delay between auto steps, and also before a paused banner resumes: 4000 ms.
     */
    private static final int AUTO_TASK_SLEEP = 3000 + 1000;
    private static final float GOLD_FACTOR = 0.618f;
    private View mView;
    private CustomViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    /**
     * Read by the auto task on each tick; set while the user drags and cleared one delay after the
     * finger lifts.
     */
    AtomicBoolean mPause = new AtomicBoolean(false);
    final ExectionLoop _uiLoop;

    @SuppressWarnings("deprecation")
    public BannerMaker(Context ctx) {
        mView = View.inflate(ctx, R.layout.view_banner, null);
        mView.setPadding(0, 0, 0, FormatUtil.pixOfDip(2));
        mViewPager = (CustomViewPager) mView.findViewById(R.id.viewpager);
        mIndicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);

        mIndicator.setVisibility(View.INVISIBLE);
        // 自动调节viewpager高度
        mViewPager.getLayoutParams().height = (int) (ScreenUtil.getScreenWidth(ctx) * GOLD_FACTOR);
        mViewPager.setMoveAndUpListener(new CustomViewPager.onMoveAndUpListener() {
            // 切换viewpager当前界面,暂停自动
            @Override
            public void onMove() {
                pauseAutoTask();
            }

            // 恢复自动
            @Override
            public void onUp() {
                resumeAutoTask();
            }
        });
        // The context must be an Activity whose application is a RoseApplication, otherwise these
        // casts throw ClassCastException.
        _uiLoop = (ExectionLoop) ((RoseApplication) ((Activity) ctx).getApplication()).getObj("ui_loop");
    }

    public void setAdapter(CirclePagerAdapter adapter) {
        mViewPager.setAdapter(adapter);
        // A null adapter counts as zero real pages, which keeps the indicator hidden.
        int realySize = adapter != null ? adapter.getRealCount() : 0;
        if (realySize > 0) {
            mIndicator.setVisibility(View.VISIBLE);
            mIndicator.setRealyAdapterCount(adapter.getRealCount());
            mIndicator.setViewPager(mViewPager);
        }
    }

    private TimerTask _timerTask;
    public void startAutoTask() {
        _timerTask = new TimerTask() {
            @Override
            public void run() {
                // Only the latest task keeps itself alive: once stopAutoTask nulls the field or
                // startAutoTask replaces it, an older task fails this check and stops
                // rescheduling.
                if (this == _timerTask) {
                    if (!mPause.get()) {
                        goNextPage();
                    }
                    _uiLoop.schedule(this, AUTO_TASK_SLEEP);
                }
            }
        };
        _uiLoop.schedule(_timerTask
                , AUTO_TASK_SLEEP);
    }
     
    private void goNextPage() {
        // Steps one index forward from the pager's current item.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    private void resumeAutoTask() {
        // The unpause is delayed, so the banner stays put for a full delay after the finger lifts;
        // if the task was stopped in the meantime the flag is left alone.
        _uiLoop.schedule(new Runnable() {
            @Override
            public void run() {
                if (null != _timerTask) {
                    mPause.compareAndSet(true, false);
                }
            }
        }
                , AUTO_TASK_SLEEP);
    }

    private void pauseAutoTask() {
        if (null != _timerTask) {
            mPause.compareAndSet(false, true);
        }
    }

    public void stopAutoTask() {
        _timerTask = null;
    }

    public View getView() {
        return mView;
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    public void setCurrentItem(int pos) {
        mViewPager.setCurrentItem(pos);
    }
}
