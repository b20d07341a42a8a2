/*
 * Shows a frameless dialog fragment sized to the full screen that dismisses itself on any click it
 * is registered for, and reports page start and end to two analytics services while resumed. A
 * caller may attach a dismiss listener through the chained setter. The dismiss callback invokes
 * that listener once and then drops the reference, so later dismissals of the same instance do not
 * notify it again.
 */
package com.huaban.bizhi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
import com.huaban.bizhi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class GuideFragment extends DialogFragment implements View.OnClickListener {
  private static final Logger LOG =
      LoggerFactory.getLogger(GuideFragment.class);
  private OnDismissListener _dismissListener;

  public GuideFragment() {
    // Set in the constructor so the frameless style is in place before the dialog is created;
    // theme 0 keeps the default theme for that style.
    setStyle(DialogFragment.STYLE_NO_FRAME, 0);
  }

  public GuideFragment setOnDismissListener(OnDismissListener l) {
    this._dismissListener = l;
    return this;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public String getFragmentName() {
    return GuideFragment.class.getSimpleName();
  }

  @Override
  public void onResume() {
    // Width and height are re-read from ScreenUtil on every resume and applied before the
    // superclass resume runs.
    setWindowAttrs();
    
    super.onResume();
    MobclickAgent.onPageStart(getFragmentName());
    StatService.onResume(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd(getFragmentName());
    StatService.onPause(this);
  }

  // Stretch the dialog window over the whole screen.
  private void setWindowAttrs() {
    Window dialogWindow = getDialog().getWindow();
    // Top-left gravity plus screen-sized width and height makes the dialog cover the screen
    // instead of sitting centered.
    dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);

    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    lp.width = ScreenUtil.getScreenWidth(getActivity());
    lp.height = ScreenUtil.getScreenHeight(getActivity());

    dialogWindow.setAttributes(lp);
  }

  @Override
  public void onClick(View v) {
    dismiss();
  }
  
  public static interface OnDismissListener {
    public void onDismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The listener is cleared after its first call, so it fires at most once for each call to
    // setOnDismissListener.
    if ( null != _dismissListener ) {
      _dismissListener.onDismiss();
      _dismissListener = null;
    }
    super.onDismiss(dialog);
  }
}
