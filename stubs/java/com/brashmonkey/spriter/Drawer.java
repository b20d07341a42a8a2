// Stand-in for the Spriter runtime's Drawer (com.brashmonkey.spriter), which no registry serves:
// hands each sprite object a Player shows, back to front, to the platform drawing of a subclass.
package com.brashmonkey.spriter;

public abstract class Drawer<R> {

	protected Loader<R> loader;

	public Drawer(Loader<R> loader) {
		this.loader = loader;
	}

	public void draw(Player player) {
		for (Timeline.Key.Object object : player.objects) {
			draw(object);
		}
	}

	public abstract void draw(Timeline.Key.Object object);
}
