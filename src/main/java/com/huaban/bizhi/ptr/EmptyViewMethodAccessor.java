package com.huaban.bizhi.ptr;

import android.view.View;

/**
 * Implemented by views that show a separate view when the adapter has no data.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * 设置当 Adapter 数据为空时的视图
	 * @param emptyView
	 */
	public void setEmptyView(View emptyView);
	
	public void setEmptyViewInternal(View emptyView);
	
}
