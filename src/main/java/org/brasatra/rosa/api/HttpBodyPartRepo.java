/*
 * Stores HTTP body parts keyed by URI; every method may throw a checked exception, which callers
 * must handle.
 */
package org.brasatra.rosa.api;

import java.net.URI;

/**
 * Store of HTTP bodies by URI.
 */
public interface HttpBodyPartRepo {
	public void put(final URI uri, final HttpBodyPart bodyPart) throws Exception;

	/**
	 * The stored part, or null.
	 */
	public HttpBodyPart get(final URI uri) throws Exception;

	public void remove(final URI uri) throws Exception;
}
