/*
 * Callback that receives the latest count for an id.
 */
package com.huaban.bizhi.stat;

public interface CounterListener {
	public void onNewCount(String id, int count);
}
