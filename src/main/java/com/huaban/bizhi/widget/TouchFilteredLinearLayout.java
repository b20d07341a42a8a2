/*
 * A LinearLayout whose touch events go first to an optional listener. If that listener returns
 * true, the event counts as handled, and neither the layout nor its children see it.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchFilteredLinearLayout extends LinearLayout {

  public static interface DispatchTouchListener {
    public boolean onDispatch(MotionEvent ev);
  }
  
  private DispatchTouchListener _dispatchListener;  
  
  public TouchFilteredLinearLayout(Context context) {
    super(context);
  }
  
  public TouchFilteredLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setDispatchListener(DispatchTouchListener listener) {
    _dispatchListener = listener;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // With no listener, or when it returns false, dispatch goes ahead as in LinearLayout.
    if (_dispatchListener != null && _dispatchListener.onDispatch(ev)) {
      return true;
    } else {
      return super.dispatchTouchEvent(ev);
    }
  }
}
