package org.brasatra.idiom.pool;

/**
 * Hands out byte arrays and takes them back for reuse.
 */
public interface BytesPool {
	/**
	 * A byte array of at least minSize bytes (its content is undefined).
	 */
	public byte[] retainBytes(final int minSize);

	/**
	 * Gives back an array got from retainBytes; the caller uses it no more.
	 */
	public void releaseBytes(final byte[] bytes);
}
