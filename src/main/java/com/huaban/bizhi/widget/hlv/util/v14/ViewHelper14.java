/*
 * Overrides the default helper by forwarding horizontal scroll setting and hardware-acceleration
 * queries straight to the wrapped view's own methods, which need API 14 and 11.
 */
package com.huaban.bizhi.widget.hlv.util.v14;

import android.annotation.TargetApi;
import android.view.View;

import com.huaban.bizhi.widget.hlv.util.ViewHelperFactory;

public class ViewHelper14 extends ViewHelperFactory.ViewHelperDefault {


   public ViewHelper14(View view) {
      super(view);
   }

   @TargetApi(14)
   @Override
   public void setScrollX(int value) {
      view.setScrollX(value);
   }

   @TargetApi(11)
   @Override
   public boolean isHardwareAccelerated() {
      return view.isHardwareAccelerated();
   }


}
