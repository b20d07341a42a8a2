/*
 * Adds to the action-mode callback a per-item hook that reports a position, its id and the new
 * checked state.
 */
package com.huaban.bizhi.widget.hlv.util.v11;

import android.annotation.TargetApi;
import android.view.ActionMode;

@TargetApi(11)
public interface MultiChoiceModeListener extends ActionMode.Callback {
   public void onItemCheckedStateChanged(ActionMode mode,
                                         int position,
                                         long id,
                                         boolean checked);
}
