// Stand-in for the Spriter runtime's Player (com.brashmonkey.spriter), which no registry serves:
// plays one animation of an entity, advancing its time by speed on each update and tweening the
// timeline keys that the current mainline key shows.
package com.brashmonkey.spriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Player {

	private final Entity entity;
	private Animation animation;
	private int time;
	private int speed = 15;
	private Mainline.Key currentKey;
	/** The tweened objects of the current key, back to front. */
	final List<Timeline.Key.Object> objects = new ArrayList<Timeline.Key.Object>();

	public Player(Entity entity) {
		this.entity = entity;
		setAnimation(0);
	}

	public void setAnimation(int index) {
		animation = entity.getAnimation(index);
		time = 0;
		currentKey = null;
		objects.clear();
	}

	public Mainline.Key getCurrentKey() {
		return currentKey;
	}

	public void update() {
		time += speed;
		if (time >= animation.length) {
			time = animation.looping && animation.length > 0 ? time % animation.length : animation.length;
		}
		currentKey = animation.mainline[0];
		for (Mainline.Key k : animation.mainline) {
			if (k.time <= time) {
				currentKey = k;
			}
		}
		final List<Mainline.ObjectRef> refs = new ArrayList<Mainline.ObjectRef>();
		Collections.addAll(refs, currentKey.objectRefs);
		Collections.sort(refs, new Comparator<Mainline.ObjectRef>() {
			@Override
			public int compare(Mainline.ObjectRef a, Mainline.ObjectRef b) {
				return a.zIndex - b.zIndex;
			}
		});
		objects.clear();
		for (Mainline.ObjectRef ref : refs) {
			// Each object keeps its own timeline values; bone keys and parent transforms, which
			// the Spriter runtime applies, play no part here.
			objects.add(tween(animation.timelines[ref.timeline].keys, ref.key));
		}
	}

	/** The object of keys[index] or of a later key already reached, moved toward the key after it. */
	private Timeline.Key.Object tween(Timeline.Key[] keys, int index) {
		while (index + 1 < keys.length && keys[index + 1].time <= time) {
			index++;
		}
		final Timeline.Key key = keys[index];
		Timeline.Key next = null;
		int nextTime = 0;
		if (index + 1 < keys.length) {
			next = keys[index + 1];
			nextTime = next.time;
		} else if (animation.looping && keys.length > 1) {
			next = keys[0];
			nextTime = next.time + animation.length;
		}
		if (next == null || key.instant || nextTime <= key.time) {
			return key.object.tween(key.object, 0, 0);
		}
		return key.object.tween(next.object, (float) (time - key.time) / (nextTime - key.time), key.spin);
	}
}
