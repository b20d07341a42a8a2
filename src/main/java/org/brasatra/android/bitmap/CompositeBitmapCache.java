/*
 * Counts the bytes of the bitmaps it holds and evicts from the least recently used end after every
 * put. Because the map keeps access order, a get also marks an entry as recently used.
 */
package org.brasatra.android.bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A memory cache of bitmaps by key, holding its own reference on each. Past maxBytes the least
 * recently used bitmaps are dropped. Safe to use from any thread.
 */
public class CompositeBitmapCache {

	public CompositeBitmapCache(final int maxBytes) {
		this._maxBytes = maxBytes;
	}

	/**
	 * The bitmap under key, retained for the caller (who releases it), or null.
	 */
	public synchronized CompositeBitmap getAndTryRetain(final String key) {
		final CompositeBitmap bitmap = this._bitmaps.get(key);
		if (null != bitmap) {
			// The bitmap is retained inside the lock, so an eviction on another thread cannot
			// recycle it between get and retain.
			bitmap.retain();
		}
		return bitmap;
	}

	/**
	 * Stores bitmap under key with a reference of the cache's own; the caller keeps its own.
	 */
	public synchronized void retainAndPut(final String key, final CompositeBitmap bitmap) {
		bitmap.retain();
		this._bytes += bitmap.sizeInBytes();
		// Replacing a key drops the old value. Re-putting the same bitmap leaves its count and the
		// byte total unchanged: +1 and +size, then -1 and -size.
		drop(this._bitmaps.put(key, bitmap));
		final Iterator<CompositeBitmap> iter = this._bitmaps.values().iterator();
		// For example, with a 4 MB maximum, A (2 MB, oldest) and B (1 MB), putting C (2 MB)
		// reaches 5 MB and evicts A only. A bitmap larger than the maximum evicts everything,
		// itself included, though the caller keeps its own reference.
		while (this._bytes > this._maxBytes && iter.hasNext()) {
			final CompositeBitmap eldest = iter.next();
			iter.remove();
			drop(eldest);
		}
	}

	synchronized void remove(final String key) {
		drop(this._bitmaps.remove(key));
	}

	private void drop(final CompositeBitmap bitmap) {
		if (null != bitmap) {
			this._bytes -= bitmap.sizeInBytes();
			bitmap.release();
		}
	}

	private final int _maxBytes;
	private long _bytes = 0;
	// access order: iteration starts at the least recently used
	private final Map<String, CompositeBitmap> _bitmaps =
			new LinkedHashMap<String, CompositeBitmap>(16, 0.75f, true);
}
