package com.mellania.wifisd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A directory handler, as the app's screens register one, that keeps the root directory it is handed. */
class Roots extends Handler {
	volatile FsDirectory root;
	MainMenu menu;

	/** Launches MainMenu, registering the handler right after onCreate (a slow host may log in before setup ends). */
	static Roots launch() {
		ActivityController<MainMenu> app = Robolectric.buildActivity(MainMenu.class).create();
		Roots roots = new Roots();
		KTCWiFiSD.sdCard.addDirectoryHandler(roots);
		if (KTCWiFiSD.sdCard.isFileSystemReady()) // onCreate outlasted the 10 s login retry: the message went before
			roots.root = KTCWiFiSD.sdCard.getRootDirectory();
		roots.menu = app.start().postCreate(null).resume().visible().get();
		return roots;
	}

	private Roots() {
		super(Looper.getMainLooper());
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
