/*
 * Checks CompositeBitmap reference counting across a cache and a view: the raw bitmap is recycled
 * only when its last holder lets go. Each owner retains before keeping the bitmap, and the creator
 * releases its own reference right after handing it on. The count therefore stays with the cache
 * and the drawable.
 */
package org.brasatra.android.bitmap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.brasatra.android.view.SmartImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;

@RunWith(RobolectricTestRunner.class)
public class CompositeBitmapRefCountTest {

	@Test
	public void bitmapLivesWhileCacheOrDrawableHoldsIt() {
		final Bitmap raw = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
		final CompositeBitmap bitmap = new CompositeBitmap(raw);
		// room for one 4x4 RGB_565 bitmap (32 bytes) only
		final CompositeBitmapCache cache = new CompositeBitmapCache(40);
		cache.retainAndPut("a", bitmap);
		// Drops the creator's reference, leaving only the cache's.
		bitmap.release();

		final CompositeBitmap cached = cache.getAndTryRetain("a");
		final SmartImageView view = new SmartImageView(RuntimeEnvironment.getApplication());
		view.replaceDrawable(new CompositeBitmapDrawable(view.getResources(), cached));
		// getAndTryRetain added a reference for the test. The test drops it once the drawable
		// holds the bitmap.
		cached.release();

		// a second bitmap evicts the first from the cache: the drawable still holds it
		final CompositeBitmap other = new CompositeBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565));
		cache.retainAndPut("b", other);
		other.release();
		assertFalse(raw.isRecycled());

		// Clearing the drawable drops the last reference, which recycles the raw bitmap.
		view.replaceDrawable(null);
		assertTrue(raw.isRecycled());
	}
}
