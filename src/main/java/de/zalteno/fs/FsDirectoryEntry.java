/*
 * A named directory item; getFile or getDirectory opens it according to its kind.
 */
package de.zalteno.fs;

import java.io.IOException;

public interface FsDirectoryEntry extends FsObject {
	String getName();
	boolean isFile();
	boolean isDirectory();
	FsFile getFile() throws IOException;
	FsDirectory getDirectory() throws IOException;
}
