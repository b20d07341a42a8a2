/*
 * Wallpaper service whose getRenderer returns a new Combine with the flag true.
 */
package com.widget.wp2d.combine;

import com.widget.wp2d.base.Renderer;
import com.widget.wp2d.base.WP2DService;

public class CombineWP2DService extends WP2DService {

	@Override
	public Renderer getRenderer() {
		return new Combine(this,true);
	}

}
