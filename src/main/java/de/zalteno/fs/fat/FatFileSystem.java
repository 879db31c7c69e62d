package de.zalteno.fs.fat;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FileSystem;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.ReadOnlyException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A FAT12/16/32 file system read by fat32-lib. Each fat32-lib object is handed out under one
 * wrapper, so an entry stays the same object until reset() reads the device again.
 */
public class FatFileSystem implements FileSystem {
	private static final int CHUNK = 64 * 1024;

	private final BlockDevice device;
	private final boolean readOnly;
	private de.waldheinz.fs.fat.FatFileSystem fs;
	private final IdentityHashMap<Object, Object> wrappers = new IdentityHashMap<Object, Object>();

	public FatFileSystem(BlockDevice device, boolean readOnly) throws IOException {
		this.device = device;
		this.readOnly = readOnly;
		this.fs = de.waldheinz.fs.fat.FatFileSystem.read(device, readOnly);
	}

	public synchronized FsDirectory getRoot() throws IOException {
		return directory(fs.getRoot());
	}

	public String getVolumeLabel() {
		return fs.getVolumeLabel();
	}

	public FatType getFatType() {
		return FatType.valueOf(fs.getFatType().name());
	}

	public synchronized void reset() throws IOException {
		fs = de.waldheinz.fs.fat.FatFileSystem.read(device, readOnly);
		wrappers.clear();
	}

	public boolean isClosed() {
		return fs.isClosed();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void flush() throws IOException {
		fs.flush();
	}

	public void close() throws IOException {
		fs.close();
	}

	public long getFreeSpace() {
		return fs.getFreeSpace();
	}

	public long getUsableSpace() {
		return fs.getUsableSpace();
	}

	public long getTotalSpace() {
		return fs.getTotalSpace();
	}

	private synchronized Directory directory(de.waldheinz.fs.FsDirectory dir) {
		Directory d = (Directory) wrappers.get(dir);
		if (d == null) {
			d = new Directory(dir);
			wrappers.put(dir, d);
		}
		return d;
	}

	private synchronized Entry entry(de.waldheinz.fs.FsDirectoryEntry e) {
		Entry d = (Entry) wrappers.get(e);
		if (d == null) {
			d = new Entry(e);
			wrappers.put(e, d);
		}
		return d;
	}

	private synchronized File file(de.waldheinz.fs.FsFile f) {
		File d = (File) wrappers.get(f);
		if (d == null) {
			d = new File(f);
			wrappers.put(f, d);
		}
		return d;
	}

	private class Directory implements FsDirectory {
		final de.waldheinz.fs.FsDirectory dir;

		Directory(de.waldheinz.fs.FsDirectory dir) {
			this.dir = dir;
		}

		public Iterator<FsDirectoryEntry> iterator() {
			final Iterator<de.waldheinz.fs.FsDirectoryEntry> it = dir.iterator();
			return new Iterator<FsDirectoryEntry>() {
				public boolean hasNext() {
					return it.hasNext();
				}

				public FsDirectoryEntry next() {
					return entry(it.next());
				}
			};
		}

		public boolean isValid() {
			return dir.isValid();
		}

		public boolean isReadOnly() {
			return dir.isReadOnly();
		}
	}

	private class Entry implements FsDirectoryEntry {
		final de.waldheinz.fs.FsDirectoryEntry entry;

		Entry(de.waldheinz.fs.FsDirectoryEntry entry) {
			this.entry = entry;
		}

		public String getName() {
			return entry.getName();
		}

		public boolean isFile() {
			return entry.isFile();
		}

		public boolean isDirectory() {
			return entry.isDirectory();
		}

		public FsFile getFile() throws IOException {
			return file(entry.getFile());
		}

		public FsDirectory getDirectory() throws IOException {
			return directory(entry.getDirectory());
		}

		public boolean isValid() {
			return entry.isValid();
		}

		public boolean isReadOnly() {
			return entry.isReadOnly();
		}

		public String toString() {
			return entry.getName();
		}
	}

	private class File implements FsFile {
		final de.waldheinz.fs.FsFile file;

		File(de.waldheinz.fs.FsFile file) {
			this.file = file;
		}

		public void flush() throws IOException {
			file.flush();
		}

		public void write(long offset, ByteBuffer src) throws ReadOnlyException, IOException {
			file.write(offset, src);
		}

		/**
		 * Reads stop at the end of the file: callers read whole sectors, which fat32-lib refuses past
		 * the end.
		 */
		public void read(long offset, ByteBuffer dest) throws IOException {
			int limit = dest.limit();
			dest.limit((int) Math.min(limit, dest.position() + Math.max(0, file.getLength() - offset)));
			file.read(offset, dest);
			dest.limit(limit);
		}

		public long getLength() {
			return file.getLength();
		}

		public void setLength(long length) throws IOException {
			file.setLength(length);
		}

		/**
		 * fat32-lib keeps the cluster chain to itself, so the bytes go through a buffer a chunk at a
		 * time.
		 */
		public void readTo(OutputStream out, long pos, long count) throws IOException {
			ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(CHUNK, Math.max(count, 0)));
			while (count > 0) {
				buffer.clear();
				buffer.limit((int) Math.min(buffer.capacity(), count));
				file.read(pos, buffer);
				out.write(buffer.array(), 0, buffer.position());
				pos += buffer.position();
				count -= buffer.position();
			}
		}

		public boolean isValid() {
			return file.isValid();
		}

		public boolean isReadOnly() {
			return readOnly;
		}
	}
}
