package com.mellania.wifisd;

import android.app.Activity;
import android.os.Handler;

import de.zalteno.fs.FsDirectoryEntry;

public class PhotoViewer extends Activity {
	public static FsDirectoryEntry processingFile;
	public static Handler changePhotoHandler;

	public static void ChangePhoto(String name) {
	}
}
