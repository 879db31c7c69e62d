package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FileSystem;

import java.io.IOException;

/**
 * A read-only exFAT file system.
 */
public class ExFatFileSystem {
	/**
	 * Returns null unless the device holds an exFAT boot sector.
	 */
	public static FileSystem read(BlockDevice device, boolean readOnly) throws IOException {
		return null;
	}
}
