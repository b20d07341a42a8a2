// Stand-in for the Spriter runtime's Timeline (com.brashmonkey.spriter), which no registry serves:
// the keys of one sprite object over the animation, and their interpolation.
package com.brashmonkey.spriter;

public class Timeline {

	final Key[] keys;

	Timeline(Key[] keys) {
		this.keys = keys;
	}

	public static class Key {

		final int time;
		/** 1 turns counter-clockwise to the next key, -1 clockwise, 0 holds the angle. */
		final int spin;
		/** curve_type "instant": the key holds until the next one. */
		final boolean instant;
		final Object object;

		Key(int time, int spin, boolean instant, Object object) {
			this.time = time;
			this.spin = spin;
			this.instant = instant;
			this.object = object;
		}

		/**
		 * A sprite object in Spriter's space: y points up, angles in degrees counter-clockwise,
		 * pivot as fractions of the image from its left and bottom edges.
		 */
		public static class Object {

			public final FileReference ref;
			public float x, y, angle, scaleX, scaleY, pivotX, pivotY, alpha;

			Object(FileReference ref, float x, float y, float angle, float scaleX, float scaleY, float pivotX,
					float pivotY, float alpha) {
				this.ref = ref;
				this.x = x;
				this.y = y;
				this.angle = angle;
				this.scaleX = scaleX;
				this.scaleY = scaleY;
				this.pivotX = pivotX;
				this.pivotY = pivotY;
				this.alpha = alpha;
			}

			/** This object moved t (0..1) of the way to next, the angle turning as spin says. */
			Object tween(Object next, float t, int spin) {
				float to = next.angle;
				if (spin > 0 && to < angle) {
					to += 360;
				} else if (spin < 0 && to > angle) {
					to -= 360;
				} else if (spin == 0) {
					to = angle;
				}
				return new Object(ref, lerp(x, next.x, t), lerp(y, next.y, t), lerp(angle, to, t),
						lerp(scaleX, next.scaleX, t), lerp(scaleY, next.scaleY, t), lerp(pivotX, next.pivotX, t),
						lerp(pivotY, next.pivotY, t), lerp(alpha, next.alpha, t));
			}

			private static float lerp(float a, float b, float t) {
				return a + (b - a) * t;
			}
		}
	}
}
