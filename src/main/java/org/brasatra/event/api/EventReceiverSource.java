/*
 * Pairs a name with the ExectionLoop on which callbacks for that name run.
 */
package org.brasatra.event.api;

import org.brasatra.idiom.ExectionLoop;

/**
 * Where the events (reactor callbacks) of a component are delivered: the loop they run on.
 */
public interface EventReceiverSource {
	public String name();

	public ExectionLoop exectionLoop();
}
