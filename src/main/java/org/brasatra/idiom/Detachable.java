/*
 * The common cancel handle of the agents' transactions and tasks.
 */
package org.brasatra.idiom;

/**
 * A running task that can be cancelled: after detach() its reactor is called no more.
 */
public interface Detachable {
	public void detach() throws Exception;
}
