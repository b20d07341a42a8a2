// Stand-in for the Spriter runtime's FileReference (com.brashmonkey.spriter), which no registry serves:
// names one image of an SCML file by its folder id and file id.
package com.brashmonkey.spriter;

public class FileReference {

	public final int folder;
	public final int file;

	public FileReference(int folder, int file) {
		this.folder = folder;
		this.file = file;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		return o instanceof FileReference && ((FileReference) o).folder == folder && ((FileReference) o).file == file;
	}

	@Override
	public int hashCode() {
		return folder * 10000 + file;
	}
}
