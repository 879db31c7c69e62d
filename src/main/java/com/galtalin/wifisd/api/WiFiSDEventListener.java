package com.galtalin.wifisd.api;

import com.galtalin.wifisd.protocol.WiFiInfo;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

/**
 * Callback interface for the device event.
 */
public interface WiFiSDEventListener {

	/**
	 * Mark that a possible connectible device is found.
	 * 
	 * @param device
	 *            the possible wifi sd card found in the network
	 */
	public abstract void onDeviceFound(WiFiSDDevice device);

	/**
	 * When the authentication callback is received.
	 * 
	 * @param value
	 *            authentication result
	 */
	public abstract void onAuthenticateResult(int value);

	/**
	 * When there is an error occurs on a device
	 * 
	 * @param errorCode
	 *            error code
	 * @param errorMsg
	 *            error message
	 */
	public abstract void onDeviceError(int errorCode, String errorMsg);

	/**
	 * When a file system is created.
	 * 
	 * @param filesystem
	 *            created file system
	 */
	public abstract void onFileSystemConstructed(WiFiSDFileSystem filesystem);

	/**
	 * When the directory of the file system is ready
	 * 
	 * @param dir
	 *            directory entry
	 */
	public abstract void onDirectoryReady(FsDirectoryEntry dir);

	/**
	 * When the root directory is ready.
	 * 
	 * @param root
	 *            root directory of the file system.
	 */
	public abstract void onRootDirectoryReady(FsDirectory root);

	/**
	 * When the content of the SD card is changed
	 */
	public abstract void onSDDataUpdated();

	/**
	 * This carries a protocol-level WiFiInfo rather than a file system object.
	 */
	public abstract void onWiFiInfoReceived(WiFiInfo wifiInfo);

	/**
	 * There is no argument; the call only signals that the mode changed.
	 */
	public abstract void onWiFiOPModeChanged();
}
