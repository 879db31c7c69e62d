/*
 * Adapts fat32-lib's file system to this package's interfaces. Most calls pass straight through.
 * Directories, entries and files are wrapped on demand by directory, entry and file, and each of
 * these first looks up the fat32-lib object in an identity map. Iteration and opening an entry
 * both go through those lookups. File.readTo bypasses fat32-lib's reading and copies straight from
 * the device along the file's cluster runs.
 */
package de.zalteno.fs.fat;

import de.waldheinz.fs.fat.FatFile;
import de.waldheinz.fs.fat.FileClusters;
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
	private final BlockDevice device;
	private final boolean readOnly;
	private de.waldheinz.fs.fat.FatFileSystem fs;
	/**
	 * Keyed by identity, not equals, so each distinct fat32-lib object gets its own Directory,
	 * Entry or File. Access goes through synchronized methods.
	 */
	private final IdentityHashMap<Object, Object> wrappers = new IdentityHashMap<Object, Object>();

	public FatFileSystem(BlockDevice device, boolean readOnly) throws IOException {
		this.device = device;
		this.readOnly = readOnly;
		// Parsing happens in the constructor, so a failure reading the device surfaces from new.
		this.fs = de.waldheinz.fs.fat.FatFileSystem.read(device, readOnly);
	}

	public synchronized FsDirectory getRoot() throws IOException {
		return directory(fs.getRoot());
	}

	public String getVolumeLabel() {
		return fs.getVolumeLabel();
	}

	public FatType getFatType() {
		// Maps by constant name, so FatType needs a constant for every name fat32-lib returns,
		// otherwise valueOf throws IllegalArgumentException.
		return FatType.valueOf(fs.getFatType().name());
	}

	public synchronized void reset() throws IOException {
		fs = de.waldheinz.fs.fat.FatFileSystem.read(device, readOnly);
		// Clearing the map makes later lookups build fresh wrappers over the newly read objects.
		// Wrappers handed out earlier still point at the old objects.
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
					// Wraps lazily, so only the entries the caller actually reaches get wrappers.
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
			// Example: a 1000-byte file read at offset 900 into a buffer at position 0 with limit
			// 512 gets limit min(512, 100) = 100. An offset past the end gives limit = position,
			// so nothing is read.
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
		 * Hands each run of the file's clusters to the device, cut at the file's length.
		 */
		public void readTo(OutputStream out, long pos, long count) throws IOException {
			// Cuts count so the copy stops at the file's last byte. A pos at or past the end makes
			// count zero or less, and nothing is copied.
			count = Math.min(count, file.getLength() - pos);
			for (long[] run : FileClusters.runs((FatFile) file)) {
				// pos is relative to the current run: earlier runs are skipped by subtracting
				// their length, and pos becomes 0 after the first copy. Example: with runs of 4096
				// and 8192 bytes, pos 5000 and count 3000, the first run leaves pos 904, and the
				// second copies 3000 bytes starting 904 bytes into it.
				if (count > 0 && pos < run[1]) {
					long n = Math.min(count, run[1] - pos);
					// run[0] is an absolute device byte offset, so the bytes go from the device
					// straight to out.
					device.readTo(out, run[0] + pos, n);
					count -= n;
					pos = 0;
				} else {
					pos -= run[1];
				}
			}
		}

		public boolean isValid() {
			return file.isValid();
		}

		public boolean isReadOnly() {
			// Reports the flag the file system was opened with, not fat32-lib's own answer as
			// Directory and Entry do.
			return readOnly;
		}
	}
}
