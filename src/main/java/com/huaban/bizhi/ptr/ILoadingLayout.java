/*
 * Declares setters for a loading layout's look: its typeface, the labels shown while pulling,
 * refreshing and ready to release, a last-updated label and a drawable.
 */
package com.huaban.bizhi.ptr;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setTextTypeface(Typeface tf);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	public void setLoadingDrawable(Drawable imageDrawable);

	public void setLastUpdatedLabel(CharSequence label);
	
}
