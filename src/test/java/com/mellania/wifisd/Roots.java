package com.mellania.wifisd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** A directory handler, as the app's screens register one, that keeps the root directory it is handed. */
class Roots extends Handler {
	volatile FsDirectory root;
	MainMenu menu;

	/** Launches MainMenu, with the handler registered on the card manager that the app's process started. */
	static Roots launch() {
		Roots roots = new Roots();
		KTCWiFiSD.sdCard.addDirectoryHandler(roots);
		roots.menu = Robolectric.buildActivity(MainMenu.class).setup().get();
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
