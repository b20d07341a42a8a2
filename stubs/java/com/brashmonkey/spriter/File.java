// Stand-in for the Spriter runtime's File (com.brashmonkey.spriter), which no registry serves:
// one <file> of an SCML folder, with its default pivot.
package com.brashmonkey.spriter;

public class File {

	public final String name;
	public final float pivotX;
	public final float pivotY;

	File(String name, float pivotX, float pivotY) {
		this.name = name;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}
}
