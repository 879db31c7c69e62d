package de.zalteno.fs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A device of sectors that fat32-lib can read, and that can also hand a run of bytes straight to
 * a stream.
 */
public interface BlockDevice extends de.waldheinz.fs.BlockDevice {
	/**
	 * Copies length bytes from devOffset to dest.
	 */
	void readTo(OutputStream dest, long devOffset, long length) throws IOException;
}
