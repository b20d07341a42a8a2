/*
 * Declares a store where objects are updated or removed under string keys.
 */
package org.brasatra.rosa.spi;

public interface ObjectMemo {
	public void updateToMemo(final String key, final Object value);
	public void removeFromMemo(final String key);
}
