/*
 * A one-argument function, used in SIVLoader to make a reactor for each load.
 */
package org.brasatra.idiom;

public interface Function<A, B> {
	public B apply(final A input);
}
