/*
 * Makes thread-safe array pools sorted by size. Each pool rounds a request up to a power of two,
 * takes a kept array of that size from its Cache, or else allocates a new one. Released arrays go
 * back into their size's queue while the total number kept stays below maxCached. The byte and int
 * pools share roundUp and Cache.
 */
package org.brasatra.idiom.pool;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class Pools {

	/**
	 * A pool that keeps up to maxCached released arrays. Sizes are rounded up to a power of two
	 * (at least 1024), and a request reuses a kept array of its rounded size.
	 */
	public static BytesPool createCachedBytesPool(final int maxCached) {
		final Cache<byte[]> cache = new Cache<byte[]>(maxCached);
		return new BytesPool() {
			@Override
			public byte[] retainBytes(final int minSize) {
				final int size = roundUp(minSize);
				final byte[] bytes = cache.poll(size);
				return null != bytes ? bytes : new byte[size];
			}

			@Override
			public void releaseBytes(final byte[] bytes) {
				// Only arrays whose length is already a rounded size are kept, so an array handed
				// out from the cache always has exactly the requested rounded size.
				if (null != bytes && roundUp(bytes.length) == bytes.length) {
					cache.offer(bytes.length, bytes);
				}
			}
		};
	}

	/**
	 * Same as createCachedBytesPool, for int arrays.
	 */
	public static IntsPool createCachedIntsPool(final int maxCached) {
		final Cache<int[]> cache = new Cache<int[]>(maxCached);
		return new IntsPool() {
			@Override
			public int[] retainInts(final int minSize) {
				final int size = roundUp(minSize);
				final int[] ints = cache.poll(size);
				return null != ints ? ints : new int[size];
			}

			@Override
			public void releaseInts(final int[] ints) {
				if (null != ints && roundUp(ints.length) == ints.length) {
					cache.offer(ints.length, ints);
				}
			}
		};
	}

	private static int roundUp(final int minSize) {
		if (minSize <= MIN_SIZE) {
			return MIN_SIZE;
		}
		// highestOneBit keeps only the top bit: 3000 gives 2048, which is doubled to 4096, while
		// an exact power such as 4096 is kept as it is. Any request up to 1024, including zero or
		// a negative one, gets 1024.
		final int high = Integer.highestOneBit(minSize);
		return high == minSize ? minSize : high << 1;
	}

	private static final class Cache<T> {
		Cache(final int maxCached) {
			this._maxCached = maxCached;
		}

		/**
		 * The methods are synchronized because one pool hands arrays to many threads.
		 */
		synchronized T poll(final int size) {
			final ArrayDeque<T> queue = this._free.get(size);
			if (null == queue || queue.isEmpty()) {
				return null;
			}
			// _count counts the arrays kept across all sizes, so maxCached limits the total rather
			// than each size.
			this._count--;
			return queue.poll();
		}

		synchronized void offer(final int size, final T array) {
			if (this._count >= this._maxCached) {
				// When the cache is full, the array is not kept and is left to the garbage
				// collector.
				return;
			}
			ArrayDeque<T> queue = this._free.get(size);
			if (null == queue) {
				queue = new ArrayDeque<T>();
				this._free.put(size, queue);
			}
			queue.offer(array);
			this._count++;
		}

		private final int _maxCached;
		private final Map<Integer, ArrayDeque<T>> _free = new HashMap<Integer, ArrayDeque<T>>();
		private int _count = 0;
	}

	private static final int MIN_SIZE = 1024;

	private Pools() {
	}
}
