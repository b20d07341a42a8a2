/*
 * A text view that shows one of three load states: a loading icon and text, an error prompt that
 * retries on tap, or nothing. changeStatus switches between them. The retry tap sets the loading
 * state before it calls the OnLoadListener given to setLoader.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.huaban.wallpaper.R;

public class LoadingView extends TextView {
	
	private OnLoadListener _loader;
	public static final int LOADING = 1;
	public static final int LOAD_IDLE = 2;
	public static final int LOAD_ERR = 3;
	
	public LoadingView(Context context) {
		super(context);
	}
	
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoadingView setLoader(OnLoadListener loader) {
		_loader = loader;
		return this;
	}
	
	public void changeStatus(int status) {
		// Any other status value leaves the view as it was.
		switch (status) {
		case LOADING:
			setVisibility(View.VISIBLE);
			setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_pin_loading_pages, 0, 0);
			setText(R.string.loading);
			// Clearing the listener means a tap during loading starts nothing.
			setOnClickListener(null);
			break;
		case LOAD_ERR:
			setVisibility(VISIBLE);
			setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_pin_loading_refresh, 0, 0);
			setText(R.string.load_err_retry);
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Showing the loading state first also drops this listener, so repeated taps
					// call onLoad only once.
					changeStatus(LOADING);
					if (_loader != null) {
						_loader.onLoad();
					}					
				}
			});
			break;
		case LOAD_IDLE:
			setVisibility(View.GONE);
			break;
		}
	}
	
	public interface OnLoadListener {
		public void onLoad();
	}
}
