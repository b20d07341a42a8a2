/*
 * Reference-counted byte content that can be shared between threads; each holder calls retain to
 * keep it and release when done, and genInputStream reads it from the start each time.
 */
package org.brasatra.idiom.block;

import java.io.InputStream;

/**
 * A reference counted block of bytes. It starts with one reference; the last release() frees it,
 * after which it must not be used.
 */
public interface Blob {
	/**
	 * A new stream over the whole content.
	 */
	public InputStream genInputStream();

	public long length();

	public void retain();

	public void release();
}
