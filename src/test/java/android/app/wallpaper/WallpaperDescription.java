package android.app.wallpaper;

/**
<<<<<<< HEAD
 * Test class path only. Robolectric 4.18.1's WallpaperManager shadow names this class, which comes
 * with Android 16; the SDK 35 android-all jar lacks it, and without it WallpaperManager can't load
 * in tests at all. Nothing in the app uses it.
=======
 * Stands in for the Android 16 class that Robolectric's wallpaper shadow names in a signature:
 * without it, WallpaperManager cannot be used under the SDK 35 classes the tests run on.
>>>>>>> main3
 */
public final class WallpaperDescription {
}
