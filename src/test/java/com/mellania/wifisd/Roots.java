package com.mellania.wifisd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.List;

/** A directory handler, as the app's screens register one, that keeps the root directory it is handed. */
class Roots extends Handler {
	volatile FsDirectory root;

	Roots() {
		super(Looper.getMainLooper());
		KTCWiFiSD.sdCard.addDirectoryHandler(this);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == KTCWiFiSD.DIRECTORY_MSG_ROOT_READY)
			root = (FsDirectory) msg.obj;
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (FsDirectoryEntry e : root)
			names.add(e.getName());
		return names;
	}
}
