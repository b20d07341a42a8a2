/*
 * Preview view that draws with a Combine renderer, passing false where the wallpaper service
 * passes true.
 */
package com.widget.wp2d.combine;

import android.content.Context;

import com.widget.wp2d.base.Renderer;
import com.widget.wp2d.base.WP2DView;

public class CombineView extends WP2DView {

	public CombineView(Context context) {
		super(context);
	}

	@Override
	public Renderer getRenderer() {
		return new Combine(getContext(),false);
	}

}
