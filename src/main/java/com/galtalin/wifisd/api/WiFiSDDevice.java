/*
 * Represents one card found on the network and stores the details reported for it: address, MAC,
 * firmware, interface and capacity in sectors. It also acts as a read-only BlockDevice so the
 * de.zalteno.fs library can mount its contents. Block reads are passed to WiFiSDManager, and
 * constructFileSystem builds fs on top of this device and logs the root directory. Capacity must
 * be set before getSize, readTo and write can give meaningful limits. After close, getSize, read,
 * readTo, write, flush and getSectorSize throw IllegalStateException.
 */
package com.galtalin.wifisd.api;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FileSystem;
import de.zalteno.fs.FileSystemFactory;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class WiFiSDDevice implements BlockDevice {

	public static final String DEVICE_READ_DATA_ERROR_MSG = "error on reading SD data";
	public static final int DEVICE_READ_DATA_ERROR = 100;
	/**
	 * Codes 101 and 102 carry the same message text, so callers tell them apart by the numeric
	 * code.
	 */
	public static final String DEVICE_FILESYSTEM_ERROR_MSG = "unformated SD card";
	public static final int DEVICE_FILESYSTEM_ERROR = 101;
	public static final String DEVICE_UNFORMATTED_ERROR_MSG = "unformated SD card";
	public static final int DEVICE_UNFORMATTED_ERROR = 102;

	/**
	 * Defaults to 4 until setMajorVersion is called.
	 */
	private int majorVersion = 4;
	private String ip; // ip address
	private String macAddress; // the mac address in the SD card
	private String firmwareVersion; // firmware version of the SD card
	private String subVersion;

	/**
	 * Counted in sectors, not bytes; getSize multiplies it by sectorSize.
	 */
	private long capacity; // the size of the SD card in sectors
	private boolean isAPMode = true; // set true if SD card is in AP mode
	private boolean isFragmentMode = false;
	private String deviceInterface; // SD, CF or others
	private boolean closed;
	private int sectorSize = DEFAULT_SECTOR_SIZE; // sector size
	public final static int DEFAULT_SECTOR_SIZE = 512; // default sector size

	public ByteBuffer bpb = ByteBuffer.allocate(1024);
	public WiFiSDFileSystem fileSystem = new WiFiSDFileSystem();
	/**
	 * Set only by a successful constructFileSystem; while it is null, read skips its bounds check
	 * and resetFileSystem throws NullPointerException.
	 */
	public FileSystem fs;

	public boolean isExFat;
	int bpbLBA;

	public WiFiSDDevice() {

	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getIPString() {
		return this.ip;
	}

	/**
	 * Resolves the stored string on each call; a resolve failure is printed and yields null
	 * instead of an exception.
	 */
	public InetAddress getIP() {
		InetAddress ip = null;
		try {
			ip = InetAddress.getByName(this.ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return this.macAddress;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}

	public void setSubVersion(String version) {
		this.subVersion = version;
	}

	public String getSubVersion() {
		return this.subVersion;
	}

	public void setAPMode(boolean isAPMode) {
		this.isAPMode = isAPMode;
	}

	public boolean getAPMode() {
		return this.isAPMode;
	}

	public void setFragmentMode(boolean isMode) {
		this.isFragmentMode = isMode;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMajorVersion() {
		return this.majorVersion;
	}

	public void setDeviceInterface(String deviceInterface) {
		this.deviceInterface = deviceInterface;
	}

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public long getCapacity() {
		return capacity;
	}

	/**
	 * Returns 2 for an "SD" or "CF" interface string (case-sensitive) and 1 for any other;
	 * setDeviceInterface must have been called first, since a null interface throws
	 * NullPointerException here.
	 */
	public int getWiFiVersion() {
		int version = 1;
		if (this.deviceInterface.equals("SD")
				|| this.deviceInterface.equals("CF")) {
			version = 2;
		}
		return version;
	}

	public void printInfo() {
		System.out.println("*********************************");
		System.out.println("Device:");
		System.out.println("  ip=" + ip);
		System.out.println("  mac=" + macAddress);
		System.out.println("  interface=" + deviceInterface);
		System.out.println("  firmware version=" + firmwareVersion);
		System.out.println("  capacity=" + capacity + " (0x"
				+ Long.toHexString(capacity) + ")");
		System.out.println("  apMode=" + isAPMode);
		System.out.println("*********************************");
	}

	// =========================================================================
	// BlockDevice
	// =========================================================================

	public long getSize() {
		checkClosed();
		// Capacity is a long, so the product is computed in long: 2,000,000 sectors times 512
		// gives 1,024,000,000 bytes.
		return capacity * sectorSize;
	}

	public void read(long devOffset, ByteBuffer dest) throws IOException {
		checkClosed();

		// The bound is enforced only once fs exists, so the reads made while the first file system
		// is being created are not limited by capacity; only the start offset is compared, not
		// offset plus length.
		if (this.fs != null) {
			if (devOffset > getSize()) {
				throw new IllegalArgumentException();
			}
		}

		WiFiSDManager.readData(devOffset, dest);
	}

	public void readTo(OutputStream dest, long devOffset, long length)
			throws IOException {
		checkClosed();
		// Unlike read, this checks the end of the range: on a 1024-byte device, offset 1000 with
		// length 24 passes and length 25 throws.
		if ((devOffset + length) > getSize()) {
			throw new IllegalArgumentException();
		}
		WiFiSDManager.readDataTo(this, dest, devOffset, length);
	}

	public boolean isReadOnly() {
		return true;
	}

	public void write(long devOffset, ByteBuffer src) throws IOException {
		checkClosed();
		// The range is still validated, so out-of-range writes throw, but in-range data is
		// discarded without any error.
		if ((devOffset + src.remaining()) > getSize()) {
			throw new IllegalArgumentException("offset=" + devOffset
					+ ", length=" + src.remaining() + ", size=" + getSize());
		}
		// writing is not supported; the device is read-only
	}

	public void flush() throws IOException {
		checkClosed();
	}

	public int getSectorSize() {
		checkClosed();
		return sectorSize;
	}

	public void close() throws IOException {
		// Only sets the flag; nothing is released, and no method clears it again.
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	private void checkClosed() {
		if (closed) {
			throw new IllegalStateException("device already closed");
		}
	}

	/**
	 * Requires constructFileSystem to have succeeded, since fs is otherwise null.
	 */
	void resetFileSystem() throws IOException {
		fs.reset();
	}

	/**
	 * A failure while creating fs is logged and swallowed, so callers see a normal return with fs
	 * still null on first use or unchanged later; IOExceptions while listing the root are printed
	 * and rethrown.
	 */
	public void constructFileSystem() throws IOException {
		System.out.println("KTC: constructFileSystem start!");
		try {
			try {
				// construct file system
				fs = FileSystemFactory.create(this, true);
			} catch (Exception e) {
				System.out.println("KTC: constructFileSystem failed!");
				return;
			}

			String initLevel = "KTC:";
			Iterator it = fs.getRoot().iterator();

			System.out.println("KTC: rootDirectory:");
			initLevel += "   ";
			while (it.hasNext()) {
				FsDirectoryEntry fde = (FsDirectoryEntry) it.next();

				if (fde.isDirectory()) {
					System.out.println(initLevel + "-<" + fde.getName() + ">");
					// Only a DCIM folder, matched case-insensitively, is listed one level deeper;
					// other folders show just their name.
					if (fde.getName().equalsIgnoreCase("DCIM")) {
						Iterator it2;
						it2 = fde.getDirectory()
								.iterator();
						String level2 = initLevel + "   ";
						while (it2.hasNext()) {
							FsDirectoryEntry fde2 = (FsDirectoryEntry) it2
									.next();
							if (fde2.isDirectory()) {
								System.out.println(level2 + "-<"
										+ fde2.getName() + ">");
							} else {
								System.out.println(level2 + "-"
										+ fde2.getName());
							}
						}
					}
				} else {
					System.out.println(initLevel + "-" + fde.getName());
				}
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}

		System.out.println("KTC: constructFileSystem completed!");
	}

	/**
	 * Recursively prints a tree, adding three spaces of indent per level; "." and ".." are printed
	 * but not entered, which keeps the recursion from looping back, and errors opening a
	 * subdirectory are ignored so the rest of the listing continues.
	 */
	private void printDirectory(FsDirectory root, String s, String level) {

		String initLevel = level + "   ";
		Iterator it = root.iterator();
		while (it.hasNext()) {
			FsDirectoryEntry fde = (FsDirectoryEntry) it.next();

			if (fde.isDirectory()) {
				System.out.println(s + initLevel + "-<" + fde.getName() + ">");
				if ((fde.getName().equals(".")) || (fde.getName().equals(".."))) {
					continue;
				}
				try {
					printDirectory(fde.getDirectory(), s, initLevel);
				} catch (Exception e) {
					// do nothing
				}
			} else {
				System.out.println(s + initLevel + "-" + fde.getName());
			}
		}

	}

	/**
	 * Returns 14 in fragment mode and 2 otherwise.
	 */
	public int getSectionSize() {
		int size = 2;
		if (isFragmentMode) {
			size = 14;
		}
		return size;
	}

	public boolean isFragmentMode() {
		return this.isFragmentMode;
	}

}
