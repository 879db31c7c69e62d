/*
 * Formats a file as exFAT with mkfs.exfat, then reads the boot sector for the sector and cluster
 * shifts, the FAT and cluster-heap offsets and the root cluster. It finds the allocation bitmap
 * entry in the root and keeps the bitmap in memory. folder and file take clusters through allocate
 * and write their data, then add appends the entry set to the parent directory's first cluster.
 * Clusters are marked only in the in-memory bitmap, so close must come last to write it back.
 */
package com.mellania.wifisd;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An exFAT card image: mkfs.exfat (exfatprogs) formats a file, then folders and files are
 * written into it: clusters marked in the allocation bitmap, a FAT chain or one contiguous run
 * (NoFatChain), and directory entry sets with their NameHash and SetChecksum.
 */
class ExFatImage {
	final RandomAccessFile raf;
	final int clusterShift, root;
	final long fat, heap;
	final byte[] bitmap;
	final long bitmapAt;

	ExFatImage(File file, int megabytes) throws Exception {
		file.delete();
		raf = new RandomAccessFile(file, "rw");
		raf.setLength(megabytes << 20);
		if (new ProcessBuilder("mkfs.exfat", file.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0)
			throw new IOException("mkfs.exfat failed");
		ByteBuffer b = read(0, 512);
		// Bytes-per-sector shift plus sectors-per-cluster shift; for example, 9 plus 3 gives 12,
		// which is 4096-byte clusters.
		clusterShift = b.get(108) + b.get(109);
		// The FAT offset is counted in sectors, so shifting by the sector shift turns it into
		// bytes.
		fat = (long) b.getInt(80) << b.get(108);
		heap = (long) b.getInt(88) << b.get(108);
		root = b.getInt(96);
		ByteBuffer d = read(offset(root), 1 << clusterShift);
		int i = 0;
		// Walks the root's 32-byte entries until the allocation bitmap entry, type 0x81; its first
		// cluster is at byte 20 and its length at byte 24.
		while (d.get(i) != (byte) 0x81)
			i += 32;
		bitmapAt = offset(d.getInt(i + 20));
		bitmap = read(bitmapAt, (int) d.getLong(i + 24)).array();
	}

	long offset(int cluster) {
		// Cluster numbers start at 2 at the heap's start; with 4 KB clusters, cluster 5 lies at
		// heap plus 12288.
		return heap + ((long) (cluster - 2) << clusterShift);
	}

	ByteBuffer read(long at, int length) throws IOException {
		byte[] b = new byte[length];
		raf.seek(at);
		raf.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Takes n free clusters in a row; a FAT chain runs backwards over them, so it is no single run. */
	int allocate(int n, boolean contiguous) throws IOException {
		// First-fit search: a used bit at j+k restarts the count just after it; with bits 0 to 2
		// used and n 2, j ends at 3.
		int j = 0;
		for (int k = 0; k < n; k++)
			if ((bitmap[(j + k) / 8] >> ((j + k) % 8) & 1) != 0) {
				j += k + 1;
				k = -1;
			}
		for (int k = j; k < j + n; k++) {
			bitmap[k / 8] |= 1 << (k % 8);
			if (!contiguous) {
				raf.seek(fat + 4L * (k + 2));
				// Cluster j+2 ends the chain, and each higher cluster points to the one below; for
				// j 3 and n 3, clusters 7→6→5, and 7 is returned as the first.
				raf.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(k == j ? -1 : k + 1).array());
			}
		}
		return j + 2 + (contiguous ? 0 : n - 1);
	}

	/** Adds a folder to the folder at cluster dir; returns its cluster. */
	int folder(int dir, String name) throws IOException {
		int c = allocate(1, false);
		raf.seek(offset(c));
		raf.write(new byte[1 << clusterShift]);
		add(dir, name, 0x10, c, 1 << clusterShift, false);
		return c;
	}

	void file(int dir, String name, byte[] data, boolean contiguous) throws IOException {
		// Rounds up to whole clusters: 20000 bytes in 4096-byte clusters is 5.
		int n = (data.length + (1 << clusterShift) - 1) >> clusterShift;
		int c = allocate(n, contiguous);
		// Writes upward for a run and downward for a chain, following the order allocate linked
		// them in.
		for (int k = 0, at = c; k < n; k++, at = contiguous ? at + 1 : at - 1) {
			raf.seek(offset(at));
			// The last cluster gets only the remainder, for example 20000 minus 16384 is 3616
			// bytes.
			raf.write(data, k << clusterShift, Math.min(1 << clusterShift, data.length - (k << clusterShift)));
		}
		add(dir, name, 0x20, c, data.length, contiguous);
	}

	void add(int dir, String name, int attributes, int cluster, long length, boolean contiguous) throws IOException {
		// Each name entry holds 15 UTF-16 characters; "Holiday photos 2024" has 19, so it needs 2
		// name entries and 4 entries in all.
		int names = (name.length() + 14) / 15;
		ByteBuffer e = ByteBuffer.allocate(32 * (2 + names)).order(ByteOrder.LITTLE_ENDIAN);
		e.put(0, (byte) 0x85).put(1, (byte) (1 + names)).putShort(4, (short) attributes);
		// Stream extension flags: 3 also sets NoFatChain for a contiguous run, and 1 leaves the
		// FAT chain in use.
		e.put(32, (byte) 0xC0).put(33, (byte) (contiguous ? 3 : 1)).put(35, (byte) name.length());
		e.putLong(40, length).putInt(52, cluster).putLong(56, length);
		int hash = 0;
		for (int k = 0; k < name.length(); k++) {
			e.put(64 + k / 15 * 32, (byte) 0xC1).putChar(66 + k / 15 * 32 + k % 15 * 2, name.charAt(k));
			char u = Character.toUpperCase(name.charAt(k));
			// NameHash takes each upcased character's low byte, then its high byte.
			hash = sum(sum(hash, u & 0xFF), u >> 8);
		}
		e.putShort(36, (short) hash);
		int check = 0;
		// SetChecksum covers every byte of the set except its own two bytes at 2 and 3.
		for (int k = 0; k < e.capacity(); k++)
			if (k != 2 && k != 3)
				check = sum(check, e.get(k) & 0xFF);
		e.putShort(2, (short) check);
		ByteBuffer d = read(offset(dir), 1 << clusterShift);
		int i = 0;
		// Appends at the first unused slot, type 0, in the directory's first cluster, which must
		// have room for the whole set.
		while (d.get(i) != 0)
			i += 32;
		raf.seek(offset(dir) + i);
		raf.write(e.array());
	}

	static int sum(int sum, int b) {
		// Rotates the 16-bit sum right by one, then adds the byte.
		return (((sum & 1) << 15) + (sum >> 1) + b) & 0xFFFF;
	}

	void close() throws IOException {
		// Writes the in-memory bitmap back, so every allocation must come before close.
		raf.seek(bitmapAt);
		raf.write(bitmap);
		raf.close();
	}
}
