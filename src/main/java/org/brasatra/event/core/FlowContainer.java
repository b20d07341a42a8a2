/*
 * Holds one name and makes EventReceiverSources that carry it; all sources from one container
 * share the name and differ only in their loop.
 */
package org.brasatra.event.core;

import org.brasatra.event.api.EventReceiverSource;
import org.brasatra.idiom.ExectionLoop;

/**
 * A named group of event sources.
 */
public class FlowContainer {

	public FlowContainer(final String name) {
		this._name = name;
	}

	/**
	 * An event source whose events run on loop.
	 */
	public EventReceiverSource genEventReceiverSource(final ExectionLoop loop) {
		// Each call makes a new object. The anonymous class does not override equals, so equality
		// is identity, and two sources made for the same loop are not equal.
		return new EventReceiverSource() {
			@Override
			public String name() {
				return _name;
			}

			@Override
			public ExectionLoop exectionLoop() {
				return loop;
			}

			@Override
			public String toString() {
				return "EventReceiverSource[" + _name + "]";
			}
		};
	}

	private final String _name;
}
