package com.galtalin.wifisd.api;

import android.graphics.Bitmap;

import de.zalteno.fs.FsDirectoryEntry;

import java.nio.ByteBuffer;

/**
 * Every callback names the FsDirectoryEntry it concerns, so one listener can follow several loads
 * at once.
 */
public abstract interface WiFiSDFileEventListener {

	/**
	 * Callback function when a file is ready.
	 * 
	 * @param entry
	 *            file entry
	 * @param bitmap
	 *            decoded image
	 * @param buffer
	 *            file data
	 */
	public abstract void onFileLoaded(FsDirectoryEntry entry, Bitmap bitmap,
			ByteBuffer buffer);

	/**
	 * When a file object is loading
	 * 
	 * @param entry
	 *            file entry
	 * @param progress
	 *            the loading progress
	 * @param speed
	 *            the loading speed
	 */
	public abstract void onFileLoading(FsDirectoryEntry entry, int progress,
			float speed);

	/**
	 * When loading a file object hits an error.
	 * 
	 * @param entry
	 *            file entry
	 * @param errorCode
	 *            error code
	 * @param errorMsg
	 *            error message
	 */
	public abstract void onFileLoadingError(FsDirectoryEntry entry,
			int errorCode, String errorMsg);

	/**
	 * Delivers only the decoded thumbnail, with no raw ByteBuffer, unlike onFileLoaded.
	 */
	public abstract void onThumbnailImageLoaded(FsDirectoryEntry entry,
			Bitmap bitmap);
}
