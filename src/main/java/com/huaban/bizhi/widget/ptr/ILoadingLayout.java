/*
 * Setters a loading indicator layout exposes for the labels shown while pulling, refreshing and on
 * release, plus its drawable, text typeface and last-updated label.
 */
package com.huaban.bizhi.widget.ptr;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

    public void setPullLabel(CharSequence pullLabel);

    public void setRefreshingLabel(CharSequence refreshingLabel);

    public void setReleaseLabel(CharSequence releaseLabel);
    
    public void setLoadingDrawable(Drawable drawable);
    
    public void setTextTypeface(Typeface tf);
    
    public void setLastUpdatedLabel(CharSequence label);
    
}
