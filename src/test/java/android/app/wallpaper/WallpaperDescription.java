package android.app.wallpaper;

/**
 * Test class path only. Robolectric 4.18.1's WallpaperManager shadow names this class, which comes
 * with Android 16; the SDK 35 android-all jar lacks it, and without it WallpaperManager can't load
 * in tests at all. Nothing in the app uses it.
 */
public final class WallpaperDescription {
}
