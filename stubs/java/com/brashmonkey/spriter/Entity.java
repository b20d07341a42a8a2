// Stand-in for the Spriter runtime's Entity (com.brashmonkey.spriter), which no registry serves:
// one character of an SCML file and its animations.
package com.brashmonkey.spriter;

import java.util.ArrayList;
import java.util.List;

public class Entity {

	final List<Animation> animations = new ArrayList<Animation>();

	Animation getAnimation(int index) {
		return animations.get(index);
	}
}
