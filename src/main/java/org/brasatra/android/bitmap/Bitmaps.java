/*
 * The public entry point for making the package-private DefaultBitmapAgent. It unwraps the event
 * source to its execution loop, on which the agent then runs all its loads.
 */
package org.brasatra.android.bitmap;

import org.brasatra.event.api.EventReceiverSource;
import org.brasatra.idiom.pool.BytesPool;
import org.brasatra.rosa.api.BlobAgent;

import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;

public final class Bitmaps {

	/**
	 * An agent that decodes with config, keeps bitmaps in memoryCache (which may be shared by
	 * several agents) and their bytes in diskCacheOrNull (one value per entry), downloads through
	 * blobAgent and calls its reactors on the loop of source.
	 */
	public static BitmapAgent createBitmapAgent(final BytesPool bytesPool,
			final EventReceiverSource source, final Bitmap.Config config, final BlobAgent blobAgent,
			final CompositeBitmapCache memoryCache, final DiskLruCache diskCacheOrNull) {
		return new DefaultBitmapAgent(bytesPool, source.exectionLoop(), config, blobAgent,
				memoryCache, diskCacheOrNull);
	}

	/**
	 * A static factory only; it is never instantiated.
	 */
	private Bitmaps() {
	}
}
