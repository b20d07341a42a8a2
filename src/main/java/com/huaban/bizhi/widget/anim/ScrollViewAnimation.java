/*
 * Scrolls a view in a straight line from a start offset to an end offset over a set duration.
 * Setters configure it and return this for chaining, and start() runs doScroll on a
 * java.util.Timer background thread every 40 ms until doScroll reports the end. Each step posts
 * its scrollTo through the UI loop. _current is not reset by start, so starting the same instance
 * again jumps to the end position.
 */
package com.huaban.bizhi.widget.anim;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.brasatra.idiom.ExectionLoop;

public class ScrollViewAnimation {
    
    
    public ScrollViewAnimation(final ExectionLoop uiLoop) {
        this._uiLoop = uiLoop;
    }
    
    public ScrollViewAnimation setView(final View view) {
        this._view = view;
        return this;
    }
    
    public ScrollViewAnimation setStartOffset(final float x, final float y) {
        this._startX = x;
        this._startY = y;
        return this;
    }
    
    public ScrollViewAnimation setEndOffset(final float x, final float y) {
        this._endX = x;
        this._endY = y;
        return this;
    }
    
    public ScrollViewAnimation setDuration(final int dur) {
        this._duration = dur;
        return this;
    }
    
    /**
     * A new Timer is created for each call, and the task cancels its own timer once doScroll
     * returns false.
     */
    public void start() {
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!doScroll()) {
                    timer.cancel();
                }
            }}, 0, _interval);
    }
    
    protected boolean doScroll() {
        // The counter advances before the position is computed, so the start offset itself is
        // never posted. With 300 and 40 the steps are 40, 80, ... 280, then 320 clamped to 300,
        // which is 8 ticks, the first at 40/300 ≈ 0.13.
        this._current += this._interval;
        if (this._current > this._duration) {
            this._current = this._duration;
        }
        
        final float percent = (float)this._current / (float)this._duration;
        final float offsetX = this._startX + (this._endX - this._startX) * percent;
        final float offsetY = this._startY + (this._endY - this._startY) * percent;
        
        // scrollTo has to run on the UI thread, not the timer thread, so the final offsets are
        // captured and handed to the UI loop.
        this._uiLoop.submit(new Runnable() {
            @Override
            public void run() {
                _view.scrollTo((int)offsetX, (int)offsetY);
            }});
        
        
        // The tick that reaches the duration still posts the exact end offset, then returns false
        // so start cancels the timer.
        return (this._current < this._duration);
    }
    
    private float _startX;
    private float _startY;
    private float _endX;
    private float _endY;
    private View _view;
    private int _duration = 300;
    private int _interval = 40;
    private int _current = 0;
    private ExectionLoop _uiLoop;
    

}
