/*
 * Part of the card stand-in: makes the stand-in card's disk images. A fresh image holds a FAT16 or
 * FAT32 volume (at sector 0, or behind an MBR) with sample photos (plain JFIF, EXIF with a thumbnail
 * in either byte order), a TIFF-style RAW with an embedded JPEG, music, video and text in
 * DCIM/100MEDIA. Files can be added to or read from an image.
 */
package cardstub;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * make builds the image and, with mbr, writes one partition entry starting at sector 2048, then
 * wraps the disk in a Volume that adds the partition's byte offset to every read and write, so the
 * FAT formatter and file system see the volume as beginning at byte 0. put walks the
 * slash-separated path, creating missing folders, and sets the file's length before writing its
 * bytes. addFile and read reopen the image through open: offset 0 when byte 0 is 0xEB or byte 2 is
 * 0x90, else the start sector of the first MBR entry times 512.
 */
public class SampleCard {
	static final int PARTITION_LBA = 2048;
	static final String DIR = "DCIM/100MEDIA/";

	public static File make(File image, boolean fat32, boolean mbr) throws IOException {
		image.delete();
		long size = (fat32 ? 40L : 16L) << 20;
		FileDisk disk = FileDisk.create(image, size + (mbr ? PARTITION_LBA * 512 : 0));
		if (mbr) {
			ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
			b.put(0x1BE, (byte) 0x80).put(0x1C2, (byte) (fat32 ? 0x0C : 0x06));
			b.putInt(0x1C6, PARTITION_LBA).putInt(0x1CA, (int) (size / 512)).putShort(510, (short) 0xAA55);
			disk.write(0, b);
		}
		Volume v = new Volume(disk, mbr ? PARTITION_LBA * 512L : 0);
		FatFileSystem fs = SuperFloppyFormatter.get(v).setFatType(fat32 ? FatType.FAT32 : FatType.FAT16)
				.setVolumeLabel("SAMPLE").format();
		put(fs, DIR + "SMALL.JPG", jpeg(160, 120, 0xC02020));
		put(fs, DIR + "EXIF_II.JPG", exifJpeg(true));
		put(fs, DIR + "EXIF_MM.JPG", exifJpeg(false));
		put(fs, DIR + "PHOTO.NEF", nef());
		put(fs, DIR + "SONG.MP3", mp3());
		put(fs, DIR + "CLIP.MP4", mp4());
		put(fs, DIR + "CLIP.AVI", avi());
		put(fs, DIR + "NOTES.TXT", "Sample card notes.\nPhotos, a song and two clips are in this folder.\n".getBytes());
		fs.close();
		disk.close();
		return image;
	}

	public static void addFile(File image, String path, byte[] data) throws IOException {
		Volume v = open(image, false);
		FatFileSystem fs = FatFileSystem.read(v, false);
		put(fs, path, data);
		fs.close();
		v.close();
	}

	public static byte[] read(File image, String path) throws IOException {
		Volume v = open(image, true);
		try {
			FsDirectory dir = FatFileSystem.read(v, true).getRoot();
			String[] names = path.split("/");
			for (int i = 0; i < names.length - 1; i++)
				dir = dir.getEntry(names[i]).getDirectory();
			FsFile f = dir.getEntry(names[names.length - 1]).getFile();
			ByteBuffer b = ByteBuffer.allocate((int) f.getLength());
			f.read(0, b);
			return b.array();
		} finally {
			v.close();
		}
	}

	/** A plain JFIF JPEG of one colour with a faint ripple. */
	public static byte[] jpeg(int width, int height, int rgb) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				img.setRGB(x, y, rgb ^ ((x * x + y * y) >> 3 & 0x1F) * 0x010101);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** A blue 640x480 photo whose EXIF APP1 (Intel or Motorola order) carries an orange 80x60 thumbnail in IFD1. */
	public static byte[] exifJpeg(boolean intel) {
		byte[] main = jpeg(640, 480, 0x2050C0), thumb = jpeg(80, 60, 0xE09020);
		int skip = 4 + ((main[4] & 0xFF) << 8 | main[5] & 0xFF); // SOI and the JFIF APP0
		ByteBuffer b = ByteBuffer.allocate(68 + thumb.length + main.length - skip);
		b.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) (64 + thumb.length)).put("Exif\0\0".getBytes());
		b.order(intel ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).put((intel ? "II" : "MM").getBytes());
		b.putShort((short) 42).putInt(8);
		b.putShort((short) 1).putShort((short) 0x112).putShort((short) 3).putInt(1).putShort((short) 1).putShort((short) 0).putInt(26);
		b.putShort((short) 2).putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(56);
		b.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0);
		return b.put(thumb).put(main, skip, main.length - skip).array();
	}

	/** A big-endian TIFF RAW: IFD0 (Make, SubIFDs), a sub IFD pointing at a full JPEG past the first 256 KB. */
	static byte[] nef() {
		byte[] photo = jpeg(640, 480, 0x30A040);
		int at = 384 * 1024;
		ByteBuffer b = ByteBuffer.allocate(at + photo.length);
		b.put("MM".getBytes()).putShort((short) 42).putInt(8);
		b.putShort((short) 2).putShort((short) 0x10F).putShort((short) 2).putInt(18).putInt(38);
		b.putShort((short) 0x14A).putShort((short) 4).putInt(1).putInt(56).putInt(0);
		b.put("NIKON CORPORATION\0".getBytes());
		b.putShort((short) 2).putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(at);
		b.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(photo.length).putInt(0);
		for (int i = b.position(); i < at; i++)
			b.put((byte) (i * 31 >> 4));
		return b.put(photo).array();
	}

	static byte[] mp3() {
		ByteBuffer b = ByteBuffer.allocate(10 + 12 * 417);
		b.put("ID3\3\0\0\0\0\0\0".getBytes());
		while (b.hasRemaining())
			b.putInt(0xFFFB9064).position(b.position() + 413);
		return b.array();
	}

	static byte[] mp4() {
		return box("ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(), box("moov", box("mvhd", new byte[100])), box("mdat", new byte[20000]));
	}

	static byte[] box(String type, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		ByteBuffer b = ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(type.getBytes());
		return b.put(out.toByteArray()).array();
	}

	static byte[] avi() {
		ByteBuffer b = ByteBuffer.allocate(20480).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(20472).put("AVI LIST".getBytes()).putInt(68).put("hdrlavih".getBytes()).putInt(56);
		b.putInt(40000).position(b.position() + 52);
		b.put("LIST".getBytes()).putInt(b.remaining() - 4).put("movi".getBytes());
		return b.array();
	}

	static void put(FatFileSystem fs, String path, byte[] data) throws IOException {
		String[] names = path.split("/");
		FsDirectory dir = fs.getRoot();
		for (int i = 0; i < names.length - 1; i++) {
			FsDirectoryEntry e = dir.getEntry(names[i]);
			dir = (e != null ? e : dir.addDirectory(names[i])).getDirectory();
		}
		FsDirectoryEntry e = dir.getEntry(names[names.length - 1]);
		FsFile f = (e != null ? e : dir.addFile(names[names.length - 1])).getFile();
		f.setLength(data.length);
		f.write(0, ByteBuffer.wrap(data));
		f.flush();
	}

	static Volume open(File image, boolean readOnly) throws IOException {
		FileDisk disk = new FileDisk(image, readOnly);
		ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		disk.read(0, b);
		boolean boot = (b.get(0) & 0xFF) == 0xEB || (b.get(2) & 0xFF) == 0x90;
		return new Volume(disk, boot ? 0 : (b.getInt(0x1C6) & 0xFFFFFFFFL) * 512);
	}

	/** The FAT volume: the image from a byte offset on. */
	static class Volume implements BlockDevice {
		final FileDisk disk;
		final long start;

		Volume(FileDisk disk, long start) {
			this.disk = disk;
			this.start = start;
		}

		public long getSize() throws IOException {
			return disk.getSize() - start;
		}

		public void read(long offset, ByteBuffer dest) throws IOException {
			disk.read(start + offset, dest);
		}

		public void write(long offset, ByteBuffer src) throws IOException {
			disk.write(start + offset, src);
		}

		public void flush() throws IOException {
			disk.flush();
		}

		public int getSectorSize() {
			return 512;
		}

		public void close() throws IOException {
			disk.close();
		}

		public boolean isClosed() {
			return disk.isClosed();
		}

		public boolean isReadOnly() {
			return disk.isReadOnly();
		}
	}
}
