// Stand-in for the Spriter runtime's Mainline (com.brashmonkey.spriter), which no registry serves:
// its keys say which timeline keys are shown from their time on, and in which z order.
package com.brashmonkey.spriter;

public class Mainline {

	public static class Key {

		public final int time;
		final ObjectRef[] objectRefs;

		Key(int time, ObjectRef[] objectRefs) {
			this.time = time;
			this.objectRefs = objectRefs;
		}
	}

	static class ObjectRef {

		final int timeline;
		final int key;
		final int zIndex;

		ObjectRef(int timeline, int key, int zIndex) {
			this.timeline = timeline;
			this.key = key;
			this.zIndex = zIndex;
		}
	}
}
