/*
 * Wraps a byte array as a Blob whose atomic count starts at one. The release that brings the count
 * to zero clears the array reference and hands the array to the pool, after which genInputStream
 * throws.
 */
package org.brasatra.idiom.block;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.brasatra.idiom.pool.BytesPool;

/**
 * A Blob over the first length bytes of an array; the array goes back to the pool (when there is
 * one) at the last release.
 */
public class BytesBlob implements Blob {

	public BytesBlob(final byte[] bytes, final int length, final BytesPool poolOrNull) {
		this._bytes = bytes;
		this._length = length;
		this._pool = poolOrNull;
	}

	@Override
	public InputStream genInputStream() {
		final byte[] bytes = this._bytes;
		if (null == bytes) {
			throw new IllegalStateException("blob already released");
		}
		// Only the first _length bytes are read, because the array may be larger, such as a
		// 2048-byte pooled array that holds 1500 bytes.
		return new ByteArrayInputStream(bytes, 0, this._length);
	}

	@Override
	public long length() {
		return this._length;
	}

	@Override
	public void retain() {
		// Retaining is only valid while the count is still positive, meaning someone still holds a
		// reference.
		if (this._refCount.getAndIncrement() <= 0) {
			throw new IllegalStateException("retain a released blob");
		}
	}

	@Override
	public void release() {
		// The count is decremented atomically first, so exactly one caller sees zero and gives the
		// array back, even when releases run concurrently.
		final int count = this._refCount.decrementAndGet();
		if (0 == count) {
			final byte[] bytes = this._bytes;
			// _bytes is volatile and is nulled before the array is handed back, so genInputStream
			// on another thread sees the blob as released.
			this._bytes = null;
			if (null != this._pool) {
				this._pool.releaseBytes(bytes);
			}
		} else if (count < 0) {
			throw new IllegalStateException("release a released blob");
		}
	}

	private volatile byte[] _bytes;
	private final int _length;
	private final BytesPool _pool;
	private final AtomicInteger _refCount = new AtomicInteger(1);
}
