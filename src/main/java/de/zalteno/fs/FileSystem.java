/*
 * Abstracts a mountable file system: its root directory, closed and read-only state, flushing,
 * closing, resetting, and free, usable and total space.
 */
package de.zalteno.fs;

import java.io.IOException;

public interface FileSystem {
	FsDirectory getRoot() throws IOException;
	public boolean isClosed();
	public boolean isReadOnly();
	public void flush() throws IOException;
	public void close() throws IOException;
	public long getFreeSpace() throws IOException;
	public long getUsableSpace() throws IOException;
	public void reset() throws IOException;
	public long getTotalSpace() throws IOException;
}
