package com.huaban.bizhi;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/** A wallpaper service that has the launcher's size hint, as on a phone (Robolectric's has none). */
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
