package com.mellania.wifisd;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** Card images for the tests: a FAT16 or FAT32 volume, alone or in an MBR partition, with DCIM/100MEDIA. */
public class TestImages {
	static final int PARTITION_LBA = 2048;

	public static File make(File image, boolean fat32, boolean mbr) throws IOException {
		long volume = (fat32 ? 40L : 16L) << 20;
		long start = mbr ? PARTITION_LBA * 512L : 0;
		FileDisk disk = FileDisk.create(image, start + volume);
		BlockDevice dev = mbr ? new Offset(disk, start) : disk;
		FatFileSystem fs = SuperFloppyFormatter.get(dev).setFatType(fat32 ? FatType.FAT32 : FatType.FAT16).format();
		FsDirectory media = fs.getRoot().addDirectory("DCIM").getDirectory().addDirectory("100MEDIA").getDirectory();
		media.addFile("NOTE.TXT").getFile().write(0, ByteBuffer.wrap("hello".getBytes()));
		fs.close();
		disk.close();
		if (mbr)
			try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
				byte[] s = new byte[512];
				s[0x1C2] = (byte) (fat32 ? 0x0C : 0x06);
				le(s, 0x1C6, PARTITION_LBA);
				le(s, 0x1CA, (int) (volume / 512));
				s[510] = 0x55;
				s[511] = (byte) 0xAA;
				f.write(s);
			}
		return image;
	}

	private static void le(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}

	/** The disk seen from a byte offset on: the partition. */
	static class Offset implements BlockDevice {
		final BlockDevice d;
		final long start;

		Offset(BlockDevice d, long start) {
			this.d = d;
			this.start = start;
		}

		public long getSize() throws IOException {
			return d.getSize() - start;
		}

		public void read(long at, ByteBuffer b) throws IOException {
			d.read(start + at, b);
		}

		public void write(long at, ByteBuffer b) throws IOException {
			d.write(start + at, b);
		}

		public void flush() throws IOException {
			d.flush();
		}

		public int getSectorSize() throws IOException {
			return d.getSectorSize();
		}

		public void close() throws IOException {
		}

		public boolean isClosed() {
			return d.isClosed();
		}

		public boolean isReadOnly() {
			return d.isReadOnly();
		}
	}
}
