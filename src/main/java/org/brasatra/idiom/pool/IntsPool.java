package org.brasatra.idiom.pool;

/**
 * Hands out int arrays and takes them back for reuse.
 */
public interface IntsPool {
	/**
	 * An int array of at least minSize ints (its content is undefined).
	 */
	public int[] retainInts(final int minSize);

	/**
	 * Gives back an array got from retainInts; the caller uses it no more.
	 */
	public void releaseInts(final int[] ints);
}
