// Stand-in for the Spriter runtime's Data (com.brashmonkey.spriter), which no registry serves:
// what an SCML file holds, its folders of images and its entities.
package com.brashmonkey.spriter;

import java.util.ArrayList;
import java.util.List;

public class Data {

	final List<File[]> folders = new ArrayList<File[]>();
	final List<Entity> entities = new ArrayList<Entity>();

	public Entity getEntity(int index) {
		return entities.get(index);
	}

	public File getFile(FileReference ref) {
		return folders.get(ref.folder)[ref.file];
	}
}
