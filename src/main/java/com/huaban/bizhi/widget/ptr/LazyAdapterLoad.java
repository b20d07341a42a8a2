/*
 * Callback an adapter implements to load content for a range of visible items.
 */
package com.huaban.bizhi.widget.ptr;

/**
 * Adapter 也要实现这个接口，这样在PTR里面做出控制逻辑
 * 
 */
public interface LazyAdapterLoad {

	public void onLazyLoad(int firstVisibleItem, int itemCount);
}
