// Stand-in for the Spriter runtime's Animation (com.brashmonkey.spriter), which no registry serves:
// one animation of an entity, its mainline and timelines, length in ms.
package com.brashmonkey.spriter;

public class Animation {

	final int length;
	final boolean looping;
	final Mainline.Key[] mainline;
	final Timeline[] timelines;

	Animation(int length, boolean looping, Mainline.Key[] mainline, Timeline[] timelines) {
		this.length = length;
		this.looping = looping;
		this.mainline = mainline;
		this.timelines = timelines;
	}
}
