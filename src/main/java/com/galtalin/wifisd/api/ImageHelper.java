package com.galtalin.wifisd.api;

/**
 * Finds the JPEG markers and headers that the thumbnail readers need. Each search returns the
 * index where the pattern starts, or -1.
 */
public class ImageHelper {

	/**
	 * Start of image (FF D8) within the first length bytes.
	 */
	public static int searchFFD8(byte[] data, int length) {
		return search(data, 0, Math.min(length, data.length), 0xFF, 0xD8);
	}

	/**
	 * End of image (FF D9) starting at from and no later than to.
	 */
	public static int searchFFD9(byte[] data, int from, int to) {
		return search(data, from, Math.min(to + 2, data.length), 0xFF, 0xD9);
	}

	/**
	 * The "JFIF" identifier of an APP0 segment right after the start of image.
	 */
	public static int searchJFIF(byte[] data) {
		return search(data, 0, Math.min(32, data.length), 'J', 'F', 'I', 'F', 0);
	}

	/**
	 * The "Exif" identifier of an APP1 segment within the first length bytes.
	 */
	public static int searchExif(byte[] data, int length) {
		return search(data, 0, Math.min(length, data.length), 'E', 'x', 'i', 'f', 0, 0);
	}

	/**
	 * An Intel (little-endian) TIFF header after the Exif identifier.
	 */
	public static int searchTIFF(byte[] data, int length, int exifIndex) {
		return search(data, exifIndex, Math.min(length, data.length), 'I', 'I', 0x2A, 0);
	}

	/**
	 * A Motorola (big-endian) TIFF header after the Exif identifier.
	 */
	public static int searchTIFF_M(byte[] data, int length, int exifIndex) {
		return search(data, exifIndex, Math.min(length, data.length), 'M', 'M', 0, 0x2A);
	}

	private static int search(byte[] data, int from, int end, int... pattern) {
		for (int i = Math.max(from, 0); i + pattern.length <= end; i++) {
			int j = 0;
			while (j < pattern.length && (data[i + j] & 0xFF) == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}
}
