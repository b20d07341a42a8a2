/*
 * Lets a hosted fragment claim a back press: true means handled.
 */
package com.huaban.bizhi.activity;

public interface OnBackListener {
	
	public boolean onBack();

}
