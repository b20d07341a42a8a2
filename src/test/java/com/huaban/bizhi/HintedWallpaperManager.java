/*
 * Makes Robolectric's WallpaperManager report a fixed desired minimum size of 960 by 800, so code
 * that sizes wallpapers from that hint gets the same numbers in every test.
 */
package com.huaban.bizhi;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The launcher's wallpaper size hint that tests give Robolectric's WallpaperManager, which has no
 * launcher behind it; SystemUtil sizes a static wallpaper from that hint.
 */
@Implements(WallpaperManager.class)
public class HintedWallpaperManager extends ShadowWallpaperManager {
	@Implementation
	protected int getDesiredMinimumWidth() {
		return 960;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return 800;
	}
}
