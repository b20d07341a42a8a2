package com.huaban.bizhi.ptr;

/**
 * Called with the visible window once scrolling stops, so only those rows load.
 */
public interface LazyAdapterLoad {

	/**
	 * 控件回调可视窗内容的view
	 * @param firstCount
	 * @param visibleCount
	 */
	public void onLazyLoad(int firstCount, int visibleCount);
	
}
