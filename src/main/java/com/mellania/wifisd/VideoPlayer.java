package com.mellania.wifisd;

import android.app.Activity;

import de.zalteno.fs.FsDirectoryEntry;

public class VideoPlayer extends Activity {
	public static FsDirectoryEntry processingFile;
}
