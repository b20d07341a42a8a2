/*
 * A touch listener that tells taps from drags by distance. It records the down point and marks the
 * gesture as a drag once a move lands more than 5 dp away. On release it calls onClick only if no
 * drag was marked. When built with a TouchReceiver, moves after the drag is detected also call
 * onDrag. It returns true for the down event, which asks the view to send it the rest of the
 * gesture.
 */
package com.huaban.bizhi.widget;

import android.view.MotionEvent;
import android.view.View;

import com.huaban.bizhi.util.FormatUtil;

public class SimpleTouchAware implements View.OnTouchListener {

  private boolean isDragging = false;
  private float downX, downY;
  private static int MAX_DIS_CLICK = FormatUtil.pixOfDip(5);
  private float moveX, moveY;
  private View.OnClickListener touchReceiver;

  public SimpleTouchAware(View.OnClickListener clickReceiver) {
    touchReceiver = clickReceiver;
  }

  public SimpleTouchAware(TouchReceiver touchReceiver) {
    this.touchReceiver = touchReceiver;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // only handle the event when its intent is DOWN
    boolean receive = false;
    // Every event updates the latest position, including up, and isMovedOut reads it.
    moveX = event.getX();
    moveY = event.getY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        isDragging = false;
        downX = moveX;
        downY = moveY;
        receive = true;
        break;
      case MotionEvent.ACTION_UP:
        if (!isDragging) {
          fireClick(v);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // The move that first crosses the threshold only marks the drag; onDrag starts with the
        // following move.
        if (!isDragging) {
          isDragging = isMovedOut();
        } else {
          fireDrag(v);
        }
        break;
    }

    return receive;
  }

  private void fireClick(View v) {
    if (touchReceiver != null) {
      touchReceiver.onClick(v);
    }
  }
  
  private void fireDrag(View v) {
    // A plain click listener gets no drag callbacks.
    if (touchReceiver != null && touchReceiver instanceof TouchReceiver) {
      ((TouchReceiver) touchReceiver).onDrag(v);
    }
  }

  private boolean isMovedOut() {
    return Math.hypot(downX - moveX, downY - moveY) > MAX_DIS_CLICK;
  }
  
  public static interface TouchReceiver extends View.OnClickListener {
    public void onDrag(View v);
  }
}
