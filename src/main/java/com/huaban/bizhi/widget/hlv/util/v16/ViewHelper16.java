/*
 * Adds to the API 14 helper a postOnAnimation that hands the action to the view, to run on the
 * next animation frame.
 */
package com.huaban.bizhi.widget.hlv.util.v16;

import android.annotation.TargetApi;
import android.view.View;

import com.huaban.bizhi.widget.hlv.util.v14.ViewHelper14;

public class ViewHelper16 extends ViewHelper14 {

   public ViewHelper16(View view) {
      super(view);
   }

   @TargetApi(16)
   @Override
   public void postOnAnimation(Runnable action) {
      view.postOnAnimation(action);
   }

}
