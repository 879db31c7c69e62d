package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FileSystem;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.FsObject;
import de.zalteno.fs.ReadOnlyException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only exFAT file system, read from the boot sector, the FAT and the directory entry sets
 * (file, stream extension and file name entries). A directory, entry or file stays one object
 * until reset() reads the device again.
 */
public class ExFatFileSystem implements FileSystem {
	private final BlockDevice device;
	private int clusterShift; // log2 of the bytes in a cluster
	private long fatOffset, heapOffset, clusterCount, rootCluster; // offsets in bytes
	private Directory root;
	private int generation;
	private boolean closed;

	private ExFatFileSystem(BlockDevice device) {
		this.device = device;
	}

	/**
	 * Returns null unless the device holds an exFAT boot sector.
	 */
	public static FileSystem read(BlockDevice device, boolean readOnly) throws IOException {
		ByteBuffer boot = bytes(device, 0, 512);
		if (!"EXFAT   ".equals(new String(boot.array(), 3, 8, "US-ASCII")))
			return null;
		ExFatFileSystem fs = new ExFatFileSystem(device);
		fs.reset();
		return fs;
	}

	private static ByteBuffer bytes(BlockDevice device, long offset, int length) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		device.read(offset, b);
		b.rewind();
		return b;
	}

	public synchronized void reset() throws IOException {
		ByteBuffer boot = bytes(device, 0, 512);
		int sectorShift = boot.get(108);
		clusterShift = sectorShift + boot.get(109);
		fatOffset = (boot.getInt(80) & 0xFFFFFFFFL) << sectorShift;
		heapOffset = (boot.getInt(88) & 0xFFFFFFFFL) << sectorShift;
		clusterCount = boot.getInt(92) & 0xFFFFFFFFL;
		rootCluster = boot.getInt(96) & 0xFFFFFFFFL;
		root = null;
		generation++;
	}

	public synchronized FsDirectory getRoot() throws IOException {
		if (root == null)
			root = new Directory(new Stream(rootCluster, -1, false));
		return root;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isReadOnly() {
		return true;
	}

	public void flush() {
	}

	public void close() {
		closed = true;
	}

	/** Free and usable space are not counted, as with the FAT file system. */
	public long getFreeSpace() {
		return -1;
	}

	public long getUsableSpace() {
		return -1;
	}

	public long getTotalSpace() {
		return clusterCount << clusterShift;
	}

	/**
	 * The clusters of a file or directory as runs of {first cluster, cluster count}: one run when
	 * the stream has no FAT chain, else the FAT chain with neighbouring clusters joined.
	 */
	private class Stream {
		final long first;
		final boolean noChain;
		long length; // -1 for the root directory, whose length is its chain's
		List<long[]> runs;

		Stream(long first, long length, boolean noChain) {
			this.first = first;
			this.length = length;
			this.noChain = noChain;
		}

		synchronized List<long[]> runs() throws IOException {
			if (runs != null)
				return runs;
			runs = new ArrayList<long[]>();
			if (noChain) {
				runs.add(new long[] { first, (length + (1L << clusterShift) - 1) >> clusterShift });
				return runs;
			}
			long total = 0;
			for (long c = first; c >= 2 && c < clusterCount + 2; c = bytes(device, fatOffset + c * 4, 4).getInt() & 0xFFFFFFFFL) {
				long[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
				if (last != null && last[0] + last[1] == c)
					last[1]++;
				else
					runs.add(new long[] { c, 1 });
				total++;
			}
			if (length < 0)
				length = total << clusterShift;
			return runs;
		}

		/** Copies count bytes from pos into dest, or to out when dest is null, a run at a time. */
		void copy(long pos, long count, ByteBuffer dest, OutputStream out) throws IOException {
			count = Math.min(count, length - pos);
			for (long[] run : runs()) {
				long size = run[1] << clusterShift;
				if (count > 0 && pos < size) {
					long offset = heapOffset + ((run[0] - 2) << clusterShift) + pos;
					int n = (int) Math.min(count, size - pos);
					if (dest == null) {
						device.readTo(out, offset, n);
					} else {
						int limit = dest.limit();
						dest.limit(dest.position() + n);
						device.read(offset, dest);
						dest.limit(limit);
					}
					count -= n;
					pos = 0;
				} else {
					pos -= size;
				}
			}
		}
	}

	private class Node implements FsObject {
		final int created = generation;

		public boolean isValid() {
			return !closed && created == generation;
		}

		public boolean isReadOnly() {
			return true;
		}
	}

	private class Directory extends Node implements FsDirectory {
		final List<FsDirectoryEntry> entries = new ArrayList<FsDirectoryEntry>();

		/** Reads the entry sets: a file entry, then its stream extension and name entries. */
		Directory(Stream stream) throws IOException {
			stream.runs();
			ByteBuffer b = ByteBuffer.allocate((int) stream.length).order(ByteOrder.LITTLE_ENDIAN);
			stream.copy(0, stream.length, b, null);
			for (int i = 0; i + 64 <= b.limit() && b.get(i) != 0; i += 32) {
				int secondaries = b.get(i + 1) & 0xFF;
				if ((b.get(i) & 0xFF) != 0x85 || (b.get(i + 32) & 0xFF) != 0xC0 || i + 32 * (secondaries + 1) > b.limit())
					continue;
				char[] name = new char[b.get(i + 35) & 0xFF];
				for (int k = 0; k < name.length; k++)
					name[k] = b.getChar(i + 64 + k / 15 * 32 + 2 + k % 15 * 2);
				entries.add(new Entry(new String(name), (b.get(i + 4) & 0x10) != 0,
						new Stream(b.getInt(i + 52) & 0xFFFFFFFFL, b.getLong(i + 56), (b.get(i + 33) & 2) != 0)));
				i += 32 * secondaries;
			}
		}

		public Iterator<FsDirectoryEntry> iterator() {
			return entries.iterator();
		}
	}

	private class Entry extends Node implements FsDirectoryEntry {
		final String name;
		final boolean directory;
		final Stream stream;
		Directory dir;
		File file;

		Entry(String name, boolean directory, Stream stream) {
			this.name = name;
			this.directory = directory;
			this.stream = stream;
		}

		public String getName() {
			return name;
		}

		public boolean isFile() {
			return !directory;
		}

		public boolean isDirectory() {
			return directory;
		}

		public synchronized FsFile getFile() {
			if (directory)
				throw new UnsupportedOperationException("not a file");
			if (file == null)
				file = new File(stream);
			return file;
		}

		public synchronized FsDirectory getDirectory() throws IOException {
			if (!directory)
				throw new UnsupportedOperationException("not a directory");
			if (dir == null)
				dir = new Directory(stream);
			return dir;
		}

		public String toString() {
			return name;
		}
	}

	private class File extends Node implements FsFile {
		final Stream stream;

		File(Stream stream) {
			this.stream = stream;
		}

		public void flush() {
		}

		public void write(long offset, ByteBuffer src) throws ReadOnlyException {
			throw new ReadOnlyException();
		}

		/** Reads up to the end of the file; bytes of dest past it stay as they are. */
		public void read(long offset, ByteBuffer dest) throws IOException {
			stream.copy(offset, dest.remaining(), dest, null);
		}

		public long getLength() {
			return stream.length;
		}

		public void setLength(long length) throws ReadOnlyException {
			throw new ReadOnlyException();
		}

		public void readTo(OutputStream out, long pos, long count) throws IOException {
			stream.copy(pos, count, null, out);
		}
	}
}
