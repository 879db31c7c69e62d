/*
 * Builds MainMenu, waits for the card's file system, opens SDBrowser on the given tab, and taps
 * down into 100MEDIA until the wanted file is listed. find and tap both read SDBrowser's static
 * currentEntries list.
 */
package com.mellania.wifisd;

import android.widget.ListView;

import org.robolectric.Robolectric;

/** The user's way to the sample files: MainMenu, browse, a tab, then DCIM/100MEDIA. */
class MediaFolder {
	static SDBrowser open(int tab, String file) throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		if (!Host.waitFor(60000, () -> KTCWiFiSD.sdCard.isFileSystemReady()))
			throw new AssertionError("no file system");
		menu.findViewById(R.id.imageButton1).performClick();
		SDBrowser browser = Host.startNext(SDBrowser.class);
		browser.findViewById(tab).performClick();
		// Each poll taps 100MEDIA if it is listed and DCIM otherwise, so successive polls descend
		// one level at a time as listings load.
		if (!Host.waitFor(30000, () -> {
			if (find(file) < 0)
				tap(browser, find("100MEDIA") >= 0 ? "100MEDIA" : "DCIM");
			return find(file) >= 0;
		}))
			throw new AssertionError(file + " not listed");
		return browser;
	}

	/**
	 * Index of name in currentEntries, or -1 if it is absent.
	 */
	static int find(String name) {
		for (int i = 0; i < SDBrowser.currentEntries.size(); i++)
			if (SDBrowser.currentEntries.get(i).getName().equals(name))
				return i;
		return -1;
	}

	static void tap(SDBrowser browser, String name) {
		int i = find(name);
		// Names that are not listed are ignored; the position also serves as the row id in the
		// click.
		if (i >= 0)
			((ListView) browser.findViewById(R.id.fileListView)).performItemClick(null, i, i);
	}
}
