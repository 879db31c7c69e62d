/*
 * Treats a file as bytes addressed by offset, with buffer reads and writes, length control,
 * flushing, and copying count bytes from pos into a stream.
 */
package de.zalteno.fs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface FsFile extends FsObject {
	void flush() throws IOException;
	void write(long offset, ByteBuffer src) throws ReadOnlyException, IOException;
	void read(long offset, ByteBuffer dest) throws IOException;
	long getLength();
	void setLength(long length) throws IOException;
	void readTo(OutputStream out, long pos, long count) throws IOException;
}
