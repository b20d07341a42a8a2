package android.app.wallpaper;

/**
 * Stands in for the Android 16 class that Robolectric's wallpaper shadow names in a signature:
 * without it, WallpaperManager cannot be used under the SDK 35 classes the tests run on.
 */
public final class WallpaperDescription {
}
