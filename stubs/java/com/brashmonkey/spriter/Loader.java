// Stand-in for the Spriter runtime's Loader (com.brashmonkey.spriter), which no registry serves:
// loads, through the subclass, the resource of every file the SCML names, under a root folder.
package com.brashmonkey.spriter;

import java.util.HashMap;
import java.util.Map;

public abstract class Loader<R> {

	protected Data data;
	protected String root = "";
	private final Map<FileReference, R> resources = new HashMap<FileReference, R>();

	public Loader(Data data) {
		this.data = data;
	}

	protected abstract R loadResource(FileReference ref);

	public void load(String root) {
		this.root = root;
		for (int folder = 0; folder < data.folders.size(); folder++) {
			for (int file = 0; file < data.folders.get(folder).length; file++) {
				final FileReference ref = new FileReference(folder, file);
				resources.put(ref, loadResource(ref));
			}
		}
	}

	public R get(FileReference ref) {
		return resources.get(ref);
	}
}
