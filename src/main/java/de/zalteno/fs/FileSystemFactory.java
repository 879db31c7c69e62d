package de.zalteno.fs;

import de.zalteno.fs.fat.FatFileSystem;

import java.io.IOException;

public class FileSystemFactory {
	/**
	 * Reads the FAT file system on the device.
	 */
	public static FileSystem create(BlockDevice device, boolean readOnly) throws IOException {
		return new FatFileSystem(device, readOnly);
	}
}
